#!/bin/sh
# Builds the stand-in for the native call engine libmsmeVie (stubs/native/msmeVie.c) with gcc
# against the JDK's JNI headers, for the machine it runs on (Arm or x86).
# usage: build/native.sh OUTPUT   e.g. build/native.sh target/native/libmsmeVie.so
# Tests and the start command then need -Djava.library.path=<the directory of OUTPUT>.
set -e
out=${1:?usage: build/native.sh OUTPUT.so}
here=$(cd "$(dirname "$0")/.." && pwd)
if [ -z "$JAVA_HOME" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
os=$(uname -s | tr 'A-Z' 'a-z')
mkdir -p "$(dirname "$out")"
${CC:-gcc} -std=gnu99 -O2 -Wall -Wno-unused-parameter -fPIC -shared \
	-I"$JAVA_HOME/include" -I"$JAVA_HOME/include/$os" \
	-o "$out" "$here/stubs/native/msmeVie.c" -lpthread
