// Stand-in for the show server (it can't be had here): sends payloads by id with their fields
// written in wire order, and records what the client sends it.
package host;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.netty.buffer.Unpooled;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public class Server implements ClientPacketListener.Remote {
    private final List<Received> received = new ArrayList<>();
    private ClientPacketListener client;
    private boolean accepting = true;

    public void connect(ClientPacketListener client) {
        this.client = client;
    }

    /** Writes each field by its type: Integer, Float, Double or UUID, in the order given. */
    public void send(String id, Object... fields) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        for (Object field : fields) {
            if (field instanceof Integer value) {
                buffer.writeInt(value);
            } else if (field instanceof Float value) {
                buffer.writeFloat(value);
            } else if (field instanceof Double value) {
                buffer.writeDouble(value);
            } else if (field instanceof UUID value) {
                buffer.writeUUID(value);
            } else {
                throw new IllegalArgumentException("No wire form for " + field);
            }
        }
        String[] parts = id.split(":", 2);
        client.handleCustomPayload(Identifier.fromNamespaceAndPath(parts[0], parts[1]), buffer.toBytes());
    }

    /** A server that does not accept drops the connection: what the client sends then fails. */
    public synchronized void setAccepting(boolean accepting) {
        this.accepting = accepting;
    }

    @Override
    public synchronized void receive(Identifier id, byte[] bytes) {
        if (!accepting) {
            throw new IllegalStateException("Connection to the server was lost");
        }
        received.add(new Received(id, bytes));
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    public record Received(Identifier id, byte[] bytes) {
        public int readInt() {
            return ByteBuffer.wrap(bytes).getInt();
        }

        @Override
        public String toString() {
            return id + " " + (bytes.length == 4 ? String.valueOf(readInt()) : bytes.length + " bytes");
        }
    }
}
