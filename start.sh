#!/usr/bin/env bash
# Starts the inspector on the stand-ins of stubs/ (adb, xcrun, the in-app SDK, the XCUITest runner): makes the demo
# devices (stubs/demo_devices.py), builds, and opens the window, under Xvfb when there is no display.
# Arguments go to the program: --serial S  --platform android|ios  --physical  --bundle ID  --demo
set -euo pipefail
cd "$(dirname "$0")"
export PATH="$PWD/stubs:$PATH"
export STUB_DEVICES="${STUB_DEVICES:-$PWD/target/start-devices}"
data="$PWD/target/start-data"
mvn -B -q compile
python3 stubs/demo_devices.py "$STUB_DEVICES" "$data"
classpath="target/classes:$(mvn -B -q dependency:build-classpath -Dmdep.outputFile=/dev/stdout)"
run=(java -Dinspector.dataDir="$data" -cp "$classpath" inspector.MainKt "$@")
if [ -z "${DISPLAY:-}" ]; then
    exec xvfb-run -a -s "-screen 0 1400x900x24" "${run[@]}"
fi
exec "${run[@]}"
