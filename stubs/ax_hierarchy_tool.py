#!/usr/bin/env python3
"""Stand-in for the AX bridge's hierarchy tool (what HierarchyToolCompiler builds from ax_hierarchy.swift): prints
the Simulator window's accessibility tree as JSON: the window of the booted simulator with that name (its title).

Usage: ax_hierarchy_tool.py [simulator name]
The tree is the device folder's hierarchy.json as macOS accessibility shows it: roles for element types, frames in
screen points inside a window at (100, 50) of the screen's size. With `ax_denied` in the folder the permission is
missing: {"error": "accessibility-denied"}.
"""
import json
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import ios_devices as dev  # noqa: E402

ROLES = {2: "AXGroup", 9: "AXButton", 42: "AXLink", 43: "AXImage", 45: "AXSearchField", 48: "AXStaticText",
         49: "AXTextField", 50: "AXTextField", 52: "AXTextArea", 75: "AXCell", 26: "AXTable", 46: "AXScrollArea"}
WINDOW_X, WINDOW_Y = 100.0, 50.0


def convert(element):
    frame = element.get("frame") or {}
    out = {"role": ROLES.get(element.get("elementType", 1), "AXGroup"),
           "title": element.get("label", ""), "identifier": element.get("identifier", ""),
           "enabled": element.get("enabled", True),
           "frame": {"x": WINDOW_X + frame.get("X", 0), "y": WINDOW_Y + frame.get("Y", 0),
                     "width": frame.get("Width", 0), "height": frame.get("Height", 0)},
           "children": [convert(c) for c in element.get("children", [])]}
    if element.get("elementType") == 50:
        out["subrole"] = "AXSecureTextField"
    if element.get("value") is not None:
        out["value"] = str(element["value"])
    return out


def main():
    name = sys.argv[1] if len(sys.argv) > 1 else None
    booted = [u for u, m in dev.all_devices() if m.get("kind") == "simulator" and m.get("state") == "Booted"
              and name in (None, m.get("name"))]
    udid = booted[0] if booted else None
    if udid is None:
        print(json.dumps({"error": "no-simulator-window"}))
        sys.exit(1)
    if os.path.exists(os.path.join(dev.folder(udid), "ax_denied")):
        print(json.dumps({"error": "accessibility-denied"}))
        return
    screen = dev.info(udid).get("screen", {})
    window = {"x": WINDOW_X, "y": WINDOW_Y, "width": screen.get("width", 390), "height": screen.get("height", 844)}
    tree = json.loads(dev.read(udid, "hierarchy.json", "{}"))
    print(json.dumps({"role": "AXWindow", "title": dev.info(udid).get("name", ""), "frame": window,
                      "children": [convert(tree)] if tree else []}))


main()
