#!/usr/bin/env bash
# Starts the runner on a scenario: ./run.sh scenario.json (builds what it needs first).
set -e
cd "$(dirname "$0")"
root=$(pwd)
scenario=$(cd - >/dev/null; realpath "$1")
mvn -q -B -Dstyle.color=never compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt >&2
exec java -cp "$root/target/classes:$(cat target/cp.txt)" kd.bos.stub.Runner "$scenario"
