/*
 * Runs a server-side, permission-gated editor that lets an administrator change crate, pool,
 * reward and Pokemon template YAML files one field at a time while the server runs. openEditor
 * checks the player and builds the catalog state asynchronously, then beginEditor, back on the
 * server thread, stores a per-player Session holding a random token and an index of editable
 * files. Each later request goes through apply, which checks the token, expiry, nonce order and
 * pacing before it dispatches the operation. An edit flows from setField through save: the file's
 * digest is compared, a backup is taken, the file is written atomically, and the catalog is
 * reloaded, with the old bytes restored if the catalog becomes invalid. The static SESSIONS map,
 * server and auditFile are shared by every call, so start must run before any editor use and stop
 * clears them.
 */
package dev.frogs.stellarcrates.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.frogs.stellarcrates.StellarCrates;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.network.CrateEditorActionPayload;
import dev.frogs.stellarcrates.network.CrateEditorDocumentSummary;
import dev.frogs.stellarcrates.network.CrateEditorFieldSummary;
import dev.frogs.stellarcrates.network.CrateEditorStatePayload;
import dev.frogs.stellarcrates.network.CrateStatePayload;
import dev.frogs.stellarcrates.network.OpeningSummary;
import dev.frogs.stellarcrates.permission.CratePermissions;
import dev.frogs.stellarcrates.service.CrateService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Permission-gated, server-owned live editor for crate, pool, reward, and Pokemon template definitions. */
public final class CrateContentEditorService {
    /**
     * Sessions last 15 × 60,000 = 900,000 ms from creation. expiresAt is set only in beginEditor,
     * and none of the Session copy methods extend it.
     */
    private static final long SESSION_MILLIS = 15L * 60_000L;
    /**
     * Minimum gap between accepted actions in one session. A request turned away for arriving too
     * soon changes neither lastActionAt nor lastNonce.
     */
    private static final long ACTION_INTERVAL_MILLIS = 125L;
    /**
     * 128 × 1024 = 131,072 bytes. The limit applies to files found by the scan, to every read
     * through readDocument, and to submitted content in validateDocument.
     */
    private static final int MAX_DOCUMENT_BYTES = 128 * 1024;
    /**
     * Upper bound on indexed files across all four directories. scanDocuments throws past it, so
     * the rebuild fails and no session is created or changed.
     */
    private static final int MAX_DOCUMENTS = 2048;
    /**
     * Cryptographic random source used only for session tokens.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson AUDIT_GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Timestamp used in backup folder names: year, month and day, a dash, then hour, minute and
     * second, always in UTC with ROOT locale digits.
     */
    private static final DateTimeFormatter BACKUP_TIME = DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss")
            .withLocale(Locale.ROOT).withZone(ZoneOffset.UTC);
    /**
     * Holds at most one editor session per player UUID. It is a concurrent map because close() is
     * not synchronized while the other mutating methods are.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    /**
     * Set by start and nulled by stop. save passes it to ConfigManager.reload and walks its player
     * list, so saving depends on start having run.
     */
    private static MinecraftServer server;
    /**
     * Append target for audit rows. While it is null, audit returns without writing, for example
     * after stop.
     */
    private static Path auditFile;

    private CrateContentEditorService() {}

    /**
     * Records the server, makes sure the config root exists, and fixes the audit file inside it.
     * It also discards any sessions left from before, so old tokens stop working.
     */
    public static synchronized void start(MinecraftServer minecraftServer) throws IOException {
        server = minecraftServer;
        Path root = safeRoot();
        Files.createDirectories(root);
        auditFile = root.resolve("crate-content-editor-audit.jsonl").normalize();
        // Normalizing and then checking startsWith keeps the audit file inside the config root. If
        // it would resolve outside, start fails with IOException.
        if (!auditFile.startsWith(root)) throw new IOException("Unsafe crate editor audit path");
        SESSIONS.clear();
    }

    public static synchronized void stop() {
        SESSIONS.clear();
        server = null;
        auditFile = null;
    }

    /**
     * Entry point for opening the editor. Nothing is stored until the asynchronous catalog load
     * succeeds and beginEditor runs on the server thread.
     */
    public static void openEditor(ServerPlayer player, String requestedCrate) {
        if (!authorized(player)) {
            if (player != null) player.sendSystemMessage(Component.literal(
                    "You need both StellarCrates content and UI administration permissions to use the crate editor."));
            return;
        }
        // Players without the matching client mod are refused before any catalog work starts.
        if (!CrateService.clients().hasCompatible(player.getUUID())) {
            player.sendSystemMessage(Component.literal(
                    "The matching StellarCrates client mod is required for the in-game crate editor."));
            return;
        }
        CrateModels.CatalogSnapshot snapshot = ConfigManager.snapshot();
        // Picks the crate to select. Example: " Starter " normalizes to "stellar_crates:starter"
        // and is used if the snapshot holds it. Otherwise the alphabetically first crate id is
        // used, or "" when there are no crates.
        String candidate = normalizeId(requestedCrate);
        String selected = snapshot.crates().containsKey(candidate) ? candidate
                : snapshot.crates().keySet().stream().sorted().findFirst().orElse("");
        // The future's continuation is passed to server.execute, so session creation and packet
        // sending happen on the server thread rather than on whatever thread completed the future.
        CrateService.state(player, "catalog", selected,
                OpeningSummary.EMPTY, "CRATE CONFIG MODE: left-click a crate or reward; right-click keeps normal navigation")
            .thenAccept(catalog -> player.getServer().execute(() -> beginEditor(player, selected, catalog)))
            .exceptionally(exception -> {
                // On failure the player is told on the server thread, and returning null completes
                // the derived future normally. No session exists at this point.
                player.getServer().execute(() -> player.sendSystemMessage(Component.literal(
                        "The live crate interface could not be loaded; no editor session was created.")));
                return null;
            });
    }

