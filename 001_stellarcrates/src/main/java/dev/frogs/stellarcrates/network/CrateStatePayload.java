/*
 * Carries the full crate screen state from server to client in one payload: header text, theme and
 * sound names, a permission mask, four bounded lists of summaries, and the current opening and
 * draft summaries. The codec writes the scalar fields first. Each list follows as a VarInt count
 * plus elements encoded with the element type's own codec, and the opening and draft blocks come
 * last. Decode reads the same sequence with a cap on each list, so the field order in encode and
 * decode must stay identical.
 */
package dev.frogs.stellarcrates.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CrateStatePayload(int protocol, String theme, String mainMenuTheme, String view, String selectedCrate, String title, String subtitle,
		String message, String revision, long serverTime, boolean animations, boolean sounds, String catalogEnterSound,
		String catalogSelectSound, String openingSound, String lockSound, String revealSound, String raritySound,
		int permissionMask,
		List<CrateSummary> crates, List<RewardSummary> rewards, List<ClaimSummary> claims, List<HistorySummary> history,
		OpeningSummary opening, DraftSummary draft) implements CustomPacketPayload {
	/**
	 * Identifier stellar_crates:state, returned by type() so the network layer can match this
	 * payload to its registered codec.
	 */
	public static final Type<CrateStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
			"stellar_crates", "state"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CrateStatePayload> STREAM_CODEC =
			new StreamCodec<>() {
				// String limits here match those in encode field for field; a string longer than
				// its limit makes readUtf throw and the whole decode fails.
				@Override public CrateStatePayload decode(RegistryFriendlyByteBuf buf) {
					int protocol = buf.readVarInt();
					String theme = buf.readUtf(48);
					String mainMenuTheme = buf.readUtf(48);
					String view = buf.readUtf(24);
					String selected = buf.readUtf(160);
					String title = buf.readUtf(120);
					String subtitle = buf.readUtf(240);
					String message = buf.readUtf(400);
					String revision = buf.readUtf(96);
					long serverTime = buf.readVarLong();
					boolean animations = buf.readBoolean();
					boolean sounds = buf.readBoolean();
					String catalogEnterSound = buf.readUtf(160);
					String catalogSelectSound = buf.readUtf(160);
					String openingSound = buf.readUtf(160);
					String lockSound = buf.readUtf(160);
					String revealSound = buf.readUtf(160);
					String raritySound = buf.readUtf(160);
					int permissions = buf.readVarInt();
					// Per-list caps: a state may carry at most 256 crates, 4096 rewards, 512
					// claims and 256 history entries; a larger count throws before any element is
					// read.
					List<CrateSummary> crates = decodeList(buf, 256, CrateSummary.STREAM_CODEC);
					List<RewardSummary> rewards = decodeList(buf, 4096, RewardSummary.STREAM_CODEC);
					List<ClaimSummary> claims = decodeList(buf, 512, ClaimSummary.STREAM_CODEC);
					List<HistorySummary> history = decodeList(buf, 256, HistorySummary.STREAM_CODEC);
					// Opening and draft blocks are always present on the wire, because encode
					// substitutes their EMPTY values for null.
					OpeningSummary opening = OpeningSummary.STREAM_CODEC.decode(buf);
					DraftSummary draft = DraftSummary.STREAM_CODEC.decode(buf);
					return new CrateStatePayload(protocol, theme, mainMenuTheme, view, selected, title, subtitle, message,
							revision, serverTime, animations, sounds, catalogEnterSound, catalogSelectSound,
							openingSound, lockSound, revealSound, raritySound,
							permissions, crates, rewards, claims, history, opening, draft);
				}

				@Override public void encode(RegistryFriendlyByteBuf buf, CrateStatePayload value) {
					buf.writeVarInt(value.protocol());
					buf.writeUtf(value.theme(), 48);
					buf.writeUtf(value.mainMenuTheme(), 48);
					buf.writeUtf(value.view(), 24);
					buf.writeUtf(value.selectedCrate(), 160);
					buf.writeUtf(value.title(), 120);
					buf.writeUtf(value.subtitle(), 240);
					buf.writeUtf(value.message(), 400);
					buf.writeUtf(value.revision(), 96);
					buf.writeVarLong(value.serverTime());
					buf.writeBoolean(value.animations());
					buf.writeBoolean(value.sounds());
					buf.writeUtf(value.catalogEnterSound(), 160);
					buf.writeUtf(value.catalogSelectSound(), 160);
					buf.writeUtf(value.openingSound(), 160);
					buf.writeUtf(value.lockSound(), 160);
					buf.writeUtf(value.revealSound(), 160);
					buf.writeUtf(value.raritySound(), 160);
					buf.writeVarInt(value.permissionMask());
					encodeList(buf, value.crates(), CrateSummary.STREAM_CODEC);
					encodeList(buf, value.rewards(), RewardSummary.STREAM_CODEC);
					encodeList(buf, value.claims(), ClaimSummary.STREAM_CODEC);
					encodeList(buf, value.history(), HistorySummary.STREAM_CODEC);
					// A null opening or draft is written as its EMPTY value, so the fixed layout
					// never has a gap.
					OpeningSummary.STREAM_CODEC.encode(buf, value.opening() == null ? OpeningSummary.EMPTY : value.opening());
					DraftSummary.STREAM_CODEC.encode(buf, value.draft() == null ? DraftSummary.EMPTY : value.draft());
				}
			};

	/**
	 * Shared list reader: it validates the count, decodes that many elements in sequence and
	 * returns an unmodifiable copy.
	 */
	private static <T> List<T> decodeList(RegistryFriendlyByteBuf buf, int max, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
		int count = buf.readVarInt();
		if (count < 0 || count > max) throw new IllegalArgumentException("StellarCrates payload list exceeds " + max + " entries");
		List<T> values = new ArrayList<>(count);
		for (int index = 0; index < count; index++) values.add(codec.decode(buf));
		return List.copyOf(values);
	}

	private static <T> void encodeList(RegistryFriendlyByteBuf buf, List<T> values, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
		// A null list is sent as zero entries and comes back as an empty list.
		List<T> safe = values == null ? List.of() : values;
		buf.writeVarInt(safe.size());
		safe.forEach(value -> codec.encode(buf, value));
	}

	@Override public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
