/*
 * Keeps crate attachments to world blocks. Each one ties a dimension and block position to a crate
 * id, the block's state as SNBT, a particle preset and the last rolled reward id. start loads them
 * from crate-blocks.json. attach, detach, setParticle and setLastReward each build a new map,
 * write it through store, and only then publish it. tick emits particles for attachments in loaded
 * chunks and periodically checks the title, item and reward-name display entities, respawning a
 * block's set when it does not match what is tracked. Lookups read the volatile map without
 * locking, while every mutator is synchronized.
 */
package dev.frogs.stellarcrates.world;

import dev.frogs.stellarcrates.StellarCrates;
import dev.frogs.stellarcrates.config.ConfigManager;
import dev.frogs.stellarcrates.integration.ItemPreviewSupport;
import dev.frogs.stellarcrates.integration.ItemStackSupport;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.util.ColorTranslator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Persistent crate block attachments (crate-blocks.json under the config folder), their particles
 * and their label / last-reward display entities.
 */
public final class CrateBlockManager {
    private static final String FILE = "crate-blocks.json";
    /** Particles every 5 ticks; displays are checked every 20 ticks (about once a second). */
    private static final int PARTICLE_INTERVAL = 5;
    /**
     * tick returns early unless tick % 5 == 0, so display checks run only on ticks divisible by
     * both intervals: with 5 and 20 that is 20, 40, 60.
     */
    private static final int DISPLAY_INTERVAL = 20;
    /**
     * Keyed by the per-block unique tag, so a lookup from any level (client side included) only
     * needs the dimension id and position. Replaced whole on each change, so readers need no lock.
     */
    private static volatile Map<String, Attachment> attachments = Map.of();
    /** Unique tag to the display entities spawned for that block; a missing entry forces a respawn. */
    private static final Map<String, List<UUID>> DISPLAYS = new HashMap<>();
    /**
     * Null before start and after stop, and tick does nothing while it is null.
     */
    private static MinecraftServer server;
    /**
     * Catalog revision the current DISPLAYS entries were built for. Null makes the next particle
     * tick treat the catalog as changed.
     */
    private static String displayRevision;
    /**
     * Counts ticks since start; only its remainders by the two intervals matter.
     */
    private static long tick;

    private CrateBlockManager() {}

    public static synchronized void start(MinecraftServer minecraftServer) throws IOException {
        // Same path that store writes to.
        Path file = ConfigManager.root().resolve(FILE);
        Map<String, Attachment> loaded = new HashMap<>();
        // A malformed file throws, so startup fails visibly instead of a later save dropping the
        // stored attachments.
        if (Files.exists(file)) for (CrateBlockStore.StoredAttachment stored : CrateBlockStore.decode(Files.readString(file))) {
            // Looked up only to supply a theme when no preset is stored. An attachment whose crate
            // is gone still loads.
            CrateModels.CrateDefinition crate = ConfigManager.snapshot().crates().get(stored.crateId());
            // Version 1 entries have no preset and take the crate's theme preset; unknown ids fall
            // back to cosmic_default.
            String preset = CrateParticlePreset.forTheme(stored.particlePreset().isBlank()
                    ? (crate == null ? null : crate.theme()) : stored.particlePreset()).id();
            // The stored lastRewardId is kept as is; spawnDisplays shows no reward for an id the
            // catalog lacks.
            Attachment attachment = new Attachment(stored.dimension(), stored.x(), stored.y(), stored.z(),
                    stored.crateId(), stored.stateSnbt(), preset, stored.lastRewardId());
            // Two stored entries for the same position collapse into one, and the later one wins.
            loaded.put(key(attachment), attachment);
        }
        // Published only after every entry decoded, so a decode error leaves the previous map in
        // place.
        attachments = Map.copyOf(loaded);
        // With no tracked displays, the first display check discards whatever entities a previous
        // run left at each block and spawns fresh ones.
        DISPLAYS.clear();
        displayRevision = null;
        tick = 0L;
        // Set last, so tick stays idle unless loading succeeded.
        server = minecraftServer;
        StellarCrates.LOGGER.info("Loaded {} crate block attachment(s)", loaded.size());
    }

    /**
     * Display entities are left in the world here. On a later start they are untracked, so
     * keepDisplays discards and replaces them.
     */
    public static synchronized void stop() {
        server = null;
        attachments = Map.of();
        DISPLAYS.clear();
    }

