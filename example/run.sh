#!/usr/bin/env bash
# Start: prepares the SDK stand-in, builds the plugin from this checkout, starts the analysis server
# stand-in on a free local port and runs the example's release build against it, then shows where
# the plugin's outputs landed, the server's answer and what it stored.
set -euo pipefail
cd "$(dirname "$0")/.."
export ANDROID_HOME
ANDROID_HOME=$(bash stubs/android-sdk/setup.sh)
mvn -B -q package -DskipTests
cd example
store=build/analysis-server
rm -rf "$store" && mkdir -p "$store"
java ../stubs/analysis-server/AnalysisServer.java 0 "$store" > build/analysis-server.log 2>&1 &
server=$!
trap 'kill $server; wait $server 2>/dev/null || true' EXIT
for _ in $(seq 100); do grep -q listening build/analysis-server.log && break; sleep 0.2; done
port=$(sed -n 's/^listening on 127.0.0.1://p' build/analysis-server.log)
gradle --no-daemon assembleRelease -PanalysisPort="$port" "$@" | tee build/assemble.log
ls -l app/build/outputs/analysis/classMaps.json app/build/outputs/analysis/so.json app/target/analysis.zip
grep '^resStr: ' build/assemble.log
find "$store" -type f -exec ls -l {} +
cat "$store"/*/fields.txt
