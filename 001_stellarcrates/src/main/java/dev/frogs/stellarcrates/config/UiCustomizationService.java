/*
 * Keeps a revisioned set of UI overrides in memory and in a JSON file, and lets permitted players
 * edit them through short-lived token sessions. The overrides are text replacements, ARGB colors
 * per palette role, and integer visual options. start must run first, because it sets the paths
 * that persist and audit need; stop clears everything. openEditor fetches the catalog state
 * asynchronously, then beginEditor issues a random token. apply checks permission, token, expiry,
 * nonce order, rate and base revision, builds a new State through mutate, persists it atomically,
 * swaps it in, appends an audit row and rebroadcasts. send skips players whose config revision, UI
 * revision and language are unchanged since their last payload.
 */
package dev.frogs.stellarcrates.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.frogs.stellarcrates.StellarCrates;
import dev.frogs.stellarcrates.network.CrateStatePayload;
import dev.frogs.stellarcrates.network.OpeningSummary;
import dev.frogs.stellarcrates.network.UiCustomizationPayload;
import dev.frogs.stellarcrates.network.UiEditorActionPayload;
import dev.frogs.stellarcrates.network.UiEditorSessionPayload;
import dev.frogs.stellarcrates.permission.CratePermissions;
import dev.frogs.stellarcrates.service.CrateService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Persists in-game UI customizations, runs live editor sessions and sends the current overrides to players. */
public final class UiCustomizationService {
    /**
     * Joins a scope and a key into one map key. cleanToken and cleanText reject ISO control
     * characters, so no validated scope or key contains this character, and parts can split at its
     * first occurrence without ambiguity.
     */
    public static final String SEPARATOR = "\u001F";

    /**
     * load rejects any file whose schema field differs from this value.
     */
    private static final int SCHEMA = 1;
    /**
     * Entry caps for the three override maps. requireCapacity enforces them when adding,
     * validateState enforces them when loading, and payload enforces the text cap when adding
     * language fallbacks.
     */
    private static final int MAX_TEXT = 2048;
    private static final int MAX_COLORS = 512;
    private static final int MAX_OPTIONS = 256;
    /**
     * Fifteen minutes (900,000 ms). It is fixed when beginEditor creates the session; accepted
     * actions copy expiresAt unchanged, so activity never extends it.
     */
    private static final long SESSION_MILLIS = 15 * 60 * 1000L;
    /**
     * The minimum gap between two accepted actions in one session. It is measured from
     * lastActionAt, which is updated even when the action later fails validation.
     */
    private static final long ACTION_INTERVAL_MILLIS = 100L;
    /**
     * The pretty-printed form is used for the config file. AUDIT_GSON has no pretty printing, so
     * each audit row serializes to a single line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Gson AUDIT_GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<String> CATALOG_COLORS = Set.of("top", "bottom", "ink", "primary", "secondary", "highlight", "muted");
    private static final Set<String> CRATE_COLORS = Set.of("background_top", "background_bottom", "panel", "panel_alt", "primary", "secondary", "highlight", "text", "muted", "success", "danger");
    /**
     * Every option accepts a whole percentage from 25 to 300 inclusive.
     */
    private static final Map<String, Range> OPTIONS = Map.of(
            "animation_speed_percent", new Range(25, 300),
            "transition_speed_percent", new Range(25, 300),
            "opening_speed_percent", new Range(25, 300));

    /**
     * One session per player UUID. A new beginEditor replaces any earlier entry, which invalidates
     * the old token.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Last marker sent to each player, used by send to avoid resending. Weak keys let entries
     * disappear once player objects are unreachable. Every access happens inside a synchronized
     * method, because WeakHashMap is not thread-safe.
     */
    private static final Map<ServerPlayer, String> SENT_REVISIONS = new WeakHashMap<>();
    /**
     * An immutable snapshot that is always replaced whole. Readers such as payload copy the
     * reference once, so they see a consistent revision and maps.
     */
    private static volatile State state = State.empty();
    /**
     * These fields are null until start and after stop; persist, audit and broadcast check them.
     */
    private static MinecraftServer server;
    private static Path file;
    private static Path auditFile;

    private UiCustomizationService() {
    }

