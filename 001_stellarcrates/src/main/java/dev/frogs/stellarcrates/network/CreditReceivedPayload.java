/*
 * Notifies the client that credit was received, in a single client-bound payload carrying the
 * amount, resulting balance, crate context, display options and a sound name. The compact
 * constructor enforces numeric bounds. Decode builds the record through that constructor, so
 * out-of-range values from the buffer also fail decoding.
 */
package dev.frogs.stellarcrates.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CreditReceivedPayload(String eventId, String creditId, long amount, long balanceAfter, String label,
		String crateId, String crateTitle, String theme, String icon,
		int eligibleCrates, int durationMillis, boolean universal, boolean serverWide, boolean animations, boolean sounds,
		String sound) implements CustomPacketPayload {
	public static final Type<CreditReceivedPayload> TYPE = new Type<>(ResourceLocation
			.fromNamespaceAndPath("stellar_crates", "credit_received"));
	/**
	 * Rules: amount at least 1, balanceAfter not negative, eligibleCrates from 0 to 4096, and
	 * durationMillis from 1000 to 10000; a durationMillis of 500 or 12000 throws.
	 */
	public CreditReceivedPayload { if(amount<=0||balanceAfter<0||eligibleCrates<0||eligibleCrates>4096||durationMillis<1000||durationMillis>10_000)throw new IllegalArgumentException("Invalid credit notification bounds"); }

	public static final StreamCodec<RegistryFriendlyByteBuf, CreditReceivedPayload> STREAM_CODEC =
			new StreamCodec<>() {
				@Override public CreditReceivedPayload decode(RegistryFriendlyByteBuf b) {
					// Constructor arguments are read left to right, matching the order encode
					// writes; eventId is limited to 36 characters on both sides.
					return new CreditReceivedPayload(b.readUtf(36),b.readUtf(160),b.readVarLong(),b.readVarLong(),b.readUtf(180),
							b.readUtf(160),b.readUtf(120),b.readUtf(48),b.readUtf(160),b.readVarInt(),b.readVarInt(),
							b.readBoolean(),b.readBoolean(),b.readBoolean(),b.readBoolean(),b.readUtf(160));
				}
				@Override public void encode(RegistryFriendlyByteBuf b, CreditReceivedPayload v) {
					b.writeUtf(v.eventId(),36); b.writeUtf(v.creditId(),160); b.writeVarLong(v.amount()); b.writeVarLong(v.balanceAfter()); b.writeUtf(v.label(),180);
					b.writeUtf(v.crateId(),160); b.writeUtf(v.crateTitle(),120); b.writeUtf(v.theme(),48); b.writeUtf(v.icon(),160);
					b.writeVarInt(v.eligibleCrates()); b.writeVarInt(v.durationMillis()); b.writeBoolean(v.universal()); b.writeBoolean(v.serverWide());
					b.writeBoolean(v.animations()); b.writeBoolean(v.sounds()); b.writeUtf(v.sound(),160);
				}
			};
	@Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