    public static synchronized void tick() {
        // With no attachments the counter does not advance.
        if (server == null || attachments.isEmpty()) return;
        tick++;
        // Four of every five ticks end here, before any config or world access.
        if (tick % PARTICLE_INTERVAL != 0) return;
        // A config reload may change crate titles and reward names, so every display is rebuilt.
        String revision = ConfigManager.snapshot().revision();
        // Compared on every particle tick, so a reload is noticed within 5 ticks. Every block then
        // respawns its displays at its next display check.
        if (!revision.equals(displayRevision)) {
            DISPLAYS.clear();
            displayRevision = revision;
        }
        // Each level handles only attachments whose dimension matches its id and whose chunk is
        // loaded there.
        for (ServerLevel level : server.getAllLevels()) {
            String dimension = dimension(level);
            List<Attachment> loaded = attachments.values().stream().filter(attachment -> attachment.dimension().equals(dimension)
                    && level.hasChunkAt(new BlockPos(attachment.x(), attachment.y(), attachment.z()))).toList();
            for (Attachment attachment : loaded) {
                // The position hash goes to emit together with tick; for a given block it is the
                // same value on every call.
                CrateParticlePreset.emit(level, CrateParticlePreset.get(attachment.particlePreset()),
                        attachment.x() + 0.5D, attachment.y(), attachment.z() + 0.5D, tick,
                        Objects.hash(attachment.x(), attachment.y(), attachment.z()));
            }
            // Runs only on ticks divisible by 20 and only for levels that have loaded attachments.
            if (!loaded.isEmpty() && tick % DISPLAY_INTERVAL == 0) keepDisplays(level, loaded);
        }
    }

    public static Optional<Attachment> attachment(Level level, BlockPos pos) {
        // Lock-free read of the current map. Any Level works, because the key uses only the
        // dimension id and position.
        return Optional.ofNullable(attachments.get(key(dimension(level), pos.getX(), pos.getY(), pos.getZ())));
    }

    public static boolean isProtected(Level level, BlockPos pos) {
        // Any attached block counts, whatever its crate.
        return attachment(level, pos).isPresent();
    }

    /**
     * Re-attaching a block keeps its particle preset, and its last reward when the crate is the
     * same.
     */
    public static synchronized AttachResult attach(ServerLevel level, BlockPos pos, String crateId) throws IOException {
        CrateModels.CrateDefinition crate = ConfigManager.snapshot().crates().get(crateId);
        // Thrown before anything changes, so an unknown id leaves both the file and the map
        // untouched.
        if (crate == null) throw new IllegalArgumentException("Unknown crate " + crateId);
        String key = key(dimension(level), pos.getX(), pos.getY(), pos.getZ());
        Attachment previous = attachments.get(key);
        // The block state is captured as SNBT when attach runs. A previous preset survives even a
        // crate change. The previous last reward survives only when the crate id is unchanged;
        // otherwise it becomes empty.
        Attachment attachment = new Attachment(dimension(level), pos.getX(), pos.getY(), pos.getZ(), crate.id(),
                NbtUtils.writeBlockState(level.getBlockState(pos)).toString(),
                previous != null ? previous.particlePreset() : CrateParticlePreset.forTheme(crate.theme()).id(),
                previous != null && previous.crateId().equals(crate.id()) ? previous.lastRewardId() : "");
        // Copy, change, then store: readers keep the old map until the file write succeeds.
        Map<String, Attachment> next = new HashMap<>(attachments);
        next.put(key, attachment);
        store(next);
        // Without a tracking entry, the next display check for this block discards the old
        // entities and spawns new ones for the new crate.
        DISPLAYS.remove(key);
        // replaced tells the caller whether another attachment sat at this position before.
        return new AttachResult(attachment, previous != null);
    }

    public static synchronized Optional<Attachment> detach(ServerLevel level, BlockPos pos) throws IOException {
        String key = key(dimension(level), pos.getX(), pos.getY(), pos.getZ());
        Attachment removed = attachments.get(key);
        // Detaching an unattached block is not an error and writes nothing.
        if (removed == null) return Optional.empty();
        Map<String, Attachment> next = new HashMap<>(attachments);
        next.remove(key);
        store(next);
        DISPLAYS.remove(key);
        // Runs only after store succeeded. Displays are found by tag and position across every
        // entity in the level, including ones never tracked in DISPLAYS.
        owned(level.getAllEntities(), removed).forEach(Entity::discard);
        return Optional.of(removed);
    }

