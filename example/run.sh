#!/usr/bin/env bash
# Runs K720Example against the dispenser's stand-in: socat makes a pty pair, the stand-in's serial
# runner serves one end, the example opens the other; both are stopped at the end.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile
cp=$(mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=/dev/stdout)
cp="target/classes:target/test-classes:$cp"
dir=$(mktemp -d)
socat pty,raw,echo=0,link="$dir/device" pty,raw,echo=0,link="$dir/host" &
socat_pid=$!
runner_pid=
trap 'kill $runner_pid $socat_pid 2>/dev/null; rm -rf "$dir"' EXIT
while [ ! -e "$dir/device" ] || [ ! -e "$dir/host" ]; do sleep 0.1; done
java -cp "$cp" k720stub.SerialRunner "$dir/device" &
runner_pid=$!
sleep 0.5
java -cp "$cp" K720Example "$dir/host"
