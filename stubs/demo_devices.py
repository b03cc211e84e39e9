#!/usr/bin/env python3
"""Makes the stand-in devices the README's start runs on (no phone, simulator or Xcode here): an Android phone
`emulator-5554` showing com.example.app, a booted iOS simulator `SIM-0001` and a physical iPhone `PHONE-0001` (behind
its tunnel address 127.0.0.2, its app not yet paired) with the same app, in the device-folder
layout that stubs/adb, stubs/xcrun and stubs/sdk_server.py read (see their tops). The phone's and the simulator's apps are already paired: its
`token` is the one the desktop keeps in <data dir>/tokens/<serial>.

Usage: demo_devices.py <devices folder> <inspector data folder>
"""
import json
import os
import socket
import struct
import sys
import uuid
import zlib

W, H = 360, 760
BOXES = [  # (x, y, w, h, rgb): the app bar, the "Log in" button, the e-mail field
    (0, 0, 360, 90, (63, 81, 181)),
    (40, 200, 280, 70, (76, 175, 80)),
    (40, 320, 280, 60, (224, 224, 224)),
]


def png(path):
    rows = []
    for y in range(H):
        row = bytearray([0])
        for x in range(W):
            colour = (250, 250, 250)
            for bx, by, bw, bh, rgb in BOXES:
                if bx <= x < bx + bw and by <= y < by + bh:
                    colour = rgb
            row += bytes(colour)
        rows.append(bytes(row))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", W, H, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b""))


def free_port():
    with socket.socket() as s:
        s.bind(("127.0.0.1", 0))
        return s.getsockname()[1]


def token(data_dir, serial):
    folder = os.path.join(data_dir, "tokens")
    os.makedirs(folder, exist_ok=True)
    path = os.path.join(folder, serial)
    if not os.path.isfile(path):
        with open(path, "w") as f:
            f.write(str(uuid.uuid4()))
    return open(path).read().strip()


def node(index, cls, bounds, text="", rid="", desc="", clickable=False, children=""):
    flags = ('checkable="false" checked="false" enabled="true" focusable="true" focused="false" scrollable="false" '
             'long-clickable="false" password="false" selected="false"')
    return (f'<node index="{index}" text="{text}" resource-id="{rid}" class="{cls}" package="com.example.app" '
            f'content-desc="{desc}" clickable="{str(clickable).lower()}" {flags} bounds="{bounds}">{children}</node>')


def frame(x, y, w, h):
    return {"X": x, "Y": y, "Width": w, "Height": h}


def write(folder, name, text):
    with open(os.path.join(folder, name), "w") as f:
        f.write(text)


def make(root, data_dir, serial, files, paired=True):
    folder = os.path.join(root, serial)
    os.makedirs(folder, exist_ok=True)
    png(os.path.join(folder, "screen.png"))
    if paired:
        write(folder, "token", token(data_dir, serial))
    write(folder, "sdk_port", str(free_port()))
    write(folder, "running_apps", "")  # each start begins with no app running: its own launches start the SDKs
    for name, text in files.items():
        write(folder, name, text)


def main(root, data_dir):
    tree = {"elementType": 2, "bundleId": "com.example.app", "label": "Example", "frame": frame(0, 0, W, H),
            "children": [
                {"elementType": 9, "identifier": "login", "label": "Log in", "frame": frame(40, 200, 280, 70)},
                {"elementType": 49, "identifier": "email", "label": "Email", "frame": frame(40, 320, 280, 60)}]}
    xml = ("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"0\">"
           + node(0, "android.widget.FrameLayout", "[0,0][360,760]", children=
                  node(0, "android.widget.TextView", "[0,0][360,90]", text="Example")
                  + node(1, "android.widget.Button", "[40,200][320,270]", text="Log in", rid="com.example.app:id/login",
                         clickable=True)
                  + node(2, "android.widget.EditText", "[40,320][320,380]", desc="Email", rid="email", clickable=True))
           + "</hierarchy>")
    make(root, data_dir, "emulator-5554", {
        "window_dump.xml": xml,
        "dumpsys_window.txt": "  mCurrentFocus=Window{1f2e3d u0 com.example.app/com.example.app.MainActivity}\n",
        "hierarchy.json": json.dumps(tree),
    })
    make(root, data_dir, "SIM-0001", {
        "device.json": json.dumps({"name": "iPhone 15", "kind": "simulator", "state": "Booted", "runtime": "iOS-17-0",
                                   "screen": {"width": W, "height": H, "scale": 1}}),
        "hierarchy.json": json.dumps(tree),
    })
    make(root, data_dir, "PHONE-0001", {
        "device.json": json.dumps({"name": "iPhone 15 Pro", "kind": "device", "state": "Booted", "runtime": "iOS-17-0",
                                   "screen": {"width": W, "height": H, "scale": 1}}),
        "hierarchy.json": json.dumps(tree),
        "tunnel_ip": "127.0.0.2",
        "sdk_port": "7756",
    }, paired=False)


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
