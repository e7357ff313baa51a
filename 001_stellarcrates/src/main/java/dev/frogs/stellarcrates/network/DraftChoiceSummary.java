/*
 * Describes one selectable draft choice (its index, reward identity, display text and preview
 * data) with a codec that writes the fields in declaration order.
 */
package dev.frogs.stellarcrates.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record DraftChoiceSummary(int index, String rewardId, String name, String description, String rarity, String type,
		String previewIcon, int previewDex, boolean shiny, String form, String palette) {
	public static final StreamCodec<RegistryFriendlyByteBuf, DraftChoiceSummary> STREAM_CODEC =
			new StreamCodec<>() {
				@Override public DraftChoiceSummary decode(RegistryFriendlyByteBuf buf) {
					// Left-to-right argument evaluation makes this argument list the wire order.
					// previewIcon is allowed up to 16384 characters, far beyond any other field,
					// and encode uses the same limit.
					return new DraftChoiceSummary(buf.readVarInt(), buf.readUtf(160), buf.readUtf(180), buf.readUtf(320),
							buf.readUtf(48), buf.readUtf(32), buf.readUtf(16384), buf.readVarInt(), buf.readBoolean(),
							buf.readUtf(80), buf.readUtf(80));
				}

				@Override public void encode(RegistryFriendlyByteBuf buf, DraftChoiceSummary value) {
					buf.writeVarInt(value.index());
					buf.writeUtf(value.rewardId(), 160);
					buf.writeUtf(value.name(), 180);
					buf.writeUtf(value.description(), 320);
					buf.writeUtf(value.rarity(), 48);
					buf.writeUtf(value.type(), 32);
					buf.writeUtf(value.previewIcon(), 16_384);
					buf.writeVarInt(value.previewDex());
					buf.writeBoolean(value.shiny());
					buf.writeUtf(value.form(), 80);
					buf.writeUtf(value.palette(), 80);
				}
			};
}
