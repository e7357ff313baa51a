/*
 * Holds one editor document entry, with null strings replaced by empty ones; the linked flag is
 * kept as given.
 */
package dev.frogs.stellarcrates.network;

public record CrateEditorDocumentSummary(String key, String type, String id, String label, boolean linked) {
    public CrateEditorDocumentSummary {
        key = key == null ? "" : key;
        type = type == null ? "" : type;
        id = id == null ? "" : id;
        label = label == null ? "" : label;
    }
}