    /**
     * Resolves both files under the normalized config root and refuses to continue if either
     * resolves outside it. If the config file exists, start loads and validates it; otherwise it
     * writes a revision-0 file. Clearing sessions and sent markers means every player receives a
     * fresh payload and every old editor token stops working.
     */
    public static synchronized void start(MinecraftServer minecraftServer) throws IOException {
        server = minecraftServer;
        Path root = ConfigManager.root().toAbsolutePath().normalize();
        Files.createDirectories(root);
        file = root.resolve("ui-customization.json").normalize();
        auditFile = root.resolve("ui-customization-audit.jsonl").normalize();
        if (!file.startsWith(root) || !auditFile.startsWith(root))
            throw new IOException("Unsafe UI customization path");
        state = Files.exists(file) ? load(file) : State.empty();
        if (!Files.exists(file)) persist(state, "system", "initial-create");
        SESSIONS.clear();
        SENT_REVISIONS.clear();
        StellarCrates.LOGGER.info("Loaded {} UI text overrides, {} colors, and {} options at revision {}",
                state.text().size(), state.colors().size(), state.options().size(), state.revision());
    }

    /**
     * Afterwards, persist throws a not-started IOException, while audit and broadcast become
     * no-ops.
     */
    public static synchronized void stop() {
        SESSIONS.clear();
        SENT_REVISIONS.clear();
        server = null;
        file = null;
        auditFile = null;
        state = State.empty();
    }

    /**
     * The marker combines the config revision, the UI revision and the client language, for
     * example "7|3|en_us". A change in any part triggers a resend, because payload also embeds
     * language fallbacks. The marker is recorded only after the packet has been handed to the
     * distributor.
     */
    public static synchronized void send(ServerPlayer player) {
        if (player == null || player.hasDisconnected()) return;
        String marker = ConfigManager.snapshot().revision() + "|" + state.revision() + "|" + player.clientInformation().language();
        if (marker.equals(SENT_REVISIONS.get(player))) return;
        PacketDistributor.sendToPlayer(player, payload(player));
        SENT_REVISIONS.put(player, marker);
    }

    /**
     * Permission and client compatibility are checked before the asynchronous catalog request, so
     * a refused player gets an immediate message and no session is created.
     */
    public static void openEditor(ServerPlayer player) {
        if (player == null) return;
        if (!CratePermissions.has(player, CratePermissions.ADMIN_UI)) {
            player.sendSystemMessage(Component.literal("You do not have permission to edit StellarCrates UI settings."));
            return;
        }
        if (!CrateService.clients().hasCompatible(player.getUUID())) {
            player.sendSystemMessage(Component.literal("The matching StellarCrates client mod is required for the live UI editor."));
            return;
        }
        // The callback runs on the server thread through execute, because beginEditor touches
        // player state and sends packets. On failure the player is told on the server thread, and
        // returning null ends the chain.
        CrateService.state(player, "catalog", "", OpeningSummary.EMPTY, "UI EDIT MODE: click any visible element")
                .thenAccept(catalog -> player.getServer().execute(() -> beginEditor(player, catalog)))
                .exceptionally(exception -> {
                    player.getServer().execute(() -> player.sendSystemMessage(Component.literal(
                            "The live UI could not be loaded for editing; no editor session was created.")));
                    return null;
                });
    }

    /**
     * Checks again because permission, connection or client mod may have changed while the catalog
     * was loading. The order matters: the session is registered before the token is sent, and the
     * catalog and overrides arrive before the session payload that enables editing. lastNonce
     * starts at 0, so the first request needs nonce 1 or higher.
     */
    private static void beginEditor(ServerPlayer player, CrateStatePayload catalog) {
        if (player == null || player.hasDisconnected() || !CratePermissions.has(player, CratePermissions.ADMIN_UI)
                || !CrateService.clients().hasCompatible(player.getUUID())) return;
        long expiry = System.currentTimeMillis() + SESSION_MILLIS;
        String token = token();
        SESSIONS.put(player.getUUID(), new Session(token, expiry, 0L, 0L));
        PacketDistributor.sendToPlayer(player, catalog);
        send(player);
        PacketDistributor.sendToPlayer(player, new UiEditorSessionPayload(token, expiry, true,
                "Live edit mode enabled. Left-click an element; right-click keeps normal navigation."));
    }

