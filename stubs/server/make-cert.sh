#!/bin/bash
# Part of the stand-in server (not the product's code). Makes, in DIR (the build directory's
# stub-server/): `hosts` (every name in hosts.txt -> one loopback address, read by the JVM through
# -Djdk.net.hosts.file), `server.p12` (the server's self-signed key, SAN = those names) and
# `truststore.p12` (its certificate, for -Djavax.net.ssl.trustStore). Password: changeit.
# The loopback address is 127.x.y.z derived from DIR, so that test JVMs of different build
# directories can each listen on ports 80 and 443 at the same time.
#   stubs/server/make-cert.sh DIR
set -eu
here=$(cd "$(dirname "$0")" && pwd)
dir=${1:?dir}; mkdir -p "$dir"
names=$(grep -v '^#' "$here/hosts.txt" | grep .)
n=$(printf %s "$dir" | cksum | cut -d' ' -f1)
ip=127.$((n % 250 + 2)).$((n / 250 % 250 + 1)).$((n / 62500 % 250 + 1))
{ echo "127.0.0.1 localhost $(hostname)"; for h in $names; do echo "$ip $h"; done; } > "$dir/hosts.new"
if [ -f "$dir/server.p12" ] && cmp -s "$dir/hosts.new" "$dir/hosts"; then rm "$dir/hosts.new"; exit 0; fi
mv "$dir/hosts.new" "$dir/hosts"
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.cer"
san=$(for h in $names; do printf 'dns:%s,' "$h"; done)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
  -ext "SAN=${san}ip:$ip" -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias stub -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.cer"
keytool -importcert -noprompt -alias stub -file "$dir/server.cer" -keystore "$dir/truststore.p12" \
  -storetype PKCS12 -storepass changeit