    /**
     * Re-checks permission and client compatibility, because either may have changed while the
     * catalog state was being built.
     */
    private static synchronized void beginEditor(ServerPlayer player, String selected, CrateStatePayload catalog) {
        if (!authorized(player) || !CrateService.clients().hasCompatible(player.getUUID())) return;
        try {
            // A fresh session starts with a random token, expiry now + 15 minutes, lastNonce 0,
            // lastActionAt 0, revision 1 and no documents. Because lastNonce is 0, the client's
            // first accepted nonce must be at least 1.
            Session session = new Session(token(), System.currentTimeMillis() + SESSION_MILLIS, 0L, 0L, 1L,
                    selected, "", Map.of());
            // Fills the document index and marks the files linked to the selected crate.
            session = rebuild(session);
            // Opens the selected crate's own file if it was indexed. Otherwise it opens the first
            // entry in the rebuilt order, where linked files come first, or nothing when the index
            // is empty.
            String firstKey = session.documents().containsKey(key("crate", selected))
                    ? key("crate", selected)
                    : session.documents().keySet().stream().findFirst().orElse("");
            session = session.withDocument(firstKey);
            SESSIONS.put(player.getUUID(), session);
            // The catalog payload is sent before the first editor state payload.
            PacketDistributor.sendToPlayer(player, catalog);
            send(player, session, true, true,
                    "Live crate config mode enabled. Left-click a crate or reward; right-click keeps normal navigation.");
        } catch (Exception exception) {
            StellarCrates.LOGGER.error("Unable to open crate content editor", exception);
            player.sendSystemMessage(Component.literal(
                    "The crate editor could not safely index the configuration: " + clean(exception.getMessage())));
        }
    }

    /**
     * Handles every client editor request. Checks run in this order: permission and client, then
     * session token and expiry, then nonce order, then pacing, and only then the operation.
     */
    public static synchronized void apply(ServerPlayer player, CrateEditorActionPayload request) {
        if (player == null || request == null) return;
        // A failed permission check also drops the session, so the old token stays useless even if
        // the permissions come back.
        if (!authorized(player) || !CrateService.clients().hasCompatible(player.getUUID())) {
            SESSIONS.remove(player.getUUID());
            deny(player, "Permission or compatible-client check failed. No content was changed.", true);
            return;
        }

        Session session = SESSIONS.get(player.getUUID());
        long now = System.currentTimeMillis();
        // Uses the constant-time sameToken comparison. A missing, expired or mismatched session is
        // removed, and the client is told to reopen the editor.
        if (session == null || session.expiresAt() < now || !sameToken(session.token(), request.token())) {
            SESSIONS.remove(player.getUUID());
            deny(player, "Crate editor session expired. Reopen it with /crates admin editor.", true);
            return;
        }
        // Nonces must rise strictly. With lastNonce 7, nonces 7 and 5 are refused and 8 is
        // accepted. The session is left untouched on refusal.
        if (request.nonce() <= session.lastNonce()) {
            send(player, session, false, false, "Rejected a replayed or out-of-order editor request.");
            return;
        }
        // Example: with lastActionAt 1,000 and now 1,100, the gap of 100 ms is under 125 and the
        // request is refused. At now 1,125 it is accepted.
        if (now - session.lastActionAt() < ACTION_INTERVAL_MILLIS) {
            send(player, session, false, false, "Please wait a moment before sending another editor action.");
            return;
        }
        // The nonce and time are recorded before dispatch, so a request that then fails still uses
        // up its nonce and its pacing slot.
        session = session.withRequest(request.nonce(), now);
        SESSIONS.put(player.getUUID(), session);

        try {
            // Operation names are trimmed, limited to 24 characters, free of control characters
            // and lowercased, so "LOAD" selects the load case.
            String operation = cleanToken(request.operation(), 24).toLowerCase(Locale.ROOT);
            switch (operation) {
                // Loading a crate file other than the selected crate makes that crate the
                // selection and recomputes the linked marks. Loading any other type keeps the
                // current crate.
                case "load" -> {
                    Document requested = requireDocument(session, request.documentKey());
                    if (requested.type().equals("crate") && !requested.id().equals(session.selectedCrate())) {
                        session = rebuild(session.withCrate(requested.id()));
                    }
                    session = session.withDocument(requested.key());
                    SESSIONS.put(player.getUUID(), session);
                    send(player, session, true, true, "Loaded the server-owned definition.");
                }
                // The crate must exist in the live catalog snapshot, not merely as a file. Its own
                // file becomes the open document.
                case "select_crate" -> {
                    String crate = normalizeId(request.selectedCrate());
                    if (!ConfigManager.snapshot().crates().containsKey(crate)) {
                        throw new IllegalArgumentException("Unknown crate selection.");
                    }
                    session = rebuild(session.withCrate(crate)).withDocument(key("crate", crate));
                    SESSIONS.put(player.getUUID(), session);
                    send(player, session, true, true, "Selected crate and rebuilt its linked-definition map.");
                }
                // Nothing is stored here. setField and save put the updated session into SESSIONS
                // themselves on success.
                case "set_field" -> {
                    Document document = requireDocument(session, request.documentKey());
                    setField(player, session, document, request.baseDigest(), request.content());
                }
                // Rescans disk. If the open file vanished, the selection falls back to the crate
                // file key; when that key is missing too, send shows no open document.
                case "refresh" -> {
                    session = rebuild(session);
                    if (!session.documents().containsKey(session.documentKey())) {
                        session = session.withDocument(key("crate", session.selectedCrate()));
                    }
                    SESSIONS.put(player.getUUID(), session);
                    send(player, session, true, true, "Refreshed every definition from server storage.");
                }
                // Closing removes the session without sending any reply.
                case "close" -> SESSIONS.remove(player.getUUID());
                default -> throw new IllegalArgumentException("Unknown crate editor action.");
            }
        } catch (IllegalArgumentException | IOException exception) {
            send(player, session, false, false, clean(exception.getMessage()));
        } catch (Exception exception) {
            StellarCrates.LOGGER.error("Crate editor action failed", exception);
            send(player, session, false, false,
                    "The server rejected the editor action safely; no unvalidated content was activated.");
        }
    }