    /**
     * Synchronized, so validation, the revision check, the file write and the state swap for one
     * request cannot interleave with another admin's request.
     */
    public static synchronized void apply(ServerPlayer player, UiEditorActionPayload request) {
        if (player == null || request == null) return;
        if (!CratePermissions.has(player, CratePermissions.ADMIN_UI)) {
            deny(player, "Permission denied. No change was saved.", true);
            return;
        }
        Session session = SESSIONS.get(player.getUUID());
        long now = System.currentTimeMillis();
        // A missing, expired or mismatched token removes the session. deny then finds no session,
        // so the client receives an empty token and expiry 0.
        if (session == null || session.expiresAt() < now || !sameToken(session.token(), request.token())) {
            SESSIONS.remove(player.getUUID());
            deny(player, "Editor session expired or is invalid. Reopen it with /crates admin ui.", true);
            return;
        }
        // Nonces must strictly increase. With lastNonce 5, a request with nonce 5 is rejected and
        // nonce 6 passes. A rejected request leaves the session untouched.
        if (request.nonce() <= session.lastNonce()) {
            deny(player, "Rejected replayed or out-of-order editor request.", false);
            return;
        }
        // With lastActionAt 1000 and now 1050, the gap of 50 ms is under 100 ms, so the request is
        // refused while the session stays valid.
        if (now - session.lastActionAt() < ACTION_INTERVAL_MILLIS) {
            deny(player, "Please wait a moment before saving another field.", false);
            return;
        }
        // The nonce and time are recorded before the revision check and mutate. A stale or invalid
        // request therefore still uses up its nonce and restarts the interval.
        session = new Session(session.token(), session.expiresAt(), request.nonce(), now);
        SESSIONS.put(player.getUUID(), session);

        // Optimistic concurrency: the client must have edited the current revision. Otherwise send
        // pushes the latest overrides if this player's marker is out of date, and the client is
        // asked to retry.
        if (request.baseRevision() != state.revision()) {
            send(player);
            status(player, session, false, "Another admin changed the UI first. Refreshed to the latest server revision; review and retry.");
            return;
        }

        try {
            Change change = mutate(state, request);
            // A no-op edit reports success without bumping the revision, writing the file or
            // broadcasting.
            if (!change.changed()) {
                status(player, session, true, change.message());
                return;
            }
            State next = change.state().withRevision(state.revision() + 1L);
            String actor = player.getGameProfile().getName() + "/" + player.getUUID();
            // The file is written before state is swapped. If persist throws, memory keeps the
            // previous revision and nothing is broadcast or audited.
            persist(next, actor, request.operation());
            State previous = state;
            state = next;
            audit(player, request, previous.revision(), next.revision());
            broadcast();
            status(player, session, true, change.message() + " Saved permanently at revision " + next.revision() + ".");
        } catch (IllegalArgumentException exception) {
            // mutate's validation messages go back to the editor with line breaks removed and
            // length capped by clean.
            status(player, session, false, clean(exception.getMessage()));
        } catch (IOException exception) {
            StellarCrates.LOGGER.error("Unable to persist UI customization", exception);
            status(player, session, false, "The server could not save the change; nothing was applied.");
        }
    }

    public static void close(ServerPlayer player) {
        if (player != null) SESSIONS.remove(player.getUUID());
    }

