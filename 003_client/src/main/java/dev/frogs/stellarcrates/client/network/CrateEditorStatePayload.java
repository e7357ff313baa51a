/*
 * Carries one crate editor session snapshot: a session token and expiry, two revisions, the open
 * document with its key, type, id, digest and text, an accepted/replace outcome with a message,
 * and two summary lists of documents and fields. The compact constructor turns null strings into
 * empty ones and null lists into empty immutable lists, so the encoder can write every component
 * without a null check. Encoding and decoding walk the components in the same fixed order, and
 * each string uses the same character cap on both sides. List sizes go ahead of their entries as
 * VarInt counts.
 */
package dev.frogs.stellarcrates.client.network;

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
    /**
     * Identifies the payload on the wire as stellar_crates:crate_editor_state; type() returns this
     * instance.
     */
    public static final Type<CrateEditorStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "stellar_crates", "crate_editor_state"
    ));

    /**
     * StreamCodec.of takes the writer first and the reader second. Each writeUtf cap below must
     * equal the readUtf cap for the same field, because Minecraft's readUtf rejects a string
     * longer than the cap it is given.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CrateEditorStatePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeUtf(payload.token(), 64);
                buffer.writeVarLong(payload.expiresAt());
                buffer.writeVarLong(payload.sessionRevision());
                buffer.writeUtf(payload.catalogRevision(), 96);
                buffer.writeUtf(payload.selectedCrate(), 160);
                buffer.writeUtf(payload.documentKey(), 220);
                buffer.writeUtf(payload.documentType(), 16);
                buffer.writeUtf(payload.documentId(), 160);
                buffer.writeUtf(payload.digest(), 64);
                // The document text gets the largest cap of the payload, 128 * 1024 = 131072
                // characters.
                buffer.writeUtf(payload.content(), 128 * 1024);
                buffer.writeBoolean(payload.accepted());
                buffer.writeBoolean(payload.replaceDocument());
                buffer.writeUtf(payload.message(), 800);
                // The sizes are written as they are; only the reader limits them, to 2048
                // documents and 4096 fields.
                buffer.writeVarInt(payload.documents().size());
                for (CrateEditorDocumentSummary document : payload.documents()) {
                    buffer.writeUtf(document.key(), 220);
                    buffer.writeUtf(document.type(), 16);
                    buffer.writeUtf(document.id(), 160);
                    buffer.writeUtf(document.label(), 200);
                    buffer.writeBoolean(document.linked());
                }
                buffer.writeVarInt(payload.fields().size());
                for (CrateEditorFieldSummary field : payload.fields()) {
                    buffer.writeUtf(field.path(), 400);
                    buffer.writeUtf(field.label(), 240);
                    buffer.writeUtf(field.type(), 24);
                    buffer.writeUtf(field.value(), 32 * 1024);
                    buffer.writeBoolean(field.editable());
                }
            },
            buffer -> {
                String token = buffer.readUtf(64);
                long expiresAt = buffer.readVarLong();
                long sessionRevision = buffer.readVarLong();
                String catalogRevision = buffer.readUtf(96);
                String selectedCrate = buffer.readUtf(160);
                String documentKey = buffer.readUtf(220);
                String documentType = buffer.readUtf(16);
                String documentId = buffer.readUtf(160);
                String digest = buffer.readUtf(64);
                String content = buffer.readUtf(128 * 1024);
                boolean accepted = buffer.readBoolean();
                boolean replaceDocument = buffer.readBoolean();
                String message = buffer.readUtf(800);
                // The count is clamped, not rejected: a VarInt of -3 becomes 0, and the result
                // stays within 0..2048, which also bounds the capacity given to the ArrayList
                // below.
                int documentCount = Math.min(2048, Math.max(0, buffer.readVarInt()));
                List<CrateEditorDocumentSummary> documents = new ArrayList<>(documentCount);
                for (int index = 0; index < documentCount; index++) {
                    documents.add(new CrateEditorDocumentSummary(
                            buffer.readUtf(220), buffer.readUtf(16), buffer.readUtf(160),
                            buffer.readUtf(200), buffer.readBoolean()
                    ));
                }
                int fieldCount = Math.min(4096, Math.max(0, buffer.readVarInt()));
                List<CrateEditorFieldSummary> fields = new ArrayList<>(fieldCount);
                for (int index = 0; index < fieldCount; index++) {
                    fields.add(new CrateEditorFieldSummary(
                            buffer.readUtf(400), buffer.readUtf(240), buffer.readUtf(24),
                            buffer.readUtf(32 * 1024), buffer.readBoolean()
                    ));
                }
                // The compact constructor copies both lists with List.copyOf, so the mutable
                // ArrayLists built here are not kept in the record.
                return new CrateEditorStatePayload(
                        token, expiresAt, sessionRevision, catalogRevision, selectedCrate, documentKey,
                        documentType, documentId, digest, content, accepted, replaceDocument, message,
                        documents, fields
                );
            }
    );

    /**
     * Only the string and list components need defaults; the longs and booleans are primitives.
     * List.copyOf also throws a NullPointerException on a null element.
     */
    public CrateEditorStatePayload {
        token = token == null ? "" : token;
        catalogRevision = catalogRevision == null ? "" : catalogRevision;
        selectedCrate = selectedCrate == null ? "" : selectedCrate;
        documentKey = documentKey == null ? "" : documentKey;
        documentType = documentType == null ? "" : documentType;
        documentId = documentId == null ? "" : documentId;
        digest = digest == null ? "" : digest;
        content = content == null ? "" : content;
        message = message == null ? "" : message;
        documents = documents == null ? List.of() : List.copyOf(documents);
        fields = fields == null ? List.of() : List.copyOf(fields);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
