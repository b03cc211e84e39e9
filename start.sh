#!/usr/bin/env bash
# Starts the inspector on the stand-ins of stubs/ (adb, xcrun, the in-app SDK, the XCUITest runner): makes the demo
# devices (stubs/demo_devices.py), starts the app on them, builds, and opens the window, under Xvfb when there is no display.
# Arguments go to the program: --serial S  --platform android|ios  --physical  --bundle ID  --demo
set -euo pipefail
cd "$(dirname "$0")"
export PATH="$PWD/stubs:$PATH"
export STUB_DEVICES="${STUB_DEVICES:-$PWD/target/start-devices}"
data="$PWD/target/start-data"
mvn -B -q compile
python3 stubs/demo_devices.py "$STUB_DEVICES" "$data"
# The app is running on the stand-in devices, its SDK listening.
adb -s emulator-5554 shell monkey -p com.example.app -c android.intent.category.LAUNCHER 1 >/dev/null
xcrun simctl launch SIM-0001 com.example.app >/dev/null
# On the physical iPhone it runs unpaired (launched without the desktop's token): "Pair app" pairs it.
xcrun devicectl device process launch --device PHONE-0001 com.example.app >/dev/null
# The apps' SDKs stop with the window.
trap 'for pid in "$STUB_DEVICES"/*/sdk.pid; do kill "$(cat "$pid")" 2>/dev/null || true; done' EXIT
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="target/classes:$(cat target/classpath.txt)"
run=(java -Dinspector.dataDir="$data" -cp "$classpath" inspector.MainKt "$@")
if [ -z "${DISPLAY:-}" ]; then
    xvfb-run -a -s "-screen 0 1400x900x24" "${run[@]}"
else
    "${run[@]}"
fi