    /**
     * Works on mutable copies of the current maps, so the published State is never touched. Any
     * invalid field raises IllegalArgumentException. The scope is validated for every operation,
     * even reset_all, which does not use it.
     */
    private static Change mutate(State current, UiEditorActionPayload request) {
        String operation = cleanToken(request.operation(), 32).toLowerCase(Locale.ROOT);
        String scope = validateScope(request.scope());
        Map<String, String> text = new LinkedHashMap<>(current.text());
        Map<String, Integer> colors = new LinkedHashMap<>(current.colors());
        Map<String, Integer> options = new LinkedHashMap<>(current.options());
        boolean changed;
        String message;
        switch (operation) {
            case "set_text" -> {
                String key = cleanTextKey(request.key());
                String value = cleanTextValue(request.value());
                // requireCapacity runs before put, so an existing key can still be replaced at the
                // cap. The override key is the original text, up to 240 characters; the
                // replacement may be blank, up to 400.
                requireCapacity(text, combined(scope, key), MAX_TEXT, "text overrides");
                // put returns the previous value, so writing the same text again counts as
                // unchanged.
                changed = !value.equals(text.put(combined(scope, key), value));
                message = "Text override updated.";
            }
            case "reset_text" -> {
                String key = cleanTextKey(request.key());
                changed = text.remove(combined(scope, key)) != null;
                message = changed ? "Text override restored to its built-in value." : "That text already uses its built-in value.";
            }
            case "set_color" -> {
                String key = validateColorKey(scope, request.key());
                int value = parseColor(request.value());
                requireCapacity(colors, combined(scope, key), MAX_COLORS, "color overrides");
                // The boxed comparison treats a missing previous value (null) as a change.
                changed = !Integer.valueOf(value).equals(colors.put(combined(scope, key), value));
                message = "Color role updated.";
            }
            case "reset_color" -> {
                String key = validateColorKey(scope, request.key());
                changed = colors.remove(combined(scope, key)) != null;
                message = changed ? "Color role restored to its built-in value." : "That color already uses its built-in value.";
            }
            case "set_option" -> {
                String key = validateOptionKey(request.key());
                int value = parseOption(key, request.value());
                requireCapacity(options, combined(scope, key), MAX_OPTIONS, "UI options");
                changed = !Integer.valueOf(value).equals(options.put(combined(scope, key), value));
                message = "Visual option updated.";
            }
            case "reset_option" -> {
                String key = validateOptionKey(request.key());
                changed = options.remove(combined(scope, key)) != null;
                message = changed ? "Visual option restored to its built-in value." : "That option already uses its built-in value.";
            }
            case "reset_scope" -> {
                requireConfirmation(request.value());
                // The trailing separator keeps scope "crate/x" from matching keys that belong to
                // "crate/xy".
                String prefix = scope + SEPARATOR;
                changed = text.keySet().removeIf(key -> key.startsWith(prefix));
                changed |= colors.keySet().removeIf(key -> key.startsWith(prefix));
                changed |= options.keySet().removeIf(key -> key.startsWith(prefix));
                message = changed ? "All overrides in " + scope + " were reset." : "That scope had no overrides.";
            }
            case "reset_all" -> {
                requireConfirmation(request.value());
                changed = !text.isEmpty() || !colors.isEmpty() || !options.isEmpty();
                text.clear();
                colors.clear();
                options.clear();
                message = changed ? "Every UI override was reset." : "There were no UI overrides to reset.";
            }
            default -> throw new IllegalArgumentException("Unknown UI editor operation.");
        }
        // Returning the same State tells apply to skip persisting. A changed State keeps the old
        // revision, and apply increments it.
        if (!changed) return new Change(current, false, message);
        return new Change(new State(current.revision(), text, colors, options), true, message);
    }

    /**
     * An empty file parses to null and is rejected like a wrong schema. A negative revision is
     * clamped to 0, and null maps become empty. Gson parse errors are rethrown as IOException, so
     * start fails with a single exception type.
     */
    private static State load(Path source) throws IOException {
        try {
            Persisted persisted = GSON.fromJson(Files.readString(source, StandardCharsets.UTF_8), Persisted.class);
            if (persisted == null || persisted.schema != SCHEMA) throw new IOException("Unsupported UI customization schema");
            State candidate = new State(Math.max(0L, persisted.revision), safeStrings(persisted.text), safeInts(persisted.colors), safeInts(persisted.options));
            validateState(candidate);
            return candidate;
        } catch (JsonParseException exception) {
            throw new IOException("Invalid ui-customization.json: " + exception.getMessage(), exception);
        }
    }

    /**
     * Runs each stored entry through the same validators used for live edits, so a hand-edited
     * file cannot load entries the editor would refuse. Color values are not range-checked,
     * because any int is a valid ARGB value.
     */
    private static void validateState(State candidate) throws IOException {
        if (candidate.text().size() > MAX_TEXT || candidate.colors().size() > MAX_COLORS || candidate.options().size() > MAX_OPTIONS)
            throw new IOException("UI customization file exceeds safe entry limits");
        try {
            for (Map.Entry<String, String> entry : candidate.text().entrySet()) {
                Parts parts = parts(entry.getKey());
                validateScope(parts.scope());
                cleanTextKey(parts.key());
                cleanTextValue(entry.getValue());
            }
            for (Map.Entry<String, Integer> entry : candidate.colors().entrySet()) {
                Parts parts = parts(entry.getKey());
                String scope = validateScope(parts.scope());
                validateColorKey(scope, parts.key());
            }
            for (Map.Entry<String, Integer> entry : candidate.options().entrySet()) {
                Parts parts = parts(entry.getKey());
                validateScope(parts.scope());
                // validateOptionKey guarantees the key exists in OPTIONS, so range is never null
                // here.
                Range range = OPTIONS.get(validateOptionKey(parts.key()));
                if (entry.getValue() == null || !range.contains(entry.getValue()))
                    throw new IllegalArgumentException("Option is out of range");
            }
        } catch (IllegalArgumentException exception) {
            throw new IOException("Unsafe UI customization entry: " + exception.getMessage(), exception);
        }
    }

