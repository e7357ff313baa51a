/*
 * Runs the server side of the admin Cache Studio: one Session per player holds a private copy of a
 * cache definition, and numbered actions from the client edit that copy until it is published.
 * open checks permissions and the client channel, then creates the session and sends the first
 * state. handle authenticates each action against the session token, nonce and expiry, applies it,
 * and rolls the draft back if a change fails. send then rebuilds the full studio state as JSON
 * (draft, catalog, choices, visible fields, odds) and pushes it to the client after every action.
 */
package dev.frogs.stellarcrates.cache;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;

import dev.frogs.stellarcrates.config.CacheConfigs;
import dev.frogs.stellarcrates.config.ConfigManager;
import dev.frogs.stellarcrates.config.CrateContentEditorService;
import dev.frogs.stellarcrates.config.RuntimeDefinitionValidator;
import dev.frogs.stellarcrates.integration.ItemStackSupport;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.network.CacheActionPayload;
import dev.frogs.stellarcrates.network.CacheStatePayload;
import dev.frogs.stellarcrates.permission.CratePermissions;
import dev.frogs.stellarcrates.reward.PokemonGenerationPlan;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CacheStudio {
    /**
     * Keyed by player UUID, so opening the studio again replaces that player's session and any
     * older token stops working.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Actions that edit the draft in place; handle copies the draft before running one of these
     * and restores the copy if it throws.
     */
    private static final Set<String> DRAFT_ACTIONS = Set.of("set", "add_stage", "remove_stage", "move_stage", "stage_pokemon", "model_stages", "landmark_here", "remove_landmark", "held_item", "add_pokemon", "remove_pokemon", "add_loot", "remove_loot");
    private static final class Session {
        /**
         * The token is random per session and must match every action; expires slides forward 30
         * minutes (1,800,000 ms) on each accepted action; nonce is the highest accepted action
         * number and last is the time of the last accepted action.
         */
        final String token = UUID.randomUUID().toString(); long expires = System.currentTimeMillis() + 1_800_000L, nonce, last;
        /**
         * revision is passed to CacheConfigs.save with the draft, and systemRevision, refreshed in
         * send from the settings hash, is passed to updateSetting.
         */
        String id = "", revision = "", systemRevision = ""; String notice = "Choose a cache, or make a new one.";
        /**
         * creating marks a draft not yet published; the four ints are the focused Pokemon, loot,
         * stage and stage-Pokemon indices, which send clamps before use.
         */
        CacheDefinition draft; boolean creating; int pokemon, loot, stage, stagePokemon;
    }
    private CacheStudio() {}
    public static void clear() { SESSIONS.clear(); }
    public static void close(ServerPlayer player) { SESSIONS.remove(player.getUUID()); }
    /**
     * Drops every session whose expiry has passed; handle also rejects expired sessions on its
     * own.
     */
    public static void sweep(long now) { SESSIONS.values().removeIf(s -> now > s.expires); }
    /**
     * All three admin permissions are required, and handle checks them again on every action, not
     * only at open.
     */
    public static boolean authorized(ServerPlayer player) { return CratePermissions.has(player, CratePermissions.ADMIN_CACHES) && CratePermissions.has(player, CratePermissions.ADMIN_CONTENT) && CratePermissions.has(player, CratePermissions.ADMIN_UI); }
    public static void open(ServerPlayer player, String requested) {
        if (!authorized(player)) { player.sendSystemMessage(CacheMessages.warning("DIRECTOR LOCKED", "Cache Studio requires admin.caches, admin.content and admin.ui.")); return; }
        if (!player.connection.hasChannel(CacheStatePayload.TYPE)) { player.sendSystemMessage(CacheMessages.warning("CLIENT UPDATE REQUIRED", "Update StellarEngine to use the Cache Director.")); return; }
        if (CacheConfigs.all().isEmpty()) { player.sendSystemMessage(CacheMessages.warning("CATALOG NOT READY", "Check the server cache configuration errors, then &b/caches reload&7.")); return; }
        Session session = new Session(); SESSIONS.put(player.getUUID(), session);
        // Uses the requested id when it exists, else the alphabetically first id; the empty
        // catalog was rejected above, so this normally finds one.
        String id = CacheConfigs.all().containsKey(requested) ? requested : CacheConfigs.all().keySet().stream().sorted().findFirst().orElse("");
        if (!id.isBlank()) select(session, id);
        send(player, session);
    }
    /**
     * Works on a copy, so edits never touch the live definition until save; resets Pokemon and
     * loot focus but leaves stage focus for send to clamp.
     */
    private static void select(Session session, String id) { CacheDefinition definition = CacheConfigs.all().get(id); CacheDefinition.require(definition != null, "Cache not found"); session.id = id; session.draft = CacheConfigs.copy(definition); session.revision = CacheConfigs.revision(id); session.creating = false; session.pokemon = 0; session.loot = 0; }
    public static void handle(ServerPlayer player, CacheActionPayload action) {
        // Adventure actions get first claim and need no studio session.
        if (CacheAdventure.handle(player, action)) return;
        // Claiming also skips the session checks; a bad UUID or an expired run becomes a warning
        // message instead of a studio notice.
        if (action.action().equals("claim")) { try { CacheRun run = CacheManager.run(UUID.fromString(action.target())); CacheDefinition.require(run != null, "Cache expired"); CacheManager.claim(player, run); } catch (RuntimeException error) { player.sendSystemMessage(CacheMessages.warning("NOT AVAILABLE", error.getMessage())); } return; }
        Session session = SESSIONS.get(player.getUUID()); long now = System.currentTimeMillis();
        // Invalid, stale, replayed or expired actions are dropped silently with no reply.
        if (session == null || !authorized(player) || !session.token.equals(action.token()) || now > session.expires || action.nonce() <= session.nonce) return;
        // Throttle rapid actions; the nonce is still consumed.
        if (now - session.last < 75L) { session.nonce = action.nonce(); PacketDistributor.sendToPlayer(player, new CacheStatePayload("notice", "{\"notice\":\"Please wait a moment and try that change again.\"}")); return; }
        // Only accepted actions advance the nonce, reset the throttle clock and extend the session
        // by 30 minutes.
        session.nonce = action.nonce(); session.last = now; session.expires = now + 1_800_000L;
        // Because the copy becomes the working draft, previousDraft stays untouched and can be
        // restored in the catch; actions outside DRAFT_ACTIONS get no such rollback.
        CacheDefinition previousDraft = session.draft; boolean mutation = DRAFT_ACTIONS.contains(action.action()); if (mutation && previousDraft != null) session.draft = CacheConfigs.copy(previousDraft);
        try { switch (action.action()) {
            case "close" -> { SESSIONS.remove(player.getUUID()); return; }
            case "select" -> { select(session, action.target()); session.notice = "Editing a server-owned draft. Publish when ready."; }
            // The template is the catalog cache whose id equals the model name, or else the first
            // catalog entry; the id uses the time in base 36, so now = 36 gives "custom_10".
            case "create" -> { CacheDefinition.require(CacheConfigs.MODELS.contains(action.target()), "Choose a model"); session.draft = CacheConfigs.copy(CacheConfigs.all().getOrDefault(action.target(), CacheConfigs.all().values().iterator().next())); session.draft.id = "custom_" + Long.toString(now, 36); session.draft.title = "My Sky Cache"; session.draft.model = action.target(); session.id = session.draft.id; session.creating = true; session.revision = ""; session.notice = "New cache draft. Configure its ID, model, challenge and odds, then publish."; }
            case "duplicate" -> { CacheDefinition.require(session.draft != null, "Select a cache"); session.draft = CacheConfigs.copy(session.draft); session.draft.id = "copy_" + Long.toString(now, 36); session.id = session.draft.id; session.creating = true; session.revision = ""; session.notice = "Copied to a new unsaved draft."; }
            // Only paths offered by CacheSchema.fields for this draft and creation state can be
            // set; the value is applied to a JSON copy, size checked, then read back into a new
            // CacheDefinition.
            case "set" -> { CacheDefinition.require(session.draft != null, "Choose a draft"); CacheSchema.Field field = CacheSchema.fields(session.draft, session.creating).stream().filter(f -> f.path().equals(action.path())).findFirst().orElseThrow(() -> new IllegalArgumentException("Field is not editable")); JsonObject tree = CacheConfigs.JSON.toJsonTree(session.draft).getAsJsonObject(); CacheSchema.set(tree, field, action.value()); CacheDefinition.require(tree.toString().getBytes(StandardCharsets.UTF_8).length <= 262_144, "Cache draft exceeds the 256 KiB safety limit"); session.draft = CacheConfigs.JSON.fromJson(tree, CacheDefinition.class); session.notice = "Draft updated · " + field.label(); }
            // floorMod wraps indices around, so -1 with three Pokemon focuses index 2; choosing a
            // stage resets the stage-Pokemon focus.
            case "focus" -> { int index = Integer.parseInt(action.target()); if (action.path().equals("Pokemon")) session.pokemon = Math.floorMod(index, session.draft.challenge.pokemon.size()); else if (action.path().equals("Loot")) session.loot = Math.floorMod(index, session.draft.rewards.size()); else if (action.path().equals("Stages")) { session.stage = Math.floorMod(index, Math.max(1, session.draft.features.stages.size())); session.stagePokemon = 0; } else if (action.path().equals("StagePokemon")) session.stagePokemon = Math.floorMod(index, session.draft.features.stages.get(session.stage).challenge.pokemon.size()); }
            case "add_stage" -> { CacheDefinition.require(session.draft.features.stages.size() < 16, "Maximum 16 stages"); session.draft.features.stages.add(new CacheFeatures.Stage()); session.stage = session.draft.features.stages.size() - 1; }
            // After removing, focus moves to the previous stage, or stays at 0.
            case "remove_stage" -> { List<CacheFeatures.Stage> stages = session.draft.features.stages; CacheDefinition.require(session.stage < stages.size(), "Choose a stage"); stages.remove(session.stage); session.stage = Math.max(0, session.stage - 1); }
            // value is a signed step: stage 2 with "-1" gives next 1, and the two stages swap.
            case "move_stage" -> { int next = session.stage + Integer.parseInt(action.value()); List<CacheFeatures.Stage> stages = session.draft.features.stages; CacheDefinition.require(next >= 0 && next < stages.size(), "Stage already at the end"); Collections.swap(stages, session.stage, next); session.stage = next; }
            // Any value other than "add" removes; the removed index is clamped to the list end,
            // and at least one recipe is kept.
            case "stage_pokemon" -> { List<CacheDefinition.Combatant> list = session.draft.features.stages.get(session.stage).challenge.pokemon; if (action.value().equals("add")) { CacheDefinition.require(list.size() < 24, "Maximum 24 recipes"); list.add(new CacheDefinition.Combatant()); session.stagePokemon = list.size() - 1; } else { CacheDefinition.require(list.size() > 1, "Keep one recipe"); list.remove(Math.min(session.stagePokemon, list.size() - 1)); session.stagePokemon = Math.max(0, session.stagePokemon - 1); } }
            // Records the admin's current dimension and block position, numbered after the
            // existing count.
            case "landmark_here" -> { CacheDefinition.require(session.draft.features.environment.landmarks.size() < 32, "Maximum 32 landmarks"); CacheFeatures.Landmark l = new CacheFeatures.Landmark(); l.name = "Landmark " + (session.draft.features.environment.landmarks.size() + 1); l.world = player.level().dimension().location().toString(); l.x = player.getBlockX(); l.y = player.getBlockY(); l.z = player.getBlockZ(); session.draft.features.environment.landmarks.add(l); }
            case "remove_landmark" -> { List<CacheFeatures.Landmark> list = session.draft.features.environment.landmarks; CacheDefinition.require(!list.isEmpty(), "No landmarks"); list.remove(list.size() - 1); }
            case "model_stages" -> { CacheDefinition.require(action.value().equals("CONFIRM"), "Confirm replacing draft stages"); CacheAdventurePresets.apply(session.draft); session.stage = 0; session.notice = "Model encounter recipe added to this draft. Customize before publishing."; }
            // Writes a global setting straight to config, not to the draft; the last seen settings
            // hash goes along with it.
            case "set_system" -> { CacheConfigs.updateSetting(action.path(), Integer.parseInt(action.value()), session.systemRevision); session.notice = "GLOBAL SETTING SAVED · Safety limits updated permanently. Existing events are not cancelled."; }
            // Replaces the card with the held stack: rewardId is cleared so the odds list falls
            // back to the item name, and the stack is encoded with its count.
            case "held_item" -> { int index = Integer.parseInt(action.target()); CacheDefinition.require(index >= 0 && index < session.draft.rewards.size(), "Choose a loot card"); ItemStack stack = player.getMainHandItem(); CacheDefinition.require(!stack.isEmpty(), "Hold the item to copy in your main hand"); CacheDefinition.Loot loot = session.draft.rewards.get(index); loot.rewardId = ""; loot.type = "item"; loot.name = stack.getHoverName().getString(); loot.data = new LinkedHashMap<>(Map.of("stack-json", ItemStackSupport.encode(player.registryAccess(), stack.copy()), "count", stack.getCount())); session.notice = "Copied the held item, including its exact data components, into this loot card."; }
            case "add_pokemon" -> { CacheDefinition.require(session.draft.challenge.pokemon.size() < 24, "Maximum 24 Pokemon recipes"); session.draft.challenge.pokemon.add(new CacheDefinition.Combatant()); session.pokemon = session.draft.challenge.pokemon.size() - 1; }
            // Both the index bounds and the one-entry minimum are checked together under a single
            // message.
            case "remove_pokemon" -> { int index = Integer.parseInt(action.target()); CacheDefinition.require(session.draft.challenge.pokemon.size() > 1 && index >= 0 && index < session.draft.challenge.pokemon.size(), "Keep at least one Pokemon recipe"); session.draft.challenge.pokemon.remove(index); }
            case "add_loot" -> { CacheDefinition.require(session.draft.rewards.size() < 64, "Maximum 64 loot entries"); session.draft.rewards.add(new CacheDefinition.Loot()); session.loot = session.draft.rewards.size() - 1; }
            case "remove_loot" -> { int index = Integer.parseInt(action.target()); CacheDefinition.require(session.draft.rewards.size() > 1 && index >= 0 && index < session.draft.rewards.size(), "Keep at least one loot entry"); session.draft.rewards.remove(index); }
            case "validate" -> { validate(session); session.notice = "READY · Safe landing rules, challenge recipes, weights and rewards validated. Publishing does not alter active events."; }
            // Validates, saves, then reselects so the draft and revision reload from the stored
            // copy; id is read first, and the audit line is appended only after a successful save.
            case "save" -> { validate(session); String id = session.draft.id; CacheConfigs.save(session.draft, session.revision, session.creating); select(session, id); Files.writeString(ConfigManager.root().resolve("cache-studio-audit.jsonl"), "{\"at\":" + now + ",\"admin\":\"" + player.getUUID() + "\",\"cache\":\"" + id + "\",\"action\":\"publish\"}\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND); session.notice = "PUBLISHED · Saved permanently with a backup. Existing caches keep their sealed recipe."; }
            case "revert" -> { select(session, session.id); session.notice = "Restored the published recipe."; }
            case "master" -> { CacheConfigs.setEnabled(!CacheConfigs.enabled); session.notice = CacheConfigs.enabled ? "Scheduling enabled. Due caches now roll their configured chance." : "Scheduling paused. Active caches continue normally."; }
            // Landing search runs asynchronously; its result hops back to the server thread and is
            // sent only if this session is still the player's current one, while the waiting
            // notice is sent right away.
            case "test" -> { CacheDefinition.require(!session.creating, "Publish this cache before testing"); CacheManager.spawn(CacheConfigs.all().get(session.id), player).whenComplete((run, failure) -> player.getServer().execute(() -> { session.notice = failure != null ? "Test could not find a landing site: " + failure.getMessage() : "Live test at " + run.x + ", " + run.y + ", " + run.z + ". /crates cache tp " + run.id; if (SESSIONS.get(player.getUUID()) == session) send(player, session); })); session.notice = "Finding a safe live-test location asynchronously…"; }
            case "crate_editor" -> { SESSIONS.remove(player.getUUID()); CrateContentEditorService.openEditor(player, ""); return; }
            default -> throw new IllegalArgumentException("Unknown studio action"); }
            // Every draft action ends with the same 256 KiB (262,144 byte) limit, so a failure
            // here also rolls back through the catch.
            if (mutation) CacheDefinition.require(CacheConfigs.JSON.toJson(session.draft).getBytes(StandardCharsets.UTF_8).length <= 262_144, "Cache draft exceeds the 256 KiB safety limit"); }
        catch (Exception error) { if (mutation) session.draft = previousDraft; session.notice = "NOT SAVED · " + error.getMessage(); }
        send(player, session);
    }
    /**
     * Checks in order: cross-references, presence, definition rules against known models,
     * challenge rules, size, then each loot card turned into a reward definition and validated,
     * including Pokemon generation data.
     */
    private static void validate(Session s) throws Exception { CacheAdventurePresets.validateReferences(s.draft, CacheConfigs.all(), ConfigManager.snapshot(), CacheManager.server()); CacheDefinition.require(s.draft != null, "Select a cache"); s.draft.validate(CacheConfigs.MODELS); CacheChallenge.validate(s.draft); CacheDefinition.require(CacheConfigs.JSON.toJson(s.draft).getBytes(StandardCharsets.UTF_8).length <= 262_144, "Recipe is too large"); for (int i = 0; i < s.draft.rewards.size(); i++) { CrateModels.RewardDefinition reward = s.draft.rewards.get(i).definition(s.draft.id, i, ConfigManager.snapshot().rewards()); RuntimeDefinitionValidator.validateReward(CacheManager.server(), ConfigManager.snapshot(), reward); if (reward.type() == CrateModels.RewardType.POKEMON) { PokemonGenerationPlan.validate(reward.data().get("generation"), reward.id()); } } }
    private static void send(ServerPlayer player, Session s) {
        // Clamps focus after removals: loot focus 5 with three rewards becomes 2; an empty list
        // yields -1.
        if (s.draft != null) { s.pokemon = Math.min(s.pokemon, s.draft.challenge.pokemon.size() - 1); s.loot = Math.min(s.loot, s.draft.rewards.size() - 1); }
        // Stage focus is kept within 0 and the last stage, and 0 when there are none;
        // stage-Pokemon focus is clamped only when stages exist.
        JsonObject root = new JsonObject(); root.addProperty("token", s.token); root.addProperty("selected", s.id); root.addProperty("notice", s.notice); root.addProperty("pokemonIndex", s.pokemon); root.addProperty("lootIndex", s.loot); s.stage = Math.max(0, Math.min(s.stage, s.draft.features.stages.size()-1)); root.addProperty("stageIndex", s.stage); if (!s.draft.features.stages.isEmpty()) s.stagePokemon = Math.min(s.stagePokemon, s.draft.features.stages.get(s.stage).challenge.pokemon.size()-1); root.addProperty("stagePokemonIndex", s.stagePokemon); root.addProperty("enabled", CacheConfigs.enabled); root.addProperty("creating", s.creating); root.addProperty("revision", s.revision); root.add("draft", CacheConfigs.JSON.toJsonTree(s.draft));
        // The catalog is sorted by title for display, while open picks its default by id.
        JsonArray catalog = new JsonArray(); for (CacheDefinition d : CacheConfigs.all().values().stream().sorted(Comparator.comparing(item -> item.title)).toList()) { JsonObject row = new JsonObject(); row.addProperty("id", d.id); row.addProperty("title", d.title); row.addProperty("model", d.model); row.addProperty("enabled", d.enabled); catalog.add(row); } root.add("catalog", catalog);
        // Reward ids and species names are each capped at 2048 entries after sorting.
        JsonObject choices = new JsonObject(); choices.add("models", CacheConfigs.JSON.toJsonTree(CacheConfigs.MODELS)); choices.add("worlds", CacheConfigs.JSON.toJsonTree(player.getServer().levelKeys().stream().map(k -> k.location().toString()).sorted().toList())); choices.add("rewards", CacheConfigs.JSON.toJsonTree(ConfigManager.snapshot().rewards().keySet().stream().sorted().limit(2048).toList())); choices.add("species", CacheConfigs.JSON.toJsonTree(PixelmonSpecies.getAll().stream().map(p -> p.getName()).sorted().limit(2048).toList())); root.add("choices", choices);
        // The hash is refreshed on every send so the next set_system carries the settings version
        // this admin last saw.
        JsonArray fields = new JsonArray(); try { s.systemRevision = CacheConfigs.settingsHash(); } catch (Exception error) { s.systemRevision = "unavailable"; }
        // The three global limits are added as integer rows with fixed labels, ahead of the
        // draft's own fields.
        for (Map.Entry<String,Integer> entry : Map.of("maxActive", CacheConfigs.maxActive, "spawnCooldownSeconds", CacheConfigs.spawnCooldownSeconds, "maxGuardians", CacheConfigs.maxGuardians).entrySet()) { String label = entry.getKey().equals("maxActive") ? "GLOBAL · Maximum active caches" : entry.getKey().equals("maxGuardians") ? "GLOBAL · Maximum guardians" : "GLOBAL · Spawn cooldown (seconds)"; JsonObject row = CacheConfigs.JSON.toJsonTree(new CacheSchema.Field("system." + entry.getKey(), label, "Schedule", "integer", "Global safety limit; saves immediately with a backup, separately from this cache draft", "")).getAsJsonObject(); row.addProperty("value", entry.getValue()); fields.add(row); }
        if (s.draft != null) { JsonObject tree = root.getAsJsonObject("draft"); for (CacheSchema.Field field : CacheSchema.fields(s.draft, s.creating)) {
            // Shows only the focused Pokemon recipe, loot card and stage; fields of other entries
            // are skipped.
            if ((field.section().equals("Pokemon") && !field.path().startsWith("challenge.pokemon." + s.pokemon + ".")) || (field.section().equals("Loot") && !field.path().startsWith("rewards." + s.loot + ".")) || (field.path().startsWith("features.stages.") && !field.path().startsWith("features.stages." + s.stage + "."))) continue;
            // Within the focused stage, sub-sections appear only for matching stage types:
            // challenge for combat types, puzzle, barrier, and the event types.
            if (field.path().startsWith("features.stages." + s.stage + ".")) { CacheFeatures.Stage stage = s.draft.features.stages.get(s.stage); if ((field.path().contains(".challenge.") && !CacheFeatures.combatType(stage.type)) || (field.path().contains(".puzzle.") && !stage.type.equals("puzzle")) || (field.path().contains(".mechanic.") && !stage.type.equals("barrier")) || (field.path().contains(".event.") && !Set.of("waves", "capture", "ritual").contains(stage.type))) continue; }
            // Top-level paths start "challenge.pokemon." without a leading dot, so this limits
            // only stage recipes to the focused stage-Pokemon.
            if (field.path().contains(".challenge.pokemon.") && !field.path().startsWith("features.stages." + s.stage + ".challenge.pokemon." + s.stagePokemon + ".")) continue;
            JsonObject row = CacheConfigs.JSON.toJsonTree(field).getAsJsonObject(); row.addProperty("value", CacheSchema.display(CacheSchema.get(tree, field.path()))); fields.add(row); } }
        // Each percent is weight over total weight, so weights 3 and 1 show 75 and 25; a zero
        // total shows 0 for all.
        root.add("fields", fields); double total = s.draft == null ? 0 : s.draft.rewards.stream().mapToDouble(r -> r.weight).sum(); JsonArray odds = new JsonArray(); if (s.draft != null) for (CacheDefinition.Loot reward : s.draft.rewards) { JsonObject row = new JsonObject(); row.addProperty("name", reward.rewardId.isBlank() ? reward.name : reward.rewardId); row.addProperty("percent", total > 0 ? reward.weight / total * 100.0D : 0D); odds.add(row); } root.add("odds", odds);
        PacketDistributor.sendToPlayer(player, new CacheStatePayload("studio", root.toString()));
    }
}
