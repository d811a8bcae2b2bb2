#!/usr/bin/env bash
# Builds the stand-in native libraries (see the .c files beside this script) into OUTDIR.
set -e
out="$1"
mkdir -p "$out"
src="$(cd "$(dirname "$0")" && pwd)"
jdk="${JAVA_HOME:-$(dirname "$(readlink -f "$(which javac)")")/..}"
jni="-I$jdk/include -I$jdk/include/linux"
ojp="$(pkg-config --cflags libopenjp2 2>/dev/null || echo -I/usr/include/openjpeg-2.5)"
cc() { gcc -O2 -fPIC -shared $jni "$@"; }
cc -o "$out/libcvlibbase.so" "$src/cvlibbase.c"
cc -o "$out/libcvlibcore.so" "$src/cvlibcore.c"
cc $ojp -o "$out/libzcard.so" "$src/zcard.c" -lopenjp2 -ljpeg
cc -o "$out/libImageMetrics.so" "$src/imagemetrics.c"
cc -o "$out/libzfaceliveness.so" "$src/zfaceliveness.c"
