// Stand-in for Fabric API's PayloadTypeRegistry (the host can't be had here): one codec per
// payload id and direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public interface PayloadTypeRegistry<B> {
    <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(
            CustomPacketPayload.Type<T> id, StreamCodec<? super B, T> codec);

    /** The codec registered for an id, or null. */
    CustomPacketPayload.TypeAndCodec<? super B, ? extends CustomPacketPayload> get(Identifier id);

    static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return Registry.CLIENTBOUND;
    }

    static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return Registry.SERVERBOUND;
    }

    final class Registry<B> implements PayloadTypeRegistry<B> {
        static final Registry<RegistryFriendlyByteBuf> CLIENTBOUND = new Registry<>();
        static final Registry<RegistryFriendlyByteBuf> SERVERBOUND = new Registry<>();

        private final Map<Identifier, CustomPacketPayload.TypeAndCodec<? super B, ? extends CustomPacketPayload>> codecs =
                new ConcurrentHashMap<>();

        private Registry() {
        }

        @Override
        public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(
                CustomPacketPayload.Type<T> id, StreamCodec<? super B, T> codec) {
            CustomPacketPayload.TypeAndCodec<? super B, T> entry = new CustomPacketPayload.TypeAndCodec<>(id, codec);
            if (codecs.putIfAbsent(id.id(), entry) != null) {
                throw new IllegalArgumentException("Packet type " + id.id() + " is already registered!");
            }
            return entry;
        }

        @Override
        public CustomPacketPayload.TypeAndCodec<? super B, ? extends CustomPacketPayload> get(Identifier id) {
            return codecs.get(id);
        }
    }
}