    /**
     * Metadata fields (updatedAt, updatedBy, reason) are written for readers of the file; load
     * does not read them back into State.
     */
    private static void persist(State value, String actor, String reason) throws IOException {
        if (file == null) throw new IOException("UI customization service is not started");
        Persisted output = new Persisted();
        output.schema = SCHEMA;
        output.revision = value.revision();
        output.updatedAt = Instant.now().toString();
        output.updatedBy = actor;
        output.reason = reason;
        output.text = value.text();
        output.colors = value.colors();
        output.options = value.options();
        byte[] content = (GSON.toJson(output) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
        // The 1,000,000-byte limit is checked before anything touches disk.
        if (content.length > 1_000_000) throw new IOException("UI customization file exceeds 1 MB safety limit");
        // A unique sibling temp file (CREATE_NEW) is written and then moved over the target.
        // Readers therefore see either the old file or the complete new one, with a plain replace
        // when the filesystem cannot move atomically.
        Path temporary = file.resolveSibling(file.getFileName() + "." + UUID.randomUUID() + ".tmp");
        Files.write(temporary, content, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp path no longer exists, so this only removes
            // leftovers from a failed move.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Appends one compact JSON object per line. The edited value itself is not recorded. Operation
     * and scope already passed the same cleanToken limits in mutate, so these calls do not throw
     * here. A write failure is only logged, because the change is already saved.
     */
    private static void audit(ServerPlayer player, UiEditorActionPayload request, long before, long after) {
        if (auditFile == null) return;
        try {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("time", Instant.now().toString());
            row.put("player", player.getGameProfile().getName());
            row.put("uuid", player.getUUID().toString());
            row.put("operation", cleanToken(request.operation(), 32));
            row.put("scope", cleanToken(request.scope(), 64));
            row.put("key", clean(request.key()));
            row.put("fromRevision", before);
            row.put("toRevision", after);
            Files.writeString(auditFile, AUDIT_GSON.toJson(row) + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
        } catch (IOException exception) {
            StellarCrates.LOGGER.warn("Unable to append UI customization audit log", exception);
        }
    }

    /**
     * send's marker check skips players who already have this revision, so only outdated
     * compatible clients receive packets.
     */
    private static void broadcast() {
        MinecraftServer active = server;
        if (active == null) return;
        for (ServerPlayer player : active.getPlayerList().getPlayers())
            if (CrateService.clients().hasCompatible(player.getUUID())) send(player);
    }

    /**
     * Server language fallbacks are added under their own scope with putIfAbsent, so stored
     * overrides with the same key win. New fallback keys are added only while the map is below
     * MAX_TEXT. A null viewer falls back to en_us.
     */
    private static UiCustomizationPayload payload(ServerPlayer viewer) {
        State snapshot = state;
        Map<String, String> text = new LinkedHashMap<>(snapshot.text());
        String language = viewer == null ? "en_us" : viewer.clientInformation().language();
        ServerLanguageFallbacks.forCatalog(ConfigManager.snapshot(), language).forEach((key, value) -> {
            String composite = ServerLanguageFallbacks.SCOPE + SEPARATOR + key;
            if (text.size() < MAX_TEXT || text.containsKey(composite)) text.putIfAbsent(composite, value);
        });
        return new UiCustomizationPayload(snapshot.revision(), text, snapshot.colors(), snapshot.options());
    }

    /**
     * Echoes the session's current token and expiry, so the client keeps its session after both
     * accepted and rejected edits.
     */
    private static void status(ServerPlayer player, Session session, boolean accepted, String message) {
        if (!player.hasDisconnected())
            PacketDistributor.sendToPlayer(player, new UiEditorSessionPayload(session.token(), session.expiresAt(), accepted, clean(message)));
    }

    /**
     * With closeToken the session is removed and its token is echoed one last time. With no
     * session, the client receives an empty token and expiry 0.
     */
    private static void deny(ServerPlayer player, String message, boolean closeToken) {
        Session session = closeToken ? SESSIONS.remove(player.getUUID()) : SESSIONS.get(player.getUUID());
        String token = session == null ? "" : session.token();
        long expiry = session == null ? 0L : session.expiresAt();
        PacketDistributor.sendToPlayer(player, new UiEditorSessionPayload(token, expiry, false, message));
    }

    /**
     * Input is lower-cased and backslashes become slashes, so "Crate\Foo" becomes "crate/foo". The
     * result must be "global" or exactly one slash with a non-empty kind and theme. "/x", "crate/"
     * and "a/b/c" are rejected, as is any theme absent from the matching ConfigManager set.
     */
    private static String validateScope(String raw) {
        String scope = cleanToken(raw, 64).toLowerCase(Locale.ROOT).replace('\\', '/');
        if (scope.equals("global")) return scope;
        int divider = scope.indexOf('/');
        if (divider < 1 || divider == scope.length() - 1 || scope.indexOf('/', divider + 1) >= 0)
            throw new IllegalArgumentException("Invalid UI scope");
        String kind = scope.substring(0, divider);
        String theme = scope.substring(divider + 1);
        if (kind.equals("catalog") && ConfigManager.MAIN_MENU_THEMES.contains(theme)) return scope;
        if (kind.equals("crate") && ConfigManager.THEMES.contains(theme)) return scope;
        throw new IllegalArgumentException("Unknown UI theme scope");
    }

    /**
     * Hyphens become underscores, so "Panel-Alt" becomes "panel_alt". The global scope accepts
     * roles from both palettes.
     */
    private static String validateColorKey(String scope, String raw) {
        String key = cleanToken(raw, 32).toLowerCase(Locale.ROOT).replace('-', '_');
        Set<String> allowed = scope.startsWith("catalog/") ? CATALOG_COLORS : scope.startsWith("crate/") ? CRATE_COLORS : unionColors();
        if (!allowed.contains(key)) throw new IllegalArgumentException("Unknown palette role " + key);
        return key;
    }

    /**
     * Builds a new immutable set on each call.
     */
    private static Set<String> unionColors() {
        LinkedHashSet<String> result = new LinkedHashSet<>(CATALOG_COLORS);
        result.addAll(CRATE_COLORS);
        return Set.copyOf(result);
    }

    private static String validateOptionKey(String raw) {
        String key = cleanToken(raw, 48).toLowerCase(Locale.ROOT).replace('-', '_');
        if (!OPTIONS.containsKey(key)) throw new IllegalArgumentException("Unknown visual option " + key);
        return key;
    }

    /**
     * The input is capped at 8 characters. "150" passes, and "20" fails with the range message.
     * "1.5" raises NumberFormatException, which is reported as not a whole number. The range
     * exception is not caught here, because NumberFormatException is its subclass and not the
     * reverse.
     */
    private static int parseOption(String key, String raw) {
        try {
            int value = Integer.parseInt(cleanToken(raw, 8));
            Range range = OPTIONS.get(key);
            if (!range.contains(value)) throw new IllegalArgumentException(key + " must be between " + range.min() + " and " + range.max());
            return value;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Visual option must be a whole number");
        }
    }

    /**
     * A six-digit value gets an opaque FF alpha prefix, so "#12AB34" becomes "FF12AB34". Long
     * parsing is needed because values above 7FFFFFFF overflow Integer.parseInt; the int cast
     * keeps the same 32 bits, which makes opaque colors negative.
     */
    private static int parseColor(String raw) {
        String value = cleanToken(raw, 10).trim();
        if (value.startsWith("#")) value = value.substring(1);
        if (value.length() == 6) value = "FF" + value;
        if (!value.matches("[0-9a-fA-F]{8}")) throw new IllegalArgumentException("Color must be #RRGGBB or #AARRGGBB");
        return (int) Long.parseLong(value, 16);
    }

    private static String cleanTextKey(String raw) {
        String value = cleanText(raw, 240, false);
        if (value.isBlank()) throw new IllegalArgumentException("Original text cannot be blank");
        return value;
    }

    private static String cleanTextValue(String raw) {
        return cleanText(raw, 400, true);
    }

    /**
     * Null becomes empty, and limits apply after trimming. Rejecting ISO control characters also
     * rules out newlines and SEPARATOR.
     */
    private static String cleanText(String raw, int maximum, boolean allowBlank) {
        String value = raw == null ? "" : raw.trim();
        if (value.length() > maximum) throw new IllegalArgumentException("Text exceeds " + maximum + " characters");
        if (value.chars().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("Text cannot contain control characters");
        if (!allowBlank && value.isBlank()) throw new IllegalArgumentException("Text cannot be blank");
        return value;
    }

    /**
     * Unlike cleanText, null or blank input is always rejected.
     */
    private static String cleanToken(String raw, int maximum) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank() || value.length() > maximum || value.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Invalid UI editor field");
        return value;
    }

    private static String combined(String scope, String key) {
        return scope + SEPARATOR + key;
    }

    /**
     * Splits at the first separator. divider < 1 covers a null key (-1) and an empty scope, and
     * the second test rejects an empty key.
     */
    private static Parts parts(String combined) {
        int divider = combined == null ? -1 : combined.indexOf(SEPARATOR);
        if (divider < 1 || divider == combined.length() - SEPARATOR.length())
            throw new IllegalArgumentException("Malformed customization key");
        return new Parts(combined.substring(0, divider), combined.substring(divider + SEPARATOR.length()));
    }

    /**
     * New keys are refused once the map holds maximum entries; updates to existing keys still
     * pass.
     */
    private static void requireCapacity(Map<?, ?> values, Object key, int maximum, String label) {
        if (!values.containsKey(key) && values.size() >= maximum)
            throw new IllegalArgumentException("Maximum " + label + " reached");
    }

    /**
     * Destructive resets require the exact, case-sensitive value CONFIRM.
     */
    private static void requireConfirmation(String value) {
        if (!"CONFIRM".equals(value)) throw new IllegalArgumentException("Destructive reset was not confirmed");
    }

    /**
     * 24 random bytes, giving a 48-character lowercase hex token.
     */
    private static String token() {
        byte[] value = new byte[24];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    /**
     * MessageDigest.isEqual does not stop at the first differing byte. A null submission is
     * compared as empty and cannot match a 48-character token.
     */
    private static boolean sameToken(String expected, String actual) {
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), (actual == null ? "" : actual).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces CR and LF with spaces and cuts to 300 characters, keeping player messages and audit
     * keys on one line.
     */
    private static String clean(String raw) {
        if (raw == null) return "";
        String value = raw.replace('\n', ' ').replace('\r', ' ').trim();
        return value.length() > 300 ? value.substring(0, 300) : value;
    }

    private static Map<String, String> safeStrings(Map<String, String> source) {
        return source == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(source));
    }

    private static Map<String, Integer> safeInts(Map<String, Integer> source) {
        return source == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(source));
    }

    private record Parts(String scope, String key) {
    }

    /**
     * Both bounds are inclusive, so 25 and 300 are accepted.
     */
    private record Range(int min, int max) {
        boolean contains(int value) {
            return value >= min && value <= max;
        }
    }

    /**
     * Immutable; apply stores a new instance with the updated nonce and time for each action it
     * accepts.
     */
    private record Session(String token, long expiresAt, long lastNonce, long lastActionAt) {
    }

    private record Change(State state, boolean changed, String message) {
    }

    /**
     * The compact constructor copies every map into an immutable one, so the LinkedHashMaps that
     * mutate builds cannot change a published State.
     */
    private record State(long revision, Map<String, String> text, Map<String, Integer> colors, Map<String, Integer> options) {
        State {
            text = safeStrings(text);
            colors = UiCustomizationService.safeInts(colors);
            options = UiCustomizationService.safeInts(options);
        }

        /**
         * Revision 0 with no overrides is used before start, after stop, and when no file exists
         * yet.
         */
        static State empty() {
            return new State(0L, Map.of(), Map.of(), Map.of());
        }

        State withRevision(long revision) {
            return new State(revision, text, colors, options);
        }
    }

    /** Gson-owned storage form of ui-customization.json. */
    private static final class Persisted {
        /**
         * Gson builds this class through its no-argument constructor, so these initializers supply
         * defaults for fields the JSON omits. An explicit JSON null still yields a null map, which
         * safeStrings and safeInts turn into an empty one.
         */
        int schema = SCHEMA;
        long revision;
        String updatedAt = "";
        String updatedBy = "";
        String reason = "";
        Map<String, String> text = Map.of();
        Map<String, Integer> colors = Map.of();
        Map<String, Integer> options = Map.of();
    }
}
