#!/bin/bash
# Compiles the sources in SRC_DIR (default target/src-main) with kotlinc, then javac, outside Maven, into OUT.
# Needs one `mvn -q test-compile` first (it unpacks the AARs and writes R). For trying files quickly:
#   tools/trycompile.sh OUT [SRC_DIR]     errors go to OUT/kotlin.log and OUT/javac.log
set -u
P=$(cd "$(dirname "$0")/.." && pwd)
OUT=${1:?out dir}; SRC=${2:-$P/target/src-main}; T=${T:-$P/target}
R=${RDIR:-$T/generated-sources/r}
M=~/.m2/repository; K=2.4.21
mkdir -p "$OUT"; rm -rf "$OUT/kt" "$OUT/jc"; mkdir -p "$OUT/kt" "$OUT/jc"
[ -f "$T/cp.txt" ] || (cd "$P" && mvn -q -B -o dependency:build-classpath -Dmdep.outputFile="$T/cp.txt" -Dmdep.includeScope=compile >/dev/null)
AARJ=$(ls "$T"/aars/*/classes.jar "$T"/aars/*/libs/*.jar 2>/dev/null | paste -sd:)
CP="$AARJ:$(cat "$T/cp.txt" | tr ':' '\n' | grep -v '\.aar$' | paste -sd:)"
KC=$M/org/jetbrains/kotlin
KCP=$KC/kotlin-compiler-embeddable/$K/kotlin-compiler-embeddable-$K.jar:$KC/kotlin-stdlib/$K/kotlin-stdlib-$K.jar:$KC/kotlin-script-runtime/$K/kotlin-script-runtime-$K.jar:$KC/kotlin-reflect/1.6.10/kotlin-reflect-1.6.10.jar:$KC/kotlin-daemon-embeddable/$K/kotlin-daemon-embeddable-$K.jar:$M/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.8.0/kotlinx-coroutines-core-jvm-1.8.0.jar:$(ls $M/org/jetbrains/intellij/deps/trove4j/*/trove4j-*.jar | head -1):$M/org/jetbrains/annotations/13.0/annotations-13.0.jar
java -Xmx4g -cp "$KCP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 17 -nowarn -Xnullability-annotations=@android.annotation:warn \
  -cp "$CP" -d "$OUT/kt" "$SRC" "$R" "$P/stubs/lib" > "$OUT/kotlin.log" 2>&1
echo "kotlinc rc=$? errors=$(grep -c 'error:' "$OUT/kotlin.log")"
find "$SRC" "$R" "$P/stubs/lib" -name '*.java' > "$OUT/java-files.txt"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -proc:none -cp "$OUT/kt:$CP" -d "$OUT/jc" @"$OUT/java-files.txt" > "$OUT/javac.log" 2>&1
echo "javac rc=$? errors=$(grep -c 'error:' "$OUT/javac.log")"
