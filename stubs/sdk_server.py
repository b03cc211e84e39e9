#!/usr/bin/env python3
"""Stand-in for the app's in-app SDK (DevScenarioAppInstrumentation): the HTTP server the SDK runs inside the app.

Usage: sdk_server.py <device folder> [--bundle ID] [--host H] [--port P]
Listens on P (default: the folder's `sdk_port`) at H (default: 127.0.0.1; a physical iOS device's folder: its
`tunnel_ip`). Every request must carry the token the app was launched with (`X-DevScenario-Token` equal to the
folder's `token`, read on each request), else 401.
  GET  /status         {"status": "ok", "sdk": sdk_name or DevScenarioAppInstrumentation,
                        "version": sdk_version or 1.2.0, "bundleId": ...}
  POST /viewHierarchy  the folder's hierarchy.json; while `layout_pending` holds N > 0 (the app still lays out),
                       with "incomplete": true added, and N-1 written back
  GET  /screenshot     {"value": base64 of screen.png}
Any other route goes to the recorder's stand-in, `sdk_recorder.handle(state, method, route, body) -> (status, obj)
or None`, when sdk_recorder.py is present; else 404. `state` holds "folder", "bundle" and "lock".
"""
import base64
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
try:
    import sdk_recorder
except ImportError:
    sdk_recorder = None


def read(folder, name, default=None):
    try:
        with open(os.path.join(folder, name), "rb") as f:
            return f.read()
    except OSError:
        return default


def make_handler(state):
    folder = state["folder"]

    class Handler(BaseHTTPRequestHandler):
        def log_message(self, *args):
            pass

        def reply(self, status, obj=None, raw=None):
            body = raw if raw is not None else json.dumps(obj, separators=(",", ":")).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def handle_any(self, method):
            length = int(self.headers.get("Content-Length") or 0)
            text = self.rfile.read(length).decode() if length else ""
            token = (read(folder, "token", b"") or b"").decode().strip()
            if not token or self.headers.get("X-DevScenario-Token") != token:
                return self.reply(401, {"error": "unauthorized"})
            route = self.path.split("?")[0]
            if route == "/status":
                version = (read(folder, "sdk_version", b"1.2.0") or b"").decode().strip()
                sdk = (read(folder, "sdk_name", b"DevScenarioAppInstrumentation") or b"").decode().strip()
                return self.reply(200, {"status": "ok", "sdk": sdk, "version": version, "bundleId": state["bundle"]})
            if route == "/viewHierarchy":
                tree = read(folder, "hierarchy.json")
                if tree is None:
                    return self.reply(500, {"error": "no hierarchy"})
                pending = int((read(folder, "layout_pending", b"0") or b"0").decode().strip() or 0)
                if pending > 0:
                    with open(os.path.join(folder, "layout_pending"), "w") as f:
                        f.write(str(pending - 1))
                    tree = json.dumps(dict(json.loads(tree), incomplete=True)).encode()
                return self.reply(200, raw=tree)
            if route == "/screenshot":
                png = read(folder, "screen.png")
                if png is None:
                    return self.reply(500, {"error": "no screen"})
                return self.reply(200, {"value": base64.b64encode(png).decode()})
            answer = None
            if sdk_recorder is not None:
                body = json.loads(text) if text.strip() else None
                answer = sdk_recorder.handle(state, method, route, body)
            if answer is None:
                return self.reply(404, {"error": "unknown route " + route})
            self.reply(answer[0], answer[1])

        def do_GET(self):
            self.handle_any("GET")

        def do_POST(self):
            self.handle_any("POST")

    return Handler


def main():
    args = sys.argv[1:]
    folder = os.path.abspath(args[0])

    def option(name, default=None):
        return args[args.index(name) + 1] if name in args else default

    meta = json.loads((read(folder, "device.json", b"{}") or b"{}").decode() or "{}")
    default_host = (read(folder, "tunnel_ip", b"127.0.0.1") or b"").decode().strip() \
        if meta.get("kind") == "device" else "127.0.0.1"
    host = option("--host", default_host)
    port = int(option("--port", (read(folder, "sdk_port", b"7756") or b"7756").decode().strip()))
    state = {"folder": folder, "bundle": option("--bundle", ""), "lock": threading.Lock()}
    server = ThreadingHTTPServer((host, port), make_handler(state))
    server.serve_forever()


if __name__ == "__main__":
    main()
