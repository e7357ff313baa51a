/*
 * Sends a server-to-client snapshot of an editor session. It includes the token and expiry, two
 * revisions, the selected crate, and the current document with its key, type, id, digest and
 * content. It also carries accepted and replace flags, a message, and lists of document and field
 * summaries. The summaries have no codec of their own, so this codec writes and reads each entry
 * inline with its own string limits. The constructor turns null strings into empty ones and null
 * lists into empty copies, and it caps documents at 2048 and fields at 4096.
 */
package dev.frogs.stellarcrates.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CrateEditorStatePayload(String token, long expiresAt, long sessionRevision, String catalogRevision,
                                      String selectedCrate, String documentKey, String documentType,
                                      String documentId, String digest, String content, boolean accepted,
                                      boolean replaceDocument, String message,
                                      List<CrateEditorDocumentSummary> documents,
                                      List<CrateEditorFieldSummary> fields) implements CustomPacketPayload {
    public static final Type<CrateEditorStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("stellar_crates", "crate_editor_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CrateEditorStatePayload> STREAM_CODEC =
            StreamCodec.of((buffer, value) -> {
                // The order of these writes is the wire layout, and each limit must equal the
                // limit of the matching read in the decoder lambda.
                buffer.writeUtf(value.token(), 64); buffer.writeVarLong(value.expiresAt());
                buffer.writeVarLong(value.sessionRevision()); buffer.writeUtf(value.catalogRevision(), 96);
                buffer.writeUtf(value.selectedCrate(), 160); buffer.writeUtf(value.documentKey(), 220);
                buffer.writeUtf(value.documentType(), 16); buffer.writeUtf(value.documentId(), 160);
                buffer.writeUtf(value.digest(), 64); buffer.writeUtf(value.content(), 131_072);
                buffer.writeBoolean(value.accepted()); buffer.writeBoolean(value.replaceDocument());
                // The count is written before the entries so the decoder knows how many five-part
                // document records follow.
                buffer.writeUtf(value.message(), 800); buffer.writeVarInt(value.documents().size());
                for (CrateEditorDocumentSummary document : value.documents()) {
                    buffer.writeUtf(document.key(), 220); buffer.writeUtf(document.type(), 16);
                    buffer.writeUtf(document.id(), 160); buffer.writeUtf(document.label(), 200);
                    buffer.writeBoolean(document.linked());
                }
                buffer.writeVarInt(value.fields().size());
                for (CrateEditorFieldSummary field : value.fields()) {
                    // Each field entry is written as path, label, type, value and editable flag.
                    // The value may hold up to 32,768 characters, the largest per-entry string in
                    // this payload.
                    buffer.writeUtf(field.path(), 400); buffer.writeUtf(field.label(), 240);
                    buffer.writeUtf(field.type(), 24); buffer.writeUtf(field.value(), 32_768);
                    buffer.writeBoolean(field.editable());
                }
            }, buffer -> {
                String token = buffer.readUtf(64); long expiry = buffer.readVarLong();
                long revision = buffer.readVarLong(); String catalogRevision = buffer.readUtf(96);
                String crate = buffer.readUtf(160); String key = buffer.readUtf(220);
                String type = buffer.readUtf(16); String id = buffer.readUtf(160);
                String digest = buffer.readUtf(64); String content = buffer.readUtf(131_072);
                boolean accepted = buffer.readBoolean(); boolean replace = buffer.readBoolean();
                String message = buffer.readUtf(800);
                // The wire count is clamped instead of rejected: a negative count reads no
                // documents, and any larger count reads at most 2048.
                int documentCount = Math.min(2048, Math.max(0, buffer.readVarInt()));
                List<CrateEditorDocumentSummary> documents = new ArrayList<>(documentCount);
                for (int index = 0; index < documentCount; index++) {
                    documents.add(new CrateEditorDocumentSummary(buffer.readUtf(220), buffer.readUtf(16),
                            buffer.readUtf(160), buffer.readUtf(200), buffer.readBoolean()));
                }
                // Fields are clamped the same way, into 0–4096, before the list is allocated.
                int fieldCount = Math.min(4096, Math.max(0, buffer.readVarInt()));
                List<CrateEditorFieldSummary> fields = new ArrayList<>(fieldCount);
                for (int index = 0; index < fieldCount; index++) {
                    fields.add(new CrateEditorFieldSummary(buffer.readUtf(400), buffer.readUtf(240),
                            buffer.readUtf(24), buffer.readUtf(32_768), buffer.readBoolean()));
                }
                // Goes through the compact constructor, which copies both decoded lists into
                // unmodifiable ones.
                return new CrateEditorStatePayload(token, expiry, revision, catalogRevision, crate, key, type,
                        id, digest, content, accepted, replace, message, documents, fields);
            });
    public CrateEditorStatePayload {
        token = token == null ? "" : token; catalogRevision = catalogRevision == null ? "" : catalogRevision;
        selectedCrate = selectedCrate == null ? "" : selectedCrate; documentKey = documentKey == null ? "" : documentKey;
        documentType = documentType == null ? "" : documentType; documentId = documentId == null ? "" : documentId;
        digest = digest == null ? "" : digest; content = content == null ? "" : content;
        message = message == null ? "" : message; documents = documents == null ? List.of() : List.copyOf(documents);
        fields = fields == null ? List.of() : List.copyOf(fields);
        // The caps apply after null lists have become empty. Because only constructed payloads
        // reach the encoder, it never writes a count above the decoder's clamp.
        if (documents.size() > 2048) throw new IllegalArgumentException("Too many crate editor documents");
        if (fields.size() > 4096) throw new IllegalArgumentException("Too many crate editor fields");
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
