#!/usr/bin/env bash
# The start: builds the plugin and runs the stand-in server with it in run/ (see README).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p run
cd run
exec java -cp "../target/classes:$(cat ../target/classpath.txt)" com.hypixel.hytale.server.core.HytaleServer "$@"
