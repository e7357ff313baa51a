/*
 * Describes one editor document; null strings become empty, and the linked flag is kept as given.
 */
package dev.frogs.stellarcrates.client.network;

public record CrateEditorDocumentSummary(String key, String type, String id, String label,
        boolean linked) {
    public CrateEditorDocumentSummary {
        key = key == null ? "" : key;
        type = type == null ? "" : type;
        id = id == null ? "" : id;
        label = label == null ? "" : label;
    }
}
