"""Stand-in for the recorder of an app's in-app SDK (imported by sdk_server.py).

What it stands for: the part of the SDK inside the app that records what the user does on the
device while the desktop's recorder is open, answering the desktop's routes:

  POST /recording/start            start a new recording       -> {"status": "recording"}
  POST /recording/events {after}   events after a position     -> {"status", "events": [...], "dropped"}
  POST /recording/steps  {steps, playback}   the desktop's steps, shown on the device's recorder bar
  POST /recording/play   {note}    go on recording after a play (note: why nothing was played)
  POST /recording/stop             finish the recording
status is recording, paused, ended, or closed (no recording in this app). An event is
{"position", "kind": tap|assert|input|remove|rename|play, "node", "selector", "screen", "text", "target"}.

The user's actions come from outside, as a person or a test would do them on the device:

  POST /stub/recorder/screen {"nodes": [...]}   what the app shows now; a node is
        {"text", "id", "description", "accessibilityText", "className", "type", "depth",
         "checked", "enabled", "focused", "selected"}
  POST /stub/recorder/tap {"node": i}           tap the i-th node of the screen
  POST /stub/recorder/assert {"node": i}        long-press it (assert that it shows)
  POST /stub/recorder/type {"text": "..."}      type into the focused field
  POST /stub/recorder/remove {"target": id}     remove a step on the recorder bar
  POST /stub/recorder/rename {"target": id, "text": "..."}
  POST /stub/recorder/play                      press Play: recording pauses until /recording/play
  POST /stub/recorder/pause | resume | end      the recorder bar's pause, resume and stop buttons
  GET  /stub/recorder                           the session: status, steps shown, playback, note, dropped

Like the real SDK, a tap names its element by id, else text, else accessibility text; an action
on an element with none of them cannot be recorded and counts as dropped. Actions while the
recording is not running are not recorded.
"""

import threading

_lock = threading.Lock()


class _Session:
    def __init__(self):
        self.status = "recording"
        self.events = []
        self.dropped = 0
        self.steps = []
        self.playback = False
        self.note = None
        self.waiting_play = False


def _store(state):
    """The recorder's own state inside the server's state (a dict or an object)."""
    if isinstance(state, dict):
        return state.setdefault("recorder", {"session": None, "screen": []})
    if not hasattr(state, "recorder"):
        state.recorder = {"session": None, "screen": []}
    return state.recorder


def _selector(node):
    for key in ("id", "text", "accessibilityText"):
        if node.get(key):
            return {key: node[key]}
    return None


def _add(session, event):
    event["position"] = len(session.events) + 1
    session.events.append(event)


def _user_action(store, action, body):
    session = store["session"]
    if action == "screen":
        store["screen"] = list(body.get("nodes", []))
        return 200, {"nodes": len(store["screen"])}
    if session is None:
        return 409, {"error": "no recording"}
    if action in ("pause", "resume", "end"):
        if session.status in ("recording", "paused"):
            session.status = {"pause": "paused", "resume": "recording", "end": "ended"}[action]
        return 200, {"status": session.status}
    if session.status != "recording":
        return 200, {"recorded": False}
    if action in ("tap", "assert"):
        screen = store["screen"]
        index = body.get("node", -1)
        selector = _selector(screen[index]) if 0 <= index < len(screen) else None
        if selector is None:
            session.dropped += 1
            return 200, {"recorded": False, "dropped": session.dropped}
        _add(session, {"kind": action, "node": index, "selector": selector, "screen": screen})
    elif action == "type":
        _add(session, {"kind": "input", "text": body.get("text", "")})
    elif action in ("remove", "rename"):
        _add(session, {"kind": action, "target": body.get("target"), "text": body.get("text")})
    elif action == "play":
        _add(session, {"kind": "play"})
        session.status = "paused"
        session.waiting_play = True
    else:
        return 404, {"error": "unknown action " + action}
    return 200, {"recorded": True, "position": len(session.events)}


def handle(state, method, route, body):
    """Answers the recorder's routes; None for a route that is not the recorder's."""
    route = route.split("?", 1)[0].strip("/")
    body = body if isinstance(body, dict) else {}
    with _lock:
        store = _store(state)
        session = store["session"]
        if route == "stub/recorder" and method == "GET":
            if session is None:
                return 200, {"status": "closed"}
            return 200, {"status": session.status, "steps": session.steps, "playback": session.playback,
                         "note": session.note, "dropped": session.dropped, "events": len(session.events)}
        if route.startswith("stub/recorder/") and method == "POST":
            return _user_action(store, route[len("stub/recorder/"):], body)
        if not route.startswith("recording/") or method != "POST":
            return None
        command = route[len("recording/"):]
        if command == "start":
            store["session"] = _Session()
            return 200, {"status": "recording"}
        if session is None:
            if command == "events":
                return 200, {"status": "closed", "events": [], "dropped": 0}
            return 409, {"error": "no recording"}
        if command == "events":
            after = body.get("after", 0)
            return 200, {"status": session.status, "dropped": session.dropped,
                         "events": [e for e in session.events if e["position"] > after]}
        if command == "steps":
            session.steps = body.get("steps", [])
            session.playback = bool(body.get("playback"))
        elif command == "play":
            session.note = body.get("note")
            if session.waiting_play and session.status == "paused":
                session.status = "recording"
            session.waiting_play = False
        elif command == "stop":
            session.status = "ended"
        else:
            return None
        return 200, {"status": session.status}
