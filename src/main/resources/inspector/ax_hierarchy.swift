// The AX bridge: prints the accessibility tree of the Simulator's device window as JSON on standard output
// (role, subrole, title, description, value, identifier, enabled, focused, frame in screen points, children),
// or {"error": "accessibility-denied"} while this program lacks the Accessibility permission.
// Usage: ax_hierarchy [simulator name] — the window whose title holds that name, else the first window.
import Cocoa
import ApplicationServices

func emit(_ object: Any) {
    let data = try! JSONSerialization.data(withJSONObject: object)
    FileHandle.standardOutput.write(data)
}

func attribute(_ element: AXUIElement, _ name: String) -> AnyObject? {
    var value: AnyObject?
    return AXUIElementCopyAttributeValue(element, name as CFString, &value) == .success ? value : nil
}

func frame(_ element: AXUIElement) -> [String: Double]? {
    guard let p = attribute(element, kAXPositionAttribute), let s = attribute(element, kAXSizeAttribute) else { return nil }
    var point = CGPoint.zero
    var size = CGSize.zero
    AXValueGetValue(p as! AXValue, .cgPoint, &point)
    AXValueGetValue(s as! AXValue, .cgSize, &size)
    return ["x": Double(point.x), "y": Double(point.y), "width": Double(size.width), "height": Double(size.height)]
}

func node(_ element: AXUIElement, _ depth: Int) -> [String: Any] {
    var out: [String: Any] = [:]
    let names = ["role": kAXRoleAttribute, "subrole": kAXSubroleAttribute, "title": kAXTitleAttribute,
                 "description": kAXDescriptionAttribute, "identifier": kAXIdentifierAttribute]
    for (key, name) in names {
        if let text = attribute(element, name) as? String { out[key] = text }
    }
    if let value = attribute(element, kAXValueAttribute) { out["value"] = "\(value)" }
    if let enabled = attribute(element, kAXEnabledAttribute) as? Bool { out["enabled"] = enabled }
    if let focused = attribute(element, kAXFocusedAttribute) as? Bool { out["focused"] = focused }
    if let f = frame(element) { out["frame"] = f }
    if depth < 80, let children = attribute(element, kAXChildrenAttribute) as? [AXUIElement] {
        out["children"] = children.map { node($0, depth + 1) }
    }
    return out
}

guard AXIsProcessTrusted() else {
    emit(["error": "accessibility-denied"])
    exit(0)
}
guard let simulator = NSRunningApplication.runningApplications(withBundleIdentifier: "com.apple.iphonesimulator").first else {
    emit(["error": "simulator-not-running"])
    exit(1)
}
let app = AXUIElementCreateApplication(simulator.processIdentifier)
let windows = attribute(app, kAXWindowsAttribute) as? [AXUIElement] ?? []
let name = CommandLine.arguments.count > 1 ? CommandLine.arguments[1] : nil
let window = windows.first { w in name.map { (attribute(w, kAXTitleAttribute) as? String)?.contains($0) ?? false } ?? false } ?? windows.first
guard let chosen = window else {
    emit(["error": "no-simulator-window"])
    exit(1)
}
emit(node(chosen, 0))
