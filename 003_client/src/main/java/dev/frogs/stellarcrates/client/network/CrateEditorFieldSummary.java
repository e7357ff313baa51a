/*
 * Describes one editor field; null strings become empty, except a null type, which becomes "text".
 */
package dev.frogs.stellarcrates.client.network;

public record CrateEditorFieldSummary(String path, String label, String type, String value,
        boolean editable) {
    public CrateEditorFieldSummary {
        path = path == null ? "" : path;
        label = label == null ? "" : label;
        type = type == null ? "text" : type;
        value = value == null ? "" : value;
    }
}