    public static synchronized Attachment setParticle(ServerLevel level, BlockPos pos, String preset) throws IOException {
        String key = key(dimension(level), pos.getX(), pos.getY(), pos.getZ());
        Attachment current = attachments.get(key);
        if (current == null) throw new IllegalArgumentException("That block is not an attached StellarCrates block.");
        // The stored value is the id that CrateParticlePreset.get resolves, not the raw argument.
        Attachment updated = new Attachment(current.dimension(), current.x(), current.y(), current.z(), current.crateId(),
                current.stateSnbt(), CrateParticlePreset.get(preset).id(), current.lastRewardId());
        Map<String, Attachment> next = new HashMap<>(attachments);
        next.put(key, updated);
        store(next);
        // DISPLAYS is untouched because the preset affects only particles.
        return updated;
    }

    public static List<String> particlePresets() {
        return CrateParticlePreset.ids();
    }

    public static int count() {
        return attachments.size();
    }

    public static Component label(CrateModels.CrateDefinition crate) {
        // Colour codes in the crate title are translated here.
        return ColorTranslator.translate(crate.title());
    }

    /** Runs on the server thread after a roll; a failed save is logged and the displays stay as they were. */
    public static synchronized void setLastReward(String crateId, String rewardId) {
        // Every attachment of this crate gets the new reward, in every dimension.
        Map<String, Attachment> next = new HashMap<>(attachments);
        List<String> changed = new ArrayList<>();
        next.replaceAll((key, attachment) -> {
            // Attachments already showing this reward are skipped, so repeated wins of the same
            // reward write nothing.
            if (!attachment.crateId().equals(crateId) || Objects.equals(attachment.lastRewardId(), rewardId)) return attachment;
            changed.add(key);
            return new Attachment(attachment.dimension(), attachment.x(), attachment.y(), attachment.z(), attachment.crateId(),
                    attachment.stateSnbt(), attachment.particlePreset(), rewardId);
        });
        // No file write when nothing changed.
        if (changed.isEmpty()) return;
        try {
            store(next);
            // Only the changed blocks respawn their displays, and only after the save succeeded.
            // On failure the map and displays keep the old reward.
            changed.forEach(DISPLAYS::remove);
        } catch (IOException exception) {
            StellarCrates.LOGGER.warn("Could not persist the last reward of crate blocks for {}", crateId, exception);
        }
    }

