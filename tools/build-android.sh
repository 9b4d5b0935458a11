#!/bin/bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied
# every AAR dependency to $TARGET/aar-files/.
#  0. unzips each AAR into $TARGET/aars/<artifactId>-<version>/ and makes its res/ aapt-1-friendly
#  1. extracts each AAR's classes.jar (and libs/*.jar) into $TARGET/classes (so on every class path)
#  2. runs aapt over the app's res/ + every AAR's res/, writing R.java for the app package and
#     for every library package that has resources, and the resource apk Robolectric loads.
set -euo pipefail
T=${TARGET:?}; PKG=${APP_PACKAGE:?}; FW=${FRAMEWORK_RES:?}
BASE=$(cd "$(dirname "$0")" && pwd)
PROJECT=$(dirname "$BASE")
AARS=$T/aars
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/generated-sources/r" "$AARS"

# 0. unzip the AARs (those not unzipped yet); print the res/ dirs of the new ones
fresh=$(python3 - "$T/aar-files" "$AARS" <<'PYEOF'
import os, sys, zipfile
src, dst = sys.argv[1:3]
for f in sorted(os.listdir(src)):
    if f.endswith('.aar'):
        out = os.path.join(dst, f[:-4])
        if not os.path.isdir(out):
            zipfile.ZipFile(os.path.join(src, f)).extractall(out)
            if os.path.isdir(os.path.join(out, 'res')):
                print(os.path.join(out, 'res'))
PYEOF
)
if [ -n "$fresh" ]; then
  aapt dump resources "$FW" 2>/dev/null | grep -E 'spec resource 0x01[0-9a-f]+ android:attr/.*flags=0x40000000' \
    | sed -E 's/.*android:attr\/([^:]+):.*/\1/' > "$T/framework-public-attrs.txt"
  python3 "$BASE/fix-aar-res.py" "$T/framework-public-attrs.txt" $fresh
fi

jars=()
res=(-S "$PROJECT/src/main/res")
pkgs=()
for d in "$AARS"/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && jars+=("$d/classes.jar")
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && jars+=("$j"); done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done

# 1. AAR classes -> target/classes
python3 - "$T/classes" "${jars[@]}" <<'PYEOF'
import sys, zipfile
out = sys.argv[1]
for j in sys.argv[2:]:
    with zipfile.ZipFile(j) as z:
        z.extractall(out, [n for n in z.namelist() if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
PYEOF

# 2. resources: app res first (wins), then the libraries' res as overlays
pkgs+=(com.zalrotix)   # the geofencing SDK names its own R
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d "$PROJECT/src/main/assets" ] && assets=(-A "$PROJECT/src/main/assets")
start=$(date +%s%N)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$PROJECT/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
end=$(date +%s%N)
# the generated R.java files are mostly javadoc (64 MB -> 15 MB without it): javac then takes half the time
python3 - "$T/generated-sources/r" <<'PYEOF'
import os, re, sys
for root, _, files in os.walk(sys.argv[1]):
    for f in files:
        p = os.path.join(root, f)
        t = open(p, encoding='utf-8').read()
        n = re.sub(r'/\*\*.*?\*/\s*', '', t, flags=re.S)
        if n != t:
            open(p, 'w', encoding='utf-8').write(n)
PYEOF
echo "build-android.sh: ${#jars[@]} jars unpacked, R for $PKG + ${#pkgs[@]} library packages, aapt took $(( (end - start) / 1000000 )) ms"
