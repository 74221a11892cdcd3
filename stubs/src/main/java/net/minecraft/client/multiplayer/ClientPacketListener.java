// Stand-in for Minecraft's ClientPacketListener (the host can't be had here): the client's end of
// the connection. Payload bytes are decoded with the codec registered for their id and handed to
// the receiver on the client thread.
package net.minecraft.client.multiplayer;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class ClientPacketListener {
    /** The server's end: it receives what the client sends. */
    public interface Remote {
        void receive(Identifier id, byte[] bytes);
    }

    private final Minecraft minecraft;
    private final Remote server;

    public ClientPacketListener(Minecraft minecraft, Remote server) {
        this.minecraft = minecraft;
        this.server = server;
    }

    public void send(Identifier id, byte[] bytes) {
        server.receive(id, bytes);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void handleCustomPayload(Identifier id, byte[] bytes) {
        CustomPacketPayload.TypeAndCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> entry =
                PayloadTypeRegistry.clientboundPlay().get(id);
        if (entry == null) {
            throw new IllegalArgumentException("Unknown payload " + id);
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        CustomPacketPayload payload = entry.codec().decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " left " + buffer.readableBytes() + " bytes unread");
        }
        ClientPlayNetworking.PlayPayloadHandler handler = ClientPlayNetworking.receiver(id);
        if (handler != null) {
            ClientPlayNetworking.Context context = () -> minecraft;
            minecraft.execute(() -> handler.receive(payload, context));
        }
    }
}
