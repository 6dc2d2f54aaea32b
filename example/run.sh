#!/usr/bin/env bash
# Starts the stand-in backend (stubs/StubServer.java) on this machine's loopback, runs the README
# example against it under Robolectric, then stops the stand-in. STUB_PORT picks the port.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${STUB_PORT:-18765}
files=$(mktemp -d)
head -c 300000 /dev/urandom > "$files/firmware.bin"
java stubs/StubServer.java "$port" "$files" &
stub=$!
trap 'kill $stub; rm -rf "$files"' EXIT
for _ in $(seq 100); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.2
done
mvn -q -B -Dstyle.color=never -Pexample test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false \
    -Dexample.baseUrl="http://127.0.0.1:$port" -Dexample.file=firmware.bin \
    -Dexample.md5="$(md5sum "$files/firmware.bin" | cut -d' ' -f1)" 2>&1 \
    | sed 's/\x1b\[[0-9;]*m//g' | grep -v -e 'Robolectric\] WARN' -e '^$'
