// Stand-in for Fabric API's ClientPlayNetworking (the host can't be had here): receivers by
// payload id, and send through the serverbound codec to the connected server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.clientboundPlay().get(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register handler for unknown payload type " + type.id());
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The receiver registered for an id, or null. */
    public static PlayPayloadHandler<?> receiver(Identifier id) {
        return RECEIVERS.get(id);
    }

    @SuppressWarnings("unchecked")
    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance() == null ? null : Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        Identifier id = payload.type().id();
        CustomPacketPayload.TypeAndCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> entry =
                PayloadTypeRegistry.serverboundPlay().get(id);
        if (entry == null) {
            throw new IllegalArgumentException("Payload " + id + " may not be sent to the server!");
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec()).encode(buffer, payload);
        connection.send(id, buffer.toBytes());
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Only client() is offered here, while Fabric API's Context also gives the player and a
     * response sender.
     */
    public interface Context {
        Minecraft client();
    }
}
