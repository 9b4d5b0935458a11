#!/bin/bash
# Tries the build outside Maven, in /tmp/try-NAME, without touching target/:
#   tools/try.sh NAME [PATH ...]
# compiles src/main/java less build-excluded.txt, plus each PATH given (relative to src/main/java, a file
# or a folder ending in '/'), with R made from src/main/res by aapt. Needs one `mvn -q test-compile` first.
# Errors: /tmp/try-NAME/kotlin.log and /tmp/try-NAME/javac.log (kotlinc must pass before javac means much).
set -u
P=$(cd "$(dirname "$0")/.." && pwd)
N=${1:?name}; shift
W=/tmp/try-$N; T=$P/target
mkdir -p "$W/r"
python3 "$P/tools/filter-sources.py" "$P/src/main/java" "$P/build-excluded.txt" "$W/src" "$@" || exit 1
res=(-S "$P/src/main/res"); pkgs=()
for d in "$T"/aars/*/; do d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2); [ -n "$p" ] && pkgs+=("$p"); fi
done
assets=(); [ -d "$P/src/main/assets" ] && assets=(-A "$P/src/main/assets")
rm -rf "$W/r"; mkdir -p "$W/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$P/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$W/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}"):com.zalrotix" > "$W/aapt.log" 2>&1 \
  || { echo "aapt failed:"; grep -v 'no default translation' "$W/aapt.log" | head -30; exit 1; }
python3 - "$W/r" <<'PYEOF'
import os, re, sys
for root, _, files in os.walk(sys.argv[1]):
    for f in files:
        p = os.path.join(root, f); t = open(p, encoding='utf-8').read()
        open(p, 'w', encoding='utf-8').write(re.sub(r'/\*\*.*?\*/\s*', '', t, flags=re.S))
PYEOF
T=$T RDIR=$W/r "$P/tools/trycompile.sh" "$W/out" "$W/src"
cp "$W/out/kotlin.log" "$W/out/javac.log" "$W/" 2>/dev/null
