#!/bin/sh
# Builds the stand-in for the native call engine libmsmeVie (stubs/native/msmeVie.c) with gcc
# against the JDK's JNI headers, for the machine it runs on (Arm or x86).
# usage: build/native.sh OUT   OUT is the library file (ending in .so) or a directory for
#                              libmsmeVie.so, e.g. build/native.sh target/native
# Java then needs -Djava.library.path=<the library's directory>.
set -e
out=${1:?usage: build/native.sh OUT.so or OUT_DIRECTORY}
case "$out" in
*.so) ;;
*) out="$out/libmsmeVie.so" ;;
esac
here=$(cd "$(dirname "$0")/.." && pwd)
if [ -z "$JAVA_HOME" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
os=$(uname -s | tr 'A-Z' 'a-z')
mkdir -p "$(dirname "$out")"
${CC:-gcc} -std=gnu99 -O2 -Wall -Wno-unused-parameter -fPIC -shared \
	-I"$JAVA_HOME/include" -I"$JAVA_HOME/include/$os" \
	-o "$out" "$here/stubs/native/msmeVie.c" -lpthread