    /** Writes the file first and only then swaps the map, so a failed write changes nothing. */
    private static void store(Map<String, Attachment> next) throws IOException {
        Path file = ConfigManager.root().resolve(FILE);
        Files.createDirectories(file.getParent());
        // The random temporary name lives in the same directory as the target, which lets the move
        // below be atomic.
        Path temporary = file.resolveSibling(FILE + "." + UUID.randomUUID() + ".tmp");
        Files.writeString(temporary, CrateBlockStore.encode(next.values().stream().map(attachment -> new CrateBlockStore.StoredAttachment(
                attachment.dimension(), attachment.x(), attachment.y(), attachment.z(), attachment.crateId(),
                attachment.stateSnbt(), attachment.particlePreset(), attachment.lastRewardId())).toList()));
        // If the move throws, the temporary file is deleted and the exception propagates before
        // the map swap. After a successful move, deleteIfExists finds nothing.
        try { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        finally { Files.deleteIfExists(temporary); }
        // Map.copyOf gives an immutable map, so readers of the volatile field never see one being
        // built.
        attachments = Map.copyOf(next);
    }

    /**
     * Displays left from an earlier run, loaded late with their chunk or killed are noticed here:
     * unless exactly the tracked entities belong to the block, all of them are removed and a fresh
     * set is spawned.
     */
    private static void keepDisplays(ServerLevel level, List<Attachment> loaded) {
        List<Entity> tagged = new ArrayList<>();
        // own always adds tags, so untagged entities cannot be displays. Filtering once keeps the
        // per-attachment scan short.
        for (Entity entity : level.getAllEntities()) if (!entity.getTags().isEmpty()) tagged.add(entity);
        for (Attachment attachment : loaded) {
            List<Entity> owned = owned(tagged, attachment);
            List<UUID> kept = DISPLAYS.get(key(attachment));
            // The set is kept only when it matches exactly: same count and every owned UUID
            // tracked. A missing tracking entry, a killed display or an extra entity from an
            // earlier run each fail this check.
            if (kept != null && owned.size() == kept.size() && owned.stream().allMatch(entity -> kept.contains(entity.getUUID()))) continue;
            // All owned entities go, including tracked ones, before a complete new set is spawned.
            owned.forEach(Entity::discard);
            DISPLAYS.put(key(attachment), spawnDisplays(level, attachment));
        }
    }

    private static List<Entity> owned(Iterable<Entity> entities, Attachment attachment) {
        List<Entity> owned = new ArrayList<>();
        for (Entity entity : entities) {
            // Ownership rests on CrateDisplayOwnership matching the block tag and position, not on
            // the tracked UUID list.
            if (CrateDisplayOwnership.belongsToBlock(entity.getTags(), key(attachment), entity.getX(), entity.getY(), entity.getZ(),
                    attachment.x(), attachment.y(), attachment.z())) owned.add(entity);
        }
        return owned;
    }

    /**
     * Title above the block; with a known last reward, its item and name sit between the title and
     * the block. A crate missing from the config shows its id.
     */
    private static List<UUID> spawnDisplays(ServerLevel level, Attachment attachment) {
        CrateModels.CatalogSnapshot snapshot = ConfigManager.snapshot();
        CrateModels.CrateDefinition crate = snapshot.crates().get(attachment.crateId());
        // A reward id missing from the catalog gives no reward displays, only the title.
        CrateModels.RewardDefinition reward = attachment.lastRewardId() == null ? null : snapshot.rewards().get(attachment.lastRewardId());
        List<UUID> spawned = new ArrayList<>();
        spawned.add(text(level, attachment, CrateDisplayOwnership.TITLE_TAG,
                crate == null ? Component.literal(attachment.crateId()) : label(crate), reward == null ? 1.3D : 2.1D));
        if (reward != null) {
            Display.ItemDisplay item = EntityType.ITEM_DISPLAY.create(level);
            CompoundTag tag = new CompoundTag();
            // Loaded through the entity's saved-data key so the item renders in its ground
            // transform.
            tag.putString("item_display", "ground");
            item.load(tag);
            ItemStack stack = ItemPreviewSupport.stack(level.registryAccess(), reward, null);
            // An item reward whose preview comes back empty is built from its stored data instead.
            if (stack.isEmpty() && reward.type() == CrateModels.RewardType.ITEM) stack = ItemStackSupport.create(level.registryAccess(), reward.data());
            // When both attempts give an empty stack, a nether star is shown. Otherwise one item
            // is shown, whatever the reward's count.
            item.getSlot(0).set(stack.isEmpty() ? new ItemStack(Items.NETHER_STAR) : stack.copyWithCount(1));
            spawned.add(own(level, attachment, item, CrateDisplayOwnership.ITEM_TAG, 1.55D));
            spawned.add(text(level, attachment, CrateDisplayOwnership.REWARD_NAME_TAG, ColorTranslator.translate(reward.displayName()), 1.1D));
        }
        return spawned;
    }

    private static UUID text(ServerLevel level, Attachment attachment, String role, Component text, double height) {
        Display.TextDisplay display = EntityType.TEXT_DISPLAY.create(level);
        CompoundTag tag = new CompoundTag();
        // The component is stored as JSON under the text key. It is applied through load together
        // with the centred billboard and alignment.
        tag.putString("text", Component.Serializer.toJson(text, level.registryAccess()));
        tag.putString("billboard", "center");
        tag.putString("alignment", "center");
        display.load(tag);
        return own(level, attachment, display, role, height);
    }

    /** Centred on the block column, which is where CrateDisplayOwnership looks for them. */
    private static UUID own(ServerLevel level, Attachment attachment, Entity entity, String role, double height) {
        // x and z are offset by 0.5 to the block centre, and height is added to the block's y.
        entity.moveTo(attachment.x() + 0.5D, attachment.y() + height, attachment.z() + 0.5D);
        entity.addTag(role);
        // The role tag and the block key tag are what owned and CrateDisplayOwnership match on.
        entity.addTag(key(attachment));
        entity.setInvulnerable(true);
        entity.setNoGravity(true);
        // This UUID is what keepDisplays later compares against.
        level.addFreshEntity(entity);
        return entity.getUUID();
    }

    private static String dimension(Level level) {
        // For example "minecraft:overworld".
        return level.dimension().location().toString();
    }

    private static String key(Attachment attachment) {
        return key(attachment.dimension(), attachment.x(), attachment.y(), attachment.z());
    }

    /** Also the block's unique display tag, e.g. "stellar_crates_block.minecraft.overworld.10.64.-3". */
    private static String key(String dimension, int x, int y, int z) {
        // The replace turns every colon into a dot, including the dimension's namespace separator;
        // minus signs in positions stay.
        return ("stellar_crates_block." + dimension + "." + x + "." + y + "." + z).replace(':', '.');
    }

    /**
     * stateSnbt is the block state at attach time. lastRewardId may be empty and may name a reward
     * no longer in the catalog.
     */
    public record Attachment(String dimension, int x, int y, int z, String crateId, String stateSnbt,
                             String particlePreset, String lastRewardId) {}

    public record AttachResult(Attachment attachment, boolean replaced) {}
}
