#!/usr/bin/env bash
# Start: prepares the SDK stand-in, builds the plugin from this checkout and runs the example's
# release build, then shows where the plugin's outputs landed.
set -euo pipefail
cd "$(dirname "$0")/.."
export ANDROID_HOME
ANDROID_HOME=$(bash stubs/android-sdk/setup.sh)
mvn -B -q package -DskipTests
cd example
gradle --no-daemon assembleRelease "$@"
ls -l app/build/outputs/analysis/classMaps.json app/build/outputs/analysis/so.json app/target/analysis.zip
