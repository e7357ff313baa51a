/*
 * Holds one editor field entry; null strings become empty, except the type, which defaults to
 * "text".
 */
package dev.frogs.stellarcrates.network;

public record CrateEditorFieldSummary(String path, String label, String type, String value, boolean editable) {
    public CrateEditorFieldSummary {
        path = path == null ? "" : path;
        label = label == null ? "" : label;
        type = type == null ? "text" : type;
        value = value == null ? "" : value;
    }
}
