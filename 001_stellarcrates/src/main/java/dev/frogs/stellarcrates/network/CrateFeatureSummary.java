/*
 * Carries one crate's optional feature settings (expedition, risk, draft, fortune, theatre and
 * receipts) as an immutable record with a hand-written stream codec. The compact constructor
 * normalises and caps the two list fields. Decode finishes by calling that constructor, so values
 * read from the network pass the same checks as values built locally. Encode and decode walk the
 * nineteen components in the same fixed order. The list helpers write a VarInt count followed by
 * the elements, so any change to one side must be mirrored on the other.
 */
package dev.frogs.stellarcrates.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record CrateFeatureSummary(boolean expeditionEnabled, String expeditionStyle, List<String> expeditionStages,
		int expeditionDurationMillis, boolean riskEnabled, String defaultRisk, List<RiskOptionSummary> riskOptions,
		boolean draftEnabled, int draftChoices, int draftTimeoutSeconds, boolean fortuneEnabled, String fortuneCredit,
		long fortuneBalance, long fortuneAmountPerMiss, boolean theatreEnabled, String theatreStyle,
		int theatreDurationMillis, boolean theatreAudienceHud, boolean receiptsEnabled) {
	/**
	 * Upper bounds shared by the constructor and the codec helpers; a stage list of 13 entries is
	 * rejected both when the record is built and when its count is read from the buffer.
	 */
	private static final int MAX_STAGES = 12;
	private static final int MAX_RISKS = 8;
	/**
	 * All-off value with empty strings and zero numbers; CrateSummary's encoder writes it in place
	 * of a null features component, so it must keep passing the constructor's checks.
	 */
	public static final CrateFeatureSummary DISABLED = new CrateFeatureSummary(false, "", List.of(), 0, false,
			"", List.of(), false, 0, 0, false, "", 0L, 0L, false, "", 0, false, false);

	public CrateFeatureSummary {
		// A null list becomes empty and any other list is copied into an unmodifiable one;
		// List.copyOf also rejects null elements with a NullPointerException.
		expeditionStages = expeditionStages == null ? List.of() : List.copyOf(expeditionStages);
		riskOptions = riskOptions == null ? List.of() : List.copyOf(riskOptions);
		// The size checks run after the copy, so they test the lists the record actually stores.
		if (expeditionStages.size() > MAX_STAGES) throw new IllegalArgumentException("Too many expedition stages");
		if (riskOptions.size() > MAX_RISKS) throw new IllegalArgumentException("Too many risk options");
	}

	public static final StreamCodec<RegistryFriendlyByteBuf, CrateFeatureSummary> STREAM_CODEC =
			new StreamCodec<>() {
				// Reads must follow exactly the order encode writes, and each readUtf limit
				// matches the writeUtf limit for the same field; a string longer than its limit
				// makes the read fail.
				@Override public CrateFeatureSummary decode(RegistryFriendlyByteBuf buf) {
					boolean expedition = buf.readBoolean();
					String expeditionStyle = buf.readUtf(48);
					List<String> stages = readStrings(buf, MAX_STAGES, 96);
					int expeditionDuration = buf.readVarInt();
					boolean risk = buf.readBoolean();
					String defaultRisk = buf.readUtf(48);
					List<RiskOptionSummary> risks = readRisks(buf);
					boolean draft = buf.readBoolean();
					int choices = buf.readVarInt();
					int timeout = buf.readVarInt();
					boolean fortune = buf.readBoolean();
					String fortuneCredit = buf.readUtf(160);
					long fortuneBalance = buf.readVarLong();
					long fortuneAmount = buf.readVarLong();
					boolean theatre = buf.readBoolean();
					String theatreStyle = buf.readUtf(48);
					int theatreDuration = buf.readVarInt();
					boolean audience = buf.readBoolean();
					boolean receipts = buf.readBoolean();
					// Going through the constructor re-applies the null and size rules to decoded
					// data.
					return new CrateFeatureSummary(expedition, expeditionStyle, stages, expeditionDuration, risk,
							defaultRisk, risks, draft, choices, timeout, fortune, fortuneCredit, fortuneBalance,
							fortuneAmount, theatre, theatreStyle, theatreDuration, audience, receipts);
				}

				@Override public void encode(RegistryFriendlyByteBuf buf, CrateFeatureSummary value) {
					buf.writeBoolean(value.expeditionEnabled());
					buf.writeUtf(value.expeditionStyle(), 48);
					writeStrings(buf, value.expeditionStages(), MAX_STAGES, 96);
					buf.writeVarInt(value.expeditionDurationMillis());
					buf.writeBoolean(value.riskEnabled());
					buf.writeUtf(value.defaultRisk(), 48);
					writeRisks(buf, value.riskOptions());
					buf.writeBoolean(value.draftEnabled());
					buf.writeVarInt(value.draftChoices());
					buf.writeVarInt(value.draftTimeoutSeconds());
					buf.writeBoolean(value.fortuneEnabled());
					buf.writeUtf(value.fortuneCredit(), 160);
					buf.writeVarLong(value.fortuneBalance());
					buf.writeVarLong(value.fortuneAmountPerMiss());
					buf.writeBoolean(value.theatreEnabled());
					buf.writeUtf(value.theatreStyle(), 48);
					buf.writeVarInt(value.theatreDurationMillis());
					buf.writeBoolean(value.theatreAudienceHud());
					buf.writeBoolean(value.receiptsEnabled());
				}
			};

	/**
	 * The count is checked before the ArrayList is sized, so a malformed negative or oversized
	 * count throws instead of allocating; the result is returned unmodifiable.
	 */
	private static List<String> readStrings(RegistryFriendlyByteBuf buf, int max, int length) {
		int size = buf.readVarInt();
		if (size < 0 || size > max) throw new IllegalArgumentException("Invalid string list size " + size);
		List<String> values = new ArrayList<>(size);
		for (int index = 0; index < size; index++) values.add(buf.readUtf(length));
		return List.copyOf(values);
	}

	/**
	 * Null is written as a zero count, which readStrings turns back into an empty list.
	 */
	private static void writeStrings(RegistryFriendlyByteBuf buf, List<String> values, int max, int length) {
		List<String> safe = values == null ? List.of() : values;
		if (safe.size() > max) throw new IllegalArgumentException("String list exceeds " + max);
		buf.writeVarInt(safe.size());
		safe.forEach(value -> buf.writeUtf(value, length));
	}

	private static List<RiskOptionSummary> readRisks(RegistryFriendlyByteBuf buf) {
		int size = buf.readVarInt();
		if (size < 0 || size > MAX_RISKS) throw new IllegalArgumentException("Invalid risk list size " + size);
		List<RiskOptionSummary> values = new ArrayList<>(size);
		// Each option is decoded with RiskOptionSummary's own codec, so its layout is nested
		// inside this one at this position.
		for (int index = 0; index < size; index++) values.add(RiskOptionSummary.STREAM_CODEC.decode(buf));
		return List.copyOf(values);
	}

	/**
	 * Mirror of readRisks: the count is checked against MAX_RISKS before it is written.
	 */
	private static void writeRisks(RegistryFriendlyByteBuf buf, List<RiskOptionSummary> values) {
		List<RiskOptionSummary> safe = values == null ? List.of() : values;
		if (safe.size() > MAX_RISKS) throw new IllegalArgumentException("Risk list exceeds " + MAX_RISKS);
		buf.writeVarInt(safe.size());
		safe.forEach(value -> RiskOptionSummary.STREAM_CODEC.encode(buf, value));
	}
}
