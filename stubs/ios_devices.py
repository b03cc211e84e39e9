"""Shared by the iOS stand-ins (xcrun, the XCUITest runner, the AX tool): where device folders are and what they hold.

Device folders live in $STUB_DEVICES (default: stubs/devices/), one per udid. An iOS folder has `device.json`:
  {"name": "iPhone 15", "kind": "simulator" | "device", "state": "Booted", "runtime": "iOS-17-0",
   "screen": {"width": 393, "height": 852, "scale": 3}}
and, as each stand-in needs: screen.png, hierarchy.json (the app's element tree, XCUITest keys), sdk_port, token,
tunnel_ip (a physical device's tunnel address, a loopback one; default 127.0.0.1), app_version, ax_denied,
runner_broken. The stand-ins keep running_apps (bundle ids, one a line) and sdk.pid there.
"""
import json
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))


def devices_root():
    return os.environ.get("STUB_DEVICES") or os.path.join(HERE, "devices")


def folder(udid):
    return os.path.join(devices_root(), udid)


def read(udid, name, default=None):
    try:
        with open(os.path.join(folder(udid), name)) as f:
            return f.read().strip()
    except OSError:
        return default


def info(udid):
    text = read(udid, "device.json")
    return json.loads(text) if text else None


def all_devices():
    root = devices_root()
    names = sorted(os.listdir(root)) if os.path.isdir(root) else []
    return [(udid, info(udid)) for udid in names if info(udid)]


def host_of(udid):
    """Where the device's services listen: a simulator shares the host's loopback, a device is behind its tunnel."""
    meta = info(udid) or {}
    return read(udid, "tunnel_ip", "127.0.0.1") if meta.get("kind") == "device" else "127.0.0.1"


def png_size(path):
    with open(path, "rb") as f:
        head = f.read(24)
    return struct.unpack(">II", head[16:24])


def running_apps(udid):
    text = read(udid, "running_apps", "")
    return [line for line in text.splitlines() if line.strip()]


def set_running_apps(udid, apps):
    with open(os.path.join(folder(udid), "running_apps"), "w") as f:
        f.write("".join(a + "\n" for a in apps))
