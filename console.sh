#!/usr/bin/env bash
# Builds the plug-in and starts it in the stand-in server's console, which reads lines on standard
# input (see README.md). Usage: bash console.sh [DATA_DIR]   (default: ./data)
set -euo pipefail
data=$(realpath -m "${1:-data}")
cd "$(dirname "$0")"
. .ci/jdk 2>/dev/null
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -cp "target/classes:$(cat target/classpath.txt)" standin.Console "$data"
