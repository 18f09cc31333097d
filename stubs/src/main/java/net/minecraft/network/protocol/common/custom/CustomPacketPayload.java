// Stand-in for Minecraft's CustomPacketPayload: only what this mod calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** A payload of the mod's own: its type (an id) names it; a StreamCodec writes and reads it. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    static <T extends CustomPacketPayload> Type<T> createType(String id) { return new Type<>(Identifier.withDefaultNamespace(id)); }

    record Type<T extends CustomPacketPayload>(Identifier id) {}

    record TypeAndCodec<B, T extends CustomPacketPayload>(Type<T> type, StreamCodec<B, T> codec) {}
}
