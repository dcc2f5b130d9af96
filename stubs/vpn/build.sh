#!/bin/sh
# Builds the native VPN engine stand-in (smarters_vpn.c, not a VPN) into
# target/native/libsmarters_vpn.so for System.loadLibrary("smarters_vpn"); run with
# -Djava.library.path=target/native. Works wherever gcc and a JDK are (x86_64, aarch64).
set -eu
cd "$(dirname "$0")/../.."
if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -Wextra \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o target/native/libsmarters_vpn.so stubs/vpn/smarters_vpn.c -lpthread
echo "built target/native/libsmarters_vpn.so"
