#!/usr/bin/env python3
"""Stand-in for the project's XCUITest runner (bundle com.devscenario.ioswda.xctrunner), as `xcodebuild test` runs
it on a device: an HTTP server on the device's host (xcrun stand-in: `xcodebuild test ... -destination id=<udid>`).

Usage: xcuitest_runner.py <udid> <host> <port>
  GET  /status         {"version": runner_version or 1.0.0, "ready": true, "udid": ...}
  POST /viewHierarchy  {"appIds": [...]} -> the folder's hierarchy.json (with no app asked for: an empty root);
                       500 while the folder has `runner_broken` (the device's accessibility server is dead)
  GET  /screenshot     {"png": base64 of screen.png, "width": W, "height": H}
"""
import base64
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import ios_devices as dev  # noqa: E402

UDID, HOST, PORT = sys.argv[1], sys.argv[2], int(sys.argv[3])


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, status, obj):
        body = obj if isinstance(obj, bytes) else json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path == "/status":
            return self.reply(200, {"version": dev.read(UDID, "runner_version", "1.0.0"), "ready": True, "udid": UDID})
        if self.path == "/screenshot":
            path = os.path.join(dev.folder(UDID), "screen.png")
            width, height = dev.png_size(path)
            with open(path, "rb") as f:
                return self.reply(200, {"png": base64.b64encode(f.read()).decode(), "width": width, "height": height})
        self.reply(404, {"error": "unknown route"})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        request = json.loads(self.rfile.read(length) or b"{}")
        if self.path != "/viewHierarchy":
            return self.reply(404, {"error": "unknown route"})
        if os.path.exists(os.path.join(dev.folder(UDID), "runner_broken")):
            return self.reply(500, {"error": "accessibility server did not answer"})
        if not request.get("appIds"):
            return self.reply(200, {"elementType": 0, "children": []})
        tree = dev.read(UDID, "hierarchy.json")
        self.reply(200, tree.encode() if tree else {"elementType": 0, "children": []})


ThreadingHTTPServer((HOST, PORT), Handler).serve_forever()