    /**
     * Commits new YAML text for one indexed file. The order of steps matters: validate, check the
     * digest, back up, write, reload, then roll back or announce.
     */
    private static void save(ServerPlayer player, Session session, Document document, String baseDigest, String content)
            throws IOException {
        // Runs before any disk access. It rejects empty or oversize text, text that does not
        // parse, and any change of id.
        validateDocument(document, content);
        byte[] nextBytes = content.getBytes(StandardCharsets.UTF_8);
        byte[] previous = readDocument(document.path());
        String currentDigest = digest(previous);
        // Optimistic concurrency check. baseDigest must equal the SHA-256 of the file's current
        // bytes. A mismatch means someone else changed the file, and nothing is written.
        if (!sameToken(currentDigest, baseDigest)) {
            send(player, session, false, false,
                    "This file changed after you loaded it. REFRESH SERVER before retrying; your draft was left on screen.");
            return;
        }

        // The backup is written before the new bytes, so the previous content survives even if the
        // write or the reload fails.
        Path backup = backup(document, previous);
        atomicWrite(document.path(), nextBytes);
        // The whole catalog is reloaded with the new file. If it fails validation, the previous
        // bytes are written back and the catalog is reloaded again.
        CrateModels.ValidationReport report = ConfigManager.reload(server);
        if (!report.valid()) {
            atomicWrite(document.path(), previous);
            CrateModels.ValidationReport restored = ConfigManager.reload(server);
            // If even the restored file does not validate, this is only logged. The player still
            // gets the rejection message with the original errors.
            if (!restored.valid()) {
                StellarCrates.LOGGER.error("Crate editor rollback did not restore a valid catalog: {}", restored.errors());
            }
            send(player, session, false, false, "Save rejected and rolled back: " + summarize(report.errors()));
            return;
        }

        // Audit rows are written only for saves that were activated, recording the digests before
        // and after plus the backup location.
        audit(player, document, currentDigest, digest(nextBytes), backup,
                report.candidate().revision());
        // Every online player's open crate menu is refreshed so it reflects the newly active
        // definitions.
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            CrateService.refreshOpenMenu(online, "Crate definitions were updated by an administrator.");
        }
        // The session revision goes up by one. The files are rescanned because labels and linked
        // marks may have changed, and the saved file stays open.
        Session rebuilt = rebuild(session.bumpRevision());
        rebuilt = rebuilt.withDocument(document.key());
        SESSIONS.put(player.getUUID(), rebuilt);
        send(player, rebuilt, true, true, "Saved permanently, validated, activated, backed up, and audit-logged at catalog revision " + report.candidate().revision() + ".");
    }

    /**
     * encoded holds a field path, a U+001F separator, then the new value, e.g. opening/rolls,
     * separator, 3. A separator index below 1 rejects a missing separator (-1) and an empty path
     * (0).
     */
    private static void setField(ServerPlayer player, Session session, Document document, String baseDigest, String encoded)
            throws IOException {
        int separator = encoded == null ? -1 : encoded.indexOf('\u001F');
        if (separator < 1) throw new IllegalArgumentException("Malformed field edit request.");
        String path = encoded.substring(0, separator);
        String value = encoded.substring(separator + 1);
        // Limits requests to paths of 400 characters and values of 32,768 characters.
        if (path.length() > 400 || value.length() > 32_768) {
            throw new IllegalArgumentException("Field edit exceeds safe limits.");
        }
        // Same digest check as save. It is done here as well so a stale edit is refused before the
        // YAML is parsed and changed.
        byte[] previous = readDocument(document.path());
        String currentDigest = digest(previous);
        if (!sameToken(currentDigest, baseDigest)) {
            send(player, session, false, false,
                    "This definition changed after it was opened. Reload the element before saving.");
            return;
        }
        // Parses the very bytes that were digested. When the file has no wrapper map, body is
        // outer itself.
        Map<String, Object> outer = YamlData.readText(new String(previous, StandardCharsets.UTF_8), document.key());
        Map<String, Object> body = unwrap(outer, document.type());
        // Accepted paths are the existing scalar leaves plus the schema defaults, which is the
        // same set the client is shown by fields().
        Map<String, FieldValue> allowed = new LinkedHashMap<>();
        flattenFields(body, "", allowed);
        addSchemaFields(document, body, allowed);
        FieldValue field = allowed.get(path);
        // The root id leaf is the only one flattenFields marks as not editable, so identity cannot
        // be changed through a field edit.
        if (field == null || !field.editable()) throw new IllegalArgumentException("That field is not editable.");
        // The text is converted to the Java type of the current value, or of the schema default
        // when the key is absent.
        setPath(body, path, parseLike(field.value(), value));
        // Passes the digest just computed. save re-reads the file and compares again before
        // writing.
        save(player, session, document, currentDigest, YamlData.writeText(outer));
    }

    /**
     * Builds the field rows the client shows, using the same flattening and schema defaults that
     * setField accepts. At most 4,096 rows are returned.
     */
    private static List<CrateEditorFieldSummary> fields(Document document) throws IOException {
        if (document == null) return List.of();
        Map<String, Object> outer = YamlData.read(document.path());
        Map<String, Object> body = unwrap(outer, document.type());
        Map<String, FieldValue> flattened = new LinkedHashMap<>();
        flattenFields(body, "", flattened);
        addSchemaFields(document, body, flattened);
        return flattened.entrySet().stream().limit(4_096).map(entry -> {
            String path = entry.getKey();
            FieldValue field = entry.getValue();
            return new CrateEditorFieldSummary(path, fieldLabel(path), fieldType(path, field.value()),
                    displayValue(field.value()), field.editable());
        }).toList();
    }

    /**
     * Map keys are joined with "/", and lists that hold maps or lists recurse with [index].
     * Scalars and lists of scalars become single leaves. Example: {opening:{rolls:1}, pools:[a,b],
     * stages:[{x:1}]} yields opening/rolls, pools and stages[0]/x.
     */
    private static void flattenFields(Object value, String path, Map<String, FieldValue> result) {
        // Checked before each insertion, so flattening alone never adds more than 4,096 entries.
        if (result.size() >= 4_096) return;
        if (value instanceof Map<?, ?> raw) {
            Map<String, Object> map = YamlData.stringMap(raw);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String child = path.isBlank() ? entry.getKey() : path + "/" + entry.getKey();
                flattenFields(entry.getValue(), child, result);
            }
            return;
        }
        if (value instanceof List<?> list && list.stream().anyMatch(item -> item instanceof Map || item instanceof List)) {
            for (int index = 0; index < list.size(); index++) {
                flattenFields(list.get(index), path + "[" + index + "]", result);
            }
            return;
        }
        // Only the top-level id is locked. A nested leaf such as data/id stays editable, and an
        // empty path, which means a scalar root, is skipped.
        if (!path.isBlank()) result.put(path, new FieldValue(value, !path.equals("id")));
    }

    /**
     * Offers keys that are absent from the file so they can be set, and putIfAbsent leaves
     * existing values alone. The Java type of each default decides parsing: cost/amount with 1L is
     * parsed as Long, and pity/soft-multiplier with 1.0D as Double.
     */
    private static void addSchemaFields(Document document, Map<String, Object> body, Map<String, FieldValue> result) {
        if (document == null) return;
        if (document.type().equals("crate")) {
            schema(result, "title", "Unnamed Crate");
            schema(result, "description", "");
            schema(result, "category", "featured");
            schema(result, "theme", "event_horizon");
            schema(result, "icon", "minecraft:chest");
            schema(result, "enabled", true);
            schema(result, "sort-priority", 0);
            // These defaults are built from the file's own id, e.g. the pity group and the fortune
            // or reroll credit names.
            schema(result, "cost/credit", document.id());
            schema(result, "cost/amount", 1L);
            schema(result, "pools", List.of());
            schema(result, "opening/strategy", "weighted");
            schema(result, "opening/rolls", 1);
            schema(result, "opening/replacement", true);
            schema(result, "opening/animation", "event_horizon");
            schema(result, "opening/confirmation-threshold", 5);
            schema(result, "pity/group", document.id());
            schema(result, "pity/hard-pity", 0);
            schema(result, "pity/soft-start", 0);
            schema(result, "pity/soft-multiplier", 1.0D);
            schema(result, "pity/soft-cap", 1.0D);
            schema(result, "pity/qualifying-tiers", List.of());
            schema(result, "pity/visible", true);
            schema(result, "limits/cooldown-seconds", 0);
            schema(result, "limits/daily", 0);
            schema(result, "availability/from", "");
            schema(result, "availability/until", "");
            schema(result, "availability/permissions", List.of());
            schema(result, "preview/show-odds", true);
            schema(result, "features/cosmetic-expedition/enabled", false);
            schema(result, "features/cosmetic-expedition/style", "stellar_route");
            schema(result, "features/cosmetic-expedition/stages", List.of());
            schema(result, "features/cosmetic-expedition/duration-ms", 5000);
            schema(result, "features/risk-reveal/enabled", false);
            schema(result, "features/risk-reveal/default-option", "");
            schema(result, "features/reward-draft/enabled", false);
            schema(result, "features/reward-draft/choices", 3);
            schema(result, "features/reward-draft/timeout-seconds", 60);
            schema(result, "features/reward-draft/timeout-selection", "first");
            schema(result, "features/reward-draft/allow-fallback", true);
            schema(result, "features/reward-draft/rerolls", 0);
            schema(result, "features/reward-draft/reroll-credit", document.id() + "_reroll");
            schema(result, "features/reward-draft/reroll-cost", 0L);
            schema(result, "features/fortune/enabled", false);
            schema(result, "features/fortune/credit", document.id() + "_fortune");
            schema(result, "features/fortune/amount-per-miss", 1L);
            // The default list holds strings, so submitted items for this field are parsed as
            // strings.
            schema(result, "features/fortune/qualifying-tiers", List.of("legendary", "mythic", "jackpot"));
            schema(result, "features/fortune/message", "&b+%amount% %credit% &7fortune");
            schema(result, "features/opening-theatre/enabled", false);
            schema(result, "features/opening-theatre/style", "spotlight");
            schema(result, "features/opening-theatre/duration-ms", 6000);
            schema(result, "features/opening-theatre/audience-hud", false);
            schema(result, "features/verifiable-receipts", false);
        } else if (document.type().equals("pool")) {
            schema(result, "strategy", "weighted");
            for (String tier : List.of("common", "uncommon", "rare", "epic", "legendary", "mythic")) {
                schema(result, "tier-weights/" + tier, 0.0D);
            }
        } else if (document.type().equals("reward")) {
            schema(result, "name", "Unnamed Reward");
            schema(result, "description", "");
            schema(result, "type", "item");
            schema(result, "rarity", "common");
            schema(result, "weight", 1.0D);
            schema(result, "tags", List.of());
            schema(result, "duplicate-group", "");
            schema(result, "stock", -1L);
            schema(result, "preview-dex", 0);
            schema(result, "preview-shiny", false);
            schema(result, "preview-form", "");
            schema(result, "preview-palette", "");
            // Reward keys already present under data are offered at the data/ path, and otherwise
            // at top level. Without this, an edit could land at a top-level key that the existing
            // data entry overrides.
            Map<String, Object> rewardData = body.get("data") instanceof Map<?, ?> nested
                    ? YamlData.stringMap(nested) : Map.of();
            schema(result, rewardData.containsKey("preview-icon") ? "data/preview-icon" : "preview-icon", "");
            schema(result, rewardData.containsKey("preview-ball") ? "data/preview-ball" : "preview-ball", "");
            schema(result, rewardData.containsKey("preview-stack-json") ? "data/preview-stack-json" : "preview-stack-json", "");
            schema(result, rewardData.containsKey("preview-components") ? "data/preview-components" : "preview-components", Map.of());
            // Component settings are offered only for item rewards. A missing type counts as item.
            if ("item".equals(String.valueOf(body.getOrDefault("type", "item")))) {
                schema(result, rewardData.containsKey("components") ? "data/components" : "components", Map.of());
            }
            String announcementRoot = rewardData.containsKey("announcement") ? "data/announcement/" : "announcement/";
            schema(result, announcementRoot + "enabled", false);
            schema(result, announcementRoot + "message", "<gradient:#FFD166:#FF6B6B>%player%</gradient> &ejust won &f%reward%&e!");
            // The lowercased type picks which type-specific keys are offered. Any unrecognized
            // type gets a single provider field.
            String type = String.valueOf(body.getOrDefault("type", "item")).toLowerCase(Locale.ROOT);
            // The type's keys follow the same rule; the loader ignores a top-level key that data holds.
            UnaryOperator<String> at = key -> rewardData.containsKey(key) ? "data/" + key : key;
            switch (type) {
                case "item" -> {
                    schema(result, at.apply("item"), "minecraft:chest");
                    schema(result, at.apply("count"), 1);
                    schema(result, rewardData.containsKey("pixelmon-ball") ? "data/pixelmon-ball" : "pixelmon-ball", "");
                    schema(result, "name", "");
                    schema(result, at.apply("lore"), List.of());
                    schema(result, at.apply("glow"), false);
                }
                case "command" -> schema(result, at.apply("command"), "");
                case "currency" -> { schema(result, at.apply("currency"), ""); schema(result, at.apply("amount"), 1L); }
                case "pokemon" -> { schema(result, at.apply("specification"), ""); schema(result, at.apply("template"), ""); schema(result, at.apply("snapshot-snbt"), ""); }
                case "permission" -> { schema(result, at.apply("permission"), ""); schema(result, at.apply("duration-seconds"), 0L); schema(result, at.apply("permission-command"), ""); }
                case "composite" -> schema(result, at.apply("children"), List.of());
                default -> schema(result, at.apply("provider"), "");
            }
        } else if (document.type().equals("pokemon")) {
            schema(result, "name", "Pokemon Template");
            schema(result, "specification", "");
            schema(result, "snapshot-snbt", "");
            // The level default is a two-element integer list, so "5, 50" is parsed as [5, 50].
            schema(result, "generation/level", List.of(1, 100));
            schema(result, "generation/shiny", false);
            schema(result, "generation/natures", List.of());
            schema(result, "generation/abilities", List.of());
            schema(result, "generation/genders", List.of());
            schema(result, "generation/growths", List.of());
            schema(result, "generation/moves", List.of());
            schema(result, "generation/held-items", List.of());
            schema(result, "generation/friendship/min", 0);
            schema(result, "generation/friendship/max", 255);
            // Every stat gets four ranged defaults: IV minimum 0 and maximum 31, EV minimum 0 and
            // maximum 252.
            for (String stat : List.of("hp", "attack", "defense", "special-attack", "special-defense", "speed")) {
                schema(result, "generation/ivs/" + stat + "/min", 0);
                schema(result, "generation/ivs/" + stat + "/max", 31);
                schema(result, "generation/evs/" + stat + "/min", 0);
                schema(result, "generation/evs/" + stat + "/max", 252);
            }
        }
    }

    /**
     * Adds a default only where the path is not already known, and schema defaults are always
     * editable.
     */
    private static void schema(Map<String, FieldValue> result, String path, Object defaultValue) {
        result.putIfAbsent(path, new FieldValue(defaultValue, true));
    }

    /**
     * Every token but the last is walked with pathValue, which creates missing maps. The last
     * token either sets a map key or replaces one list element. Example: opening/rolls gets or
     * creates the opening map, then puts rolls.
     */
    private static void setPath(Map<String, Object> root, String path, Object next) {
        String[] tokens = path.split("/");
        Object cursor = root;
        for (int index = 0; index < tokens.length - 1; index++) cursor = pathValue(cursor, tokens[index]);
        String last = tokens[tokens.length - 1];
        int bracket = last.lastIndexOf('[');
        if (bracket >= 0 && last.endsWith("]")) {
            // A key[index] token replaces one element of the list stored under key.
            String key = last.substring(0, bracket);
            int listIndex = parseIndex(last, bracket);
            Object container = key.isBlank() ? cursor : ((Map<?, ?>) cursor).get(key);
            if (!(container instanceof List<?> raw)) throw new IllegalArgumentException("Field structure changed on the server.");
            // The element is replaced in a fresh ArrayList that is then stored back under key, so
            // the list object that was read is never mutated.
            List<Object> copy = new ArrayList<>(raw);
            if (listIndex < 0 || listIndex >= copy.size()) throw new IllegalArgumentException("Field list index is no longer valid.");
            copy.set(listIndex, next);
            // An empty key would mean a list sitting directly at the cursor, which has no map key
            // to store the copy under, so it is refused.
            if (key.isBlank()) throw new IllegalArgumentException("Unsupported root list field.");
            ((Map<String, Object>) cursor).put(key, copy);
        } else {
            if (!(cursor instanceof Map<?, ?>)) throw new IllegalArgumentException("Field structure changed on the server.");
            ((Map<String, Object>) cursor).put(last, next);
        }
    }

    /**
     * A plain token returns the map value, creating an empty LinkedHashMap when it is missing.
     * This lets a schema path like features/fortune/enabled be set in a file with no features
     * section. A bracket token indexes into an existing list.
     */
    private static Object pathValue(Object cursor, String token) {
        if (!(cursor instanceof Map<?, ?>)) throw new IllegalArgumentException("Field structure changed on the server.");
        int bracket = token.lastIndexOf('[');
        if (bracket >= 0 && token.endsWith("]")) {
            String key = token.substring(0, bracket);
            Object value = ((Map<?, ?>) cursor).get(key);
            if (!(value instanceof List<?> list)) throw new IllegalArgumentException("Field list is no longer available.");
            int index = parseIndex(token, bracket);
            if (index < 0 || index >= list.size()) throw new IllegalArgumentException("Field list index is no longer valid.");
            return list.get(index);
        }
        Object value = ((Map<?, ?>) cursor).get(token);
        if (value == null) {
            value = new LinkedHashMap<String, Object>();
            ((Map<String, Object>) cursor).put(token, value);
        }
        return value;
    }

    /**
     * Reads the digits between '[' and the closing ']'. Non-numeric text such as [x] becomes an
     * IllegalArgumentException, which is reported to the client.
     */
    private static int parseIndex(String token, int bracket) {
        try {
            return Integer.parseInt(token.substring(bracket + 1, token.length() - 1));
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid field list index.");
        }
    }

    /**
     * Converts submitted text by the Java type of the original value. A Boolean accepts only true
     * or false in any case, so "yes" is refused. An Integer accepts "3" but not "3.5". Any other
     * type keeps the raw, untrimmed text.
     */
    private static Object parseLike(Object original, String value) {
        String clean = value == null ? "" : value.trim();
        if (original instanceof Boolean) {
            if (!clean.equalsIgnoreCase("true") && !clean.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException("Boolean fields accept only true or false.");
            }
            return Boolean.parseBoolean(clean);
        }
        try {
            if (original instanceof Integer) return Integer.parseInt(clean);
            if (original instanceof Long) return Long.parseLong(clean);
            if (original instanceof Float) return Float.parseFloat(clean);
            if (original instanceof Double) return Double.parseDouble(clean);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("This field requires a valid number.");
        }
        // List input is split on commas, and blank items are dropped. Example: "a, b,,c" becomes
        // [a, b, c], each item parsed like the first original element. An empty original list
        // parses items as strings.
        if (original instanceof List<?> list) {
            if (clean.isBlank()) return List.of();
            Object sample = list.isEmpty() ? "" : list.getFirst();
            return Arrays.stream(clean.split(",")).map(String::trim).filter(item -> !item.isBlank())
                    .map(item -> parseLike(sample, item)).toList();
        }
        return value == null ? "" : value;
    }

    private static String displayValue(Object value) {
        // Lists are joined with ", ". Because parseLike splits on commas, this text can be sent
        // back unchanged for lists whose items contain no commas.
        if (value instanceof List<?> list) return String.join(", ", list.stream().map(String::valueOf).toList());
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * The value's Java type takes priority. For strings, the last path segment chooses the client
     * input hint. Example: opening/animation gives theme, data/preview-icon gives resource, and
     * cost/credit gives resource.
     */
    private static String fieldType(String path, Object value) {
        String leaf = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Number) return "number";
        if (value instanceof List<?>) return "list";
        return switch (leaf) {
            case "theme", "animation" -> "theme";
            case "strategy" -> "strategy";
            case "type" -> "reward_type";
            case "rarity", "tier" -> "rarity";
            default -> leaf.equals("icon") || leaf.endsWith("-icon") || leaf.equals("item")
                    || leaf.equals("credit") || leaf.equals("reward") || leaf.equals("template")
                    ? "resource" : "text";
        };
    }

    /**
     * Example: features/reward-draft/reroll-cost becomes FEATURES REWARD DRAFT REROLL COST, and
     * stages[0]/x becomes STAGES 0 X.
     */
    private static String fieldLabel(String path) {
        return path.replace('/', ' ').replace('_', ' ').replace('-', ' ')
                .replaceAll("([a-zA-Z])\\[(\\d+)]", "$1 $2").trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Rescans disk and reorders the index. Linked files come first, because false sorts before
     * true for !linked, then files are ordered by type, label and id. The rest of the session is
     * unchanged.
     */
    private static Session rebuild(Session session) throws IOException {
        Map<String, Document> documents = scanDocuments();
        Set<String> linked = linkedDocuments(session.selectedCrate());
        Map<String, Document> marked = new LinkedHashMap<>();
        documents.values().stream()
                .sorted(Comparator.comparing((Document value) -> !linked.contains(value.key()))
                        .thenComparing(Document::type).thenComparing(Document::label)
                        .thenComparing(Document::id))
                .forEach(document -> marked.put(document.key(),
                        document.withLinked(linked.contains(document.key()))));
        return session.withDocuments(Collections.unmodifiableMap(marked));
    }

    /**
     * The four directories are scanned in this fixed order, and the total limit is checked only
     * after all of them are read.
     */
    private static Map<String, Document> scanDocuments() throws IOException {
        Map<String, Document> result = new LinkedHashMap<>();
        scanDirectory(result, "crate", "crates", "crate");
        scanDirectory(result, "pool", "pools", "pool");
        scanDirectory(result, "reward", "rewards", "reward");
        scanDirectory(result, "pokemon", "pokemon", "pokemon");
        if (result.size() > MAX_DOCUMENTS) throw new IOException(
                "Configuration has too many editable documents (limit " + MAX_DOCUMENTS + ")");
        return result;
    }

    /**
     * Indexes the .yml and .yaml files of one directory, matched case-insensitively. An oversize
     * file or a duplicate identity throws and aborts the whole scan, while a file with an unusable
     * id is silently skipped.
     */
    private static void scanDirectory(Map<String, Document> result, String type, String directory, String wrapper)
            throws IOException {
        Path root = safeRoot();
        // The directory must resolve inside the config root, and it is created when missing so an
        // empty install still scans.
        Path folder = root.resolve(directory).normalize();
        if (!folder.startsWith(root)) throw new IOException("Unsafe editor directory");
        Files.createDirectories(folder);
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(value -> Files.isRegularFile(value, LinkOption.NOFOLLOW_LINKS))
                    .filter(value -> value.getFileName().toString().toLowerCase(Locale.ROOT).matches(".+\\.ya?ml"))
                    .sorted().toList()) {
                // A second containment and symlink check, done on the normalized absolute path of
                // each listed file.
                Path safe = file.toAbsolutePath().normalize();
                if (!safe.startsWith(folder.toAbsolutePath().normalize()) || Files.isSymbolicLink(safe)) continue;
                if (Files.size(safe) > MAX_DOCUMENT_BYTES) {
                    throw new IOException(file.getFileName() + " exceeds the 128 KiB editor limit");
                }
                Map<String, Object> outer = YamlData.read(safe);
                Map<String, Object> body = unwrap(outer, wrapper);
                // Example: Starter Crate.yml without an id becomes stellar_crates:starter_crate.
                // An explicit id is normalized the same way.
                String id = normalizeId(YamlData.string(body, "id", stem(safe)));
                // The id must be lowercase namespace:path made of letters, digits and _ . -, with
                // / also allowed in the path part.
                if (id.isBlank() || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) continue;
                String documentKey = key(type, id);
                if (result.containsKey(documentKey)) throw new IOException("Duplicate editable identity " + id);
                // Crate labels use title, reward and Pokemon labels use name, and pool labels
                // always come from the id.
                String label = switch (type) {
                    case "crate" -> YamlData.string(body, "title", human(id));
                    case "reward", "pokemon" -> YamlData.string(body, "name", human(id));
                    default -> human(id);
                };
                result.put(documentKey, new Document(documentKey, type, id, label, safe, false));
            }
        }
    }

    /**
     * Works from the live snapshot. It marks the crate, its pools, every reward in those pools,
     * composite children followed breadth-first, and the Pokemon templates rewards name. An
     * unknown crate yields an empty set. Keys with no file simply match nothing in rebuild.
     */
    private static Set<String> linkedDocuments(String selectedCrate) {
        CrateModels.CatalogSnapshot snapshot = ConfigManager.snapshot();
        Set<String> linked = new LinkedHashSet<>();
        CrateModels.CrateDefinition crate = snapshot.crates().get(normalizeId(selectedCrate));
        if (crate == null) return linked;
        linked.add(key("crate", crate.id()));
        Set<String> rewardIds = new LinkedHashSet<>();
        for (String poolId : crate.pools()) {
            linked.add(key("pool", poolId));
            CrateModels.PoolDefinition pool = snapshot.pools().get(poolId);
            if (pool != null) pool.entries().forEach(entry -> rewardIds.add(entry.rewardId()));
        }
        ArrayList<String> queue = new ArrayList<>(rewardIds);
        // At most 4,096 queued rewards are visited, which bounds very large composite trees.
        for (int index = 0; index < queue.size() && index < 4_096; index++) {
            String rewardId = queue.get(index);
            linked.add(key("reward", rewardId));
            CrateModels.RewardDefinition reward = snapshot.rewards().get(rewardId);
            if (reward == null) continue;
            // A reward without a template gives "", which links nothing.
            String template = normalizeId(String.valueOf(reward.data().getOrDefault("template", "")));
            if (!template.isBlank()) linked.add(key("pokemon", template));
            if (reward.type() == CrateModels.RewardType.COMPOSITE
                    && reward.data().get("children") instanceof List<?> children) {
                for (Object child : children) {
                    String childId = normalizeId(String.valueOf(child));
                    // add returns false for ids already seen, so shared or cyclic composite
                    // children are queued only once.
                    if (rewardIds.add(childId)) queue.add(childId);
                }
            }
        }
        return linked;
    }

    /**
     * Throws IllegalArgumentException for content problems. The IOException in the signature comes
     * from parsing.
     */
    private static void validateDocument(Document document, String content) throws IOException {
        byte[] bytes = content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
        // Null content is treated as empty and rejected.
        if (bytes.length == 0) throw new IllegalArgumentException("A definition cannot be empty.");
        if (bytes.length > MAX_DOCUMENT_BYTES) throw new IllegalArgumentException("Definition exceeds the 128 KiB editor limit.");
        Map<String, Object> outer = YamlData.readText(content, document.key());
        Map<String, Object> body = unwrap(outer, document.type());
        // The document type is used as the wrapper key, which matches the wrapper scanDirectory
        // used for each type.
        String id = normalizeId(YamlData.string(body, "id", stem(document.path())));
        // A missing id falls back to the file name, as in the scan.
        if (!document.id().equals(id)) {
            throw new IllegalArgumentException("Document identity is immutable in this editor (expected " + document.id() + ").");
        }
    }

    /**
     * Accepts only keys present in this session's index, limited to 220 characters. It then
     * re-checks that the file is still inside the root, a regular file and not a symlink, since
     * disk may have changed after indexing.
     */
    private static Document requireDocument(Session session, String key) {
        String clean = cleanToken(key, 220);
        Document document = session.documents().get(clean);
        if (document == null) throw new IllegalArgumentException("The server did not authorize that document for this session.");
        Path root = safeRoot();
        Path path = document.path().toAbsolutePath().normalize();
        if (!path.startsWith(root) || Files.isSymbolicLink(path) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalArgumentException("The selected server document is no longer safe to edit.");
        }
        return document;
    }

    /**
     * Sends the full editor state. The digest of the open file's current bytes is what the client
     * returns as baseDigest. With no file open, the digest covers zero bytes and the document
     * fields are empty.
     */
    private static void send(ServerPlayer player, Session session, boolean accepted, boolean replaceDocument, String message) {
        // Disconnected players get nothing, and no exception is raised.
        if (player == null || player.hasDisconnected()) return;
        try {
            Document selected = session.documents().get(session.documentKey());
            byte[] bytes = selected == null ? new byte[0] : readDocument(selected.path());
            List<CrateEditorDocumentSummary> summaries = session.documents().values().stream()
                    .map(document -> new CrateEditorDocumentSummary(document.key(), document.type(),
                            document.id(), document.label(), document.linked()))
                    .toList();
            PacketDistributor.sendToPlayer(player, new CrateEditorStatePayload(session.token(), session.expiresAt(),
                    session.revision(), ConfigManager.snapshot().revision(), session.selectedCrate(),
                    selected == null ? "" : selected.key(), selected == null ? "" : selected.type(),
                    selected == null ? "" : selected.id(), digest(bytes), "",
                    accepted, replaceDocument, clean(message), summaries, fields(selected)));
        } catch (IOException exception) {
            // A read failure is logged, and a minimal state is sent without ending the session.
            StellarCrates.LOGGER.warn("Unable to send crate editor state", exception);
            deny(player, "The server could not safely read the selected definition.", false);
        }
    }

    /**
     * Sends a minimal state with only token, expiry and message. When invalidate is true, the
     * session is removed first, and the payload still carries the removed session's token and
     * expiry.
     */
    private static void deny(ServerPlayer player, String message, boolean invalidate) {
        Session session = invalidate ? SESSIONS.remove(player.getUUID()) : SESSIONS.get(player.getUUID());
        String token = session == null ? "" : session.token();
        long expiry = session == null ? 0L : session.expiresAt();
        PacketDistributor.sendToPlayer(player, new CrateEditorStatePayload(token, expiry, 0L, "", "", "", "",
                "", "", "", false, false, clean(message), List.of(), List.of()));
    }

    /**
     * Each save gets its own folder named from the UTC time plus a random UUID, mirroring the
     * file's path under root. Example: crates/starter.yml is copied to
     * backups/content-editor-…/crates/starter.yml. CREATE_NEW refuses to overwrite an existing
     * file.
     */
    private static Path backup(Document document, byte[] previous) throws IOException {
        Path root = safeRoot();
        Path backupRoot = root.resolve("backups").resolve("content-editor-"
                + BACKUP_TIME.format(Instant.now()) + "-" + UUID.randomUUID()).normalize();
        if (!backupRoot.startsWith(root)) throw new IOException("Unsafe backup destination");
        Path relative = root.relativize(document.path().toAbsolutePath().normalize());
        Path target = backupRoot.resolve(relative).normalize();
        if (!target.startsWith(backupRoot)) throw new IOException("Unsafe backup file path");
        Files.createDirectories(target.getParent());
        Files.write(target, previous, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        return target;
    }

    /**
     * Writes to a uniquely named sibling, then moves it over the target atomically, falling back
     * to a plain replace where atomic moves are unsupported. The finally step removes the
     * temporary file if the move failed.
     */
    private static void atomicWrite(Path target, byte[] bytes) throws IOException {
        Path root = safeRoot();
        Path safe = target.toAbsolutePath().normalize();
        if (!safe.startsWith(root) || Files.isSymbolicLink(safe)) throw new IOException("Unsafe editor write target");
        Path temporary = safe.resolveSibling(safe.getFileName() + "." + UUID.randomUUID() + ".tmp");
        Files.write(temporary, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        try {
            Files.move(temporary, safe, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, safe, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Appends one JSON line per activated save. A failure to write is only logged, because the new
     * content is already live.
     */
    private static void audit(ServerPlayer player, Document document, String before, String after, Path backup,
                              String catalogRevision) {
        if (auditFile == null) return;
        try {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("time", Instant.now().toString());
            row.put("player", player.getGameProfile().getName());
            row.put("uuid", player.getUUID().toString());
            row.put("operation", "save");
            row.put("documentType", document.type());
            row.put("documentId", document.id());
            row.put("beforeSha256", before);
            row.put("afterSha256", after);
            row.put("catalogRevision", catalogRevision);
            // The backup path is stored relative to the config root with forward slashes, so rows
            // read the same on any OS.
            row.put("backup", safeRoot().relativize(backup.toAbsolutePath().normalize()).toString().replace('\\', '/'));
            Files.writeString(auditFile, AUDIT_GSON.toJson(row) + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
        } catch (IOException exception) {
            StellarCrates.LOGGER.warn("Unable to append crate content editor audit log", exception);
        }
    }

    /**
     * Checks the size before reading, so an oversize file is never loaded into memory.
     */
    private static byte[] readDocument(Path path) throws IOException {
        long size = Files.size(path);
        if (size > MAX_DOCUMENT_BYTES) throw new IOException(path.getFileName() + " exceeds the 128 KiB editor limit");
        return Files.readAllBytes(path);
    }

    /**
     * Returns the SHA-256 as 64 lowercase hex characters. This string is what clients echo back
     * and what sameToken compares.
     */
    private static String digest(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Requires a connected player holding both the content and the UI administration permissions.
     */
    private static boolean authorized(ServerPlayer player) {
        return player != null && !player.hasDisconnected()
                && CratePermissions.has(player, CratePermissions.ADMIN_CONTENT)
                && CratePermissions.has(player, CratePermissions.ADMIN_UI);
    }

    /**
     * Removes the player's session without a reply. It is unsynchronized and relies on the
     * concurrent map.
     */
    public static void close(ServerPlayer player) {
        if (player != null) SESSIONS.remove(player.getUUID());
    }

    /**
     * MessageDigest.isEqual takes the same time wherever the bytes differ, and null counts as "".
     */
    private static boolean sameToken(String first, String second) {
        return MessageDigest.isEqual((first == null ? "" : first).getBytes(StandardCharsets.UTF_8),
                (second == null ? "" : second).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 32 random bytes give a 64-character hex token.
     */
    private static String token() {
        byte[] value = new byte[32];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    /**
     * Recomputed on every call from ConfigManager rather than cached.
     */
    private static Path safeRoot() {
        return ConfigManager.root().toAbsolutePath().normalize();
    }

    /**
     * If root has a non-empty map under key, for example crate: {...}, that map is the body.
     * Otherwise root itself is the body.
     */
    private static Map<String, Object> unwrap(Map<String, Object> root, String key) {
        Map<String, Object> nested = YamlData.map(root, key);
        return nested.isEmpty() ? root : nested;
    }

    /**
     * Example: " Starter Crate " becomes stellar_crates:starter_crate, and myns:Foo becomes
     * myns:foo. Blank input gives "", which no crate or document key matches.
     */
    private static String normalizeId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        if (clean.isBlank()) return "";
        return clean.contains(":") ? clean : "stellar_crates:" + clean;
    }

    /**
     * Example: crate plus stellar_crates:starter gives crate:stellar_crates:starter. Lookups
     * always use the whole string.
     */
    private static String key(String type, String id) {
        return type + ":" + id;
    }

    /**
     * Cuts at the last dot only, so a.b.yml gives a.b.
     */
    private static String stem(Path path) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Example: stellar_crates:reward-draft_box becomes "Reward draft box". Without a colon,
     * indexOf gives -1, and the whole id is used.
     */
    private static String human(String id) {
        String clean = id.substring(Math.max(0, id.indexOf(':') + 1)).replace('_', ' ').replace('-', ' ').trim();
        return clean.isBlank() ? "Unnamed" : Character.toUpperCase(clean.charAt(0)) + clean.substring(1);
    }

    /**
     * Rejects values containing control characters (below 32 or 127) instead of stripping them,
     * and rejects values over max after trimming.
     */
    private static String cleanToken(String value, int max) {
        String clean = value == null ? "" : value.trim();
        if (clean.length() > max) throw new IllegalArgumentException("Editor value is too long.");
        if (clean.chars().anyMatch(character -> character < 32 || character == 127)) {
            throw new IllegalArgumentException("Editor value contains control characters.");
        }
        return clean;
    }

    /**
     * Replaces control characters other than newline and tab with spaces. Text over 800 characters
     * is cut to 797 plus "...".
     */
    private static String clean(String value) {
        String clean = value == null ? "" : value.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", " ").trim();
        return clean.length() <= 800 ? clean : clean.substring(0, 797) + "...";
    }

    /**
     * Example: seven errors give the first five joined by " | " followed by " | +2 more".
     */
    private static String summarize(List<String> errors) {
        if (errors == null || errors.isEmpty()) return "validation failed without details";
        String joined = String.join(" | ", errors.stream().limit(5).map(CrateContentEditorService::clean).toList());
        if (errors.size() > 5) joined += " | +" + (errors.size() - 5) + " more";
        return clean(joined);
    }

    /**
     * A leaf's current value or schema default. The value's Java type steers parseLike and
     * fieldType.
     */
    private record FieldValue(Object value, boolean editable) {}

    /**
     * key is type:id. path is the absolute normalized file path found by the scan, and linked is
     * recomputed by every rebuild.
     */
    private record Document(String key, String type, String id, String label, Path path, boolean linked) {
        private Document withLinked(boolean value) {
            return new Document(key, type, id, label, path, value);
        }
    }

    /**
     * Immutable. Each with method returns a changed copy, so callers must put the result back into
     * SESSIONS for it to take effect.
     */
    private record Session(String token, long expiresAt, long lastNonce, long lastActionAt, long revision,
                           String selectedCrate, String documentKey, Map<String, Document> documents) {
        private Session withRequest(long nonce, long at) {
            return new Session(token, expiresAt, nonce, at, revision, selectedCrate, documentKey, documents);
        }

        private Session withCrate(String crate) {
            return new Session(token, expiresAt, lastNonce, lastActionAt, revision, crate, documentKey, documents);
        }

        private Session withDocument(String key) {
            return new Session(token, expiresAt, lastNonce, lastActionAt, revision, selectedCrate, key, documents);
        }

        private Session withDocuments(Map<String, Document> values) {
            return new Session(token, expiresAt, lastNonce, lastActionAt, revision, selectedCrate, documentKey,
                    values);
        }

        private Session bumpRevision() {
            return new Session(token, expiresAt, lastNonce, lastActionAt, revision + 1L, selectedCrate,
                    documentKey, documents);
        }
    }
}
