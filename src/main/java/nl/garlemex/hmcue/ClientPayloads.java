/*
 * Registers the client's custom play packets and sends one client setting back to the server.
 * `register()` must run once before any of these packets arrive. It registers each incoming
 * payload type with its codec and binds a receiver that passes the decoded fields to a controller:
 * name tags, display visibility, stage jets, projection, lasers or drones. The one outgoing
 * payload carries `ClientConfig.optimizedModelsLoading`. `tick()` and `markOptimizedStateDirty()`
 * share static state so that this setting is resent only when it changes, when the player changes,
 * or after a failed send. Each nested payload class pairs an identifier in the "hmcue" namespace
 * with a codec whose `write` and `read` must keep the same field order.
 */
package nl.garlemex.hmcue;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPayloads {
    /**
     * Both name-tag payloads have no fields and differ only in their identifier path, so one
     * shared instance of each is enough both to register the type and to stand for every packet
     * received.
     */
    private static final ServerNameTagPayload HIDE_NAMETAGS = new ServerNameTagPayload("nametags_hide");
    private static final ServerNameTagPayload AUTO_NAMETAGS = new ServerNameTagPayload("nametags_auto");
    /**
     * Guarded by the class lock in `register()`, so a second call cannot register the types or
     * receivers again.
     */
    private static boolean registered;

    /**
     * Set when the outgoing setting must be sent again regardless of the last value sent. It is
     * volatile so a write from any thread is seen by the next `tick`. It starts true so the first
     * send after joining always goes out.
     */
    private static volatile boolean optimizedStateDirty = true;
    /**
     * The UUID of the player the last outgoing setting belongs to. A different UUID on the next
     * `tick` forces a resend.
     */
    private static UUID lastOptimizedStatePlayer;
    /**
     * The setting value last sent successfully. Null means nothing has been sent since the last
     * reset, which also forces the next send.
     */
    private static Boolean lastOptimizedState;

    private ClientPayloads() {
    }

    /**
     * Registration order matters only in that each type must be registered with
     * `PayloadTypeRegistry` before its receiver is bound to the same `Type`. Each payload here is
     * registered first and bound after.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;

        // `StreamCodec.unit` writes no bytes and decodes to the given instance, so every name-tag
        // packet received is the shared static object.
        PayloadTypeRegistry.clientboundPlay().register(HIDE_NAMETAGS.type(), StreamCodec.unit(HIDE_NAMETAGS));
        PayloadTypeRegistry.clientboundPlay().register(AUTO_NAMETAGS.type(), StreamCodec.unit(AUTO_NAMETAGS));
        PayloadTypeRegistry.clientboundPlay().register(DisplayVisibilityPayload.HIDE_ID, DisplayVisibilityPayload.HIDE_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DisplayVisibilityPayload.SHOW_ID, DisplayVisibilityPayload.SHOW_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StageJetSpawnPayload.ID, StageJetSpawnPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StageJetUpdatePayload.ID, StageJetUpdatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StageJetRemovePayload.ID, StageJetRemovePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CastleProjectionPayload.ID, CastleProjectionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LaserStatePayload.ID, LaserStatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LaserGroupStatePayload.ID, LaserGroupStatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DroneStatePayload.ID, DroneStatePayload.CODEC);

        // This is the only payload registered for the server-bound direction. It is sent from
        // `sendOptimizedStateBestEffort`.
        PayloadTypeRegistry.serverboundPlay().register(OptimizedStatePayload.ID, OptimizedStatePayload.CODEC);

        // The hide packet passes 1 and the auto packet passes 0. `tick` also passes 0 when there
        // is no player or level, so leaving a world ends in the same state as receiving the auto
        // packet.
        ClientPlayNetworking.registerGlobalReceiver(HIDE_NAMETAGS.type(), (payload, context) -> ClientConfig.applyServerNameTagOverride(1));
        ClientPlayNetworking.registerGlobalReceiver(AUTO_NAMETAGS.type(), (payload, context) -> ClientConfig.applyServerNameTagOverride(0));
        // Hide and show share one payload class and one wire layout. The registered type alone
        // decides whether false or true reaches `DisplayVisibilityTracker`.
        ClientPlayNetworking.registerGlobalReceiver(
            DisplayVisibilityPayload.HIDE_ID,
            (payload, context) -> DisplayVisibilityTracker.setVisible(payload.uuid(), false)
        );
        ClientPlayNetworking.registerGlobalReceiver(
            DisplayVisibilityPayload.SHOW_ID,
            (payload, context) -> DisplayVisibilityTracker.setVisible(payload.uuid(), true)
        );
        // Only the spawn packet carries a position, so a jet's coordinates are set here. Later
        // update packets for the same id change pressure, activity, style and colours but cannot
        // move it.
        ClientPlayNetworking.registerGlobalReceiver(
            StageJetSpawnPayload.ID,
            (payload, context) -> StageJetController.spawnOrUpdate(
                payload.id(),
                payload.x(),
                payload.y(),
                payload.z(),
                payload.pressure(),
                payload.active(),
                payload.styleType(),
                payload.startColor(),
                payload.fadeColor(),
                payload.endColor()
            )
        );
        // Forwards every non-position field in the same order as the spawn handler, minus x, y and
        // z.
        ClientPlayNetworking.registerGlobalReceiver(
            StageJetUpdatePayload.ID,
            (payload, context) -> StageJetController.update(
                payload.id(),
                payload.pressure(),
                payload.active(),
                payload.styleType(),
                payload.startColor(),
                payload.fadeColor(),
                payload.endColor()
            )
        );
        // A jet is addressed only by the int id given in its spawn packet. Remove carries nothing
        // else.
        ClientPlayNetworking.registerGlobalReceiver(
            StageJetRemovePayload.ID,
            (payload, context) -> StageJetController.remove(payload.id())
        );
        // The server sends the full projection state each time, including elapsed and total ticks.
        // The client can therefore resynchronise from any single packet rather than counting from
        // a start event.
        ClientPlayNetworking.registerGlobalReceiver(
            CastleProjectionPayload.ID,
            (payload, context) -> CastleProjectionController.synchronize(
                payload.active(),
                payload.elapsedTicks(),
                payload.durationTicks(),
                payload.startColor(),
                payload.fadeColor(),
                payload.endColor()
            )
        );
        // This path carries no group id and no style, unlike the group variant below, and goes to
        // `LaserController.synchronize` rather than `synchronizeGroup`.
        ClientPlayNetworking.registerGlobalReceiver(
            LaserStatePayload.ID,
            (payload, context) -> LaserController.synchronize(
                payload.active(),
                payload.x(),
                payload.y(),
                payload.z(),
                payload.length(),
                payload.startColor(),
                payload.fadeColor(),
                payload.endColor()
            )
        );
        // Same fields as the single-laser handler with a leading group id and a trailing style,
        // routed to `synchronizeGroup`.
        ClientPlayNetworking.registerGlobalReceiver(
            LaserGroupStatePayload.ID,
            (payload, context) -> LaserController.synchronizeGroup(
                payload.groupId(),
                payload.active(),
                payload.x(),
                payload.y(),
                payload.z(),
                payload.length(),
                payload.startColor(),
                payload.fadeColor(),
                payload.endColor(),
                payload.style()
            )
        );
        // Like the projection, the drone state carries elapsed and duration ticks, so each packet
        // describes the full timeline position for its group.
        ClientPlayNetworking.registerGlobalReceiver(
            DroneStatePayload.ID,
            (payload, context) -> DroneShowController.synchronize(
                payload.groupId(),
                payload.active(),
                payload.elapsedTicks(),
                payload.durationTicks(),
                payload.x(),
                payload.y(),
                payload.z(),
                payload.shape(),
                payload.startColor(),
                payload.fadeColor(),
                payload.endColor()
            )
        );
    }

    /**
     * Forces the next check to send even if the value matches the last one sent, then tries at
     * once. If there is no player or level yet, the send is skipped and the flag stays set, so the
     * next `tick` with a player sends it.
     */
    public static void markOptimizedStateDirty() {
        optimizedStateDirty = true;
        sendOptimizedStateBestEffort(Minecraft.getInstance());
    }

    /**
     * With no client, player or level, all send tracking is reset, the server name-tag override
     * returns to 0 and the display visibility tracker is cleared. This repeats on every call while
     * that state lasts, so the next world always starts from defaults and resends the setting.
     */
    public static void tick(Minecraft client) {
        if (client == null || client.player == null || client.level == null) {
            lastOptimizedStatePlayer = null;
            lastOptimizedState = null;
            optimizedStateDirty = true;
            ClientConfig.applyServerNameTagOverride(0);
            DisplayVisibilityTracker.clear();
            return;
        }

        // Any failure reading the UUID is treated as an unknown player rather than ending the
        // tick.
        UUID playerId;
        try {
            playerId = client.player.getUUID();
        } catch (Throwable ignored) {
            playerId = null;
        }

        // A null UUID never equals the stored one, so while the UUID cannot be read the tracking
        // is reset and a send is attempted on every call. Example: stored player A, current player
        // B: last state cleared, dirty set, and `sendOptimizedStateBestEffort` sends at once.
        if (playerId == null || !playerId.equals(lastOptimizedStatePlayer)) {
            lastOptimizedStatePlayer = playerId;
            lastOptimizedState = null;
            optimizedStateDirty = true;
        }

        sendOptimizedStateBestEffort(client);
    }

    /**
     * Sends the setting only when needed and never throws. A failed send keeps the dirty flag so a
     * later call retries.
     */
    private static void sendOptimizedStateBestEffort(Minecraft client) {
        if (client == null || client.player == null || client.level == null) {
            return;
        }

        boolean enabled = ClientConfig.optimizedModelsLoading;
        // Skips only when nothing forces a send and the last value sent equals the current one;
        // the `Boolean` unboxes for `==`. Example: dirty false, last sent TRUE, setting still true
        // returns early. If the setting becomes false, TRUE differs from false and the packet is
        // sent.
        if (!optimizedStateDirty && lastOptimizedState != null && lastOptimizedState == enabled) {
            return;
        }

        // `lastOptimizedState` and the flag change only after `send` returns. An exception leaves
        // the last sent value as it was and sets dirty, so the next call sends again.
        try {
            ClientPlayNetworking.send(new OptimizedStatePayload(enabled));
            lastOptimizedState = enabled;
            optimizedStateDirty = false;
        } catch (Throwable ignored) {
            optimizedStateDirty = true;
        }
    }

    /**
     * Carries no data. Its identity is entirely its `Type`, built from the path given to the
     * constructor.
     */
    private static final class ServerNameTagPayload implements CustomPacketPayload {
        private final CustomPacketPayload.Type<ServerNameTagPayload> id;

        private ServerNameTagPayload(String path) {
            this.id = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("hmcue", path));
        }

        @Override
        public CustomPacketPayload.Type<ServerNameTagPayload> type() {
            return this.id;
        }
    }

    /**
     * One class serves two packet types. Each codec's reader stamps the matching `Type` on the
     * decoded object because only the UUID is on the wire. This is why hide and show need separate
     * codecs with a shared writer.
     */
    private static final class DisplayVisibilityPayload implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<DisplayVisibilityPayload> HIDE_ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("hmcue", "display_hide"));
        private static final CustomPacketPayload.Type<DisplayVisibilityPayload> SHOW_ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("hmcue", "display_show"));
        /**
         * Both codecs share `write`; only the reader differs, so the UUID bytes are identical for
         * hide and show.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, DisplayVisibilityPayload> HIDE_CODEC =
            StreamCodec.ofMember(DisplayVisibilityPayload::write, DisplayVisibilityPayload::readHide);
        private static final StreamCodec<RegistryFriendlyByteBuf, DisplayVisibilityPayload> SHOW_CODEC =
            StreamCodec.ofMember(DisplayVisibilityPayload::write, DisplayVisibilityPayload::readShow);

        private final CustomPacketPayload.Type<DisplayVisibilityPayload> id;
        private final UUID uuid;

        private DisplayVisibilityPayload(CustomPacketPayload.Type<DisplayVisibilityPayload> id, UUID uuid) {
            this.id = id;
            this.uuid = uuid;
        }

        private static DisplayVisibilityPayload readHide(RegistryFriendlyByteBuf buffer) {
            return new DisplayVisibilityPayload(HIDE_ID, buffer.readUUID());
        }

        private static DisplayVisibilityPayload readShow(RegistryFriendlyByteBuf buffer) {
            return new DisplayVisibilityPayload(SHOW_ID, buffer.readUUID());
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUUID(this.uuid);
        }

        private UUID uuid() {
            return this.uuid;
        }

        @Override
        public CustomPacketPayload.Type<DisplayVisibilityPayload> type() {
            return this.id;
        }
    }

    /**
     * Sent from client to server. The boolean goes on the wire as a 4-byte int, 1 or 0.
     */
    private static final class OptimizedStatePayload implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<OptimizedStatePayload> ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("hmcue", "optimized_state"));

        private static final StreamCodec<RegistryFriendlyByteBuf, OptimizedStatePayload> CODEC =
            StreamCodec.ofMember(OptimizedStatePayload::write, OptimizedStatePayload::read);

        private final boolean enabled;

        private OptimizedStatePayload(boolean enabled) {
            this.enabled = enabled;
        }

        private static OptimizedStatePayload read(RegistryFriendlyByteBuf buffer) {
            // Any int other than 1 decodes as false, so only exactly 1 means enabled.
            return new OptimizedStatePayload(buffer.readInt() == 1);
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeInt(enabled ? 1 : 0);
        }

        @Override
        public CustomPacketPayload.Type<OptimizedStatePayload> type() {
            return ID;
        }
    }

    /**
     * Wire layout, in order: int id, three doubles x/y/z, float pressure, int active, int filler,
     * int style, three int colours, 56 bytes in all (4 + 24 + 4 + 4 + 4 + 4 + 12). `read` and
     * `write` must keep this order exactly or every later field shifts.
     */
    private static final class StageJetSpawnPayload implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<StageJetSpawnPayload> ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("hmcue", "fountain_spawn"));
        private static final StreamCodec<RegistryFriendlyByteBuf, StageJetSpawnPayload> CODEC =
            StreamCodec.ofMember(StageJetSpawnPayload::write, StageJetSpawnPayload::read);

        private final int id;
        private final double x;
        private final double y;
        private final double z;
        private final float pressure;
        private final boolean active;
        private final int styleType;
        private final int startColor;
        private final int fadeColor;
        private final int endColor;

        private StageJetSpawnPayload(int id, double x, double y, double z, float pressure, boolean active, int styleType, int startColor, int fadeColor, int endColor) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
            this.pressure = pressure;
            this.active = active;
            this.styleType = styleType;
            this.startColor = startColor;
            this.fadeColor = fadeColor;
            this.endColor = endColor;
        }

        private static StageJetSpawnPayload read(RegistryFriendlyByteBuf buffer) {
            int id = buffer.readInt();
            double x = buffer.readDouble();
            double y = buffer.readDouble();
            double z = buffer.readDouble();
            float pressure = buffer.readFloat();
            // Only 1 counts as active; any other int decodes as inactive.
            boolean active = buffer.readInt() == 1;
            // Unused field, always written as 0
            buffer.readInt();
            int styleType = buffer.readInt();
            int startColor = buffer.readInt();
            int fadeColor = buffer.readInt();
            int endColor = buffer.readInt();
            return new StageJetSpawnPayload(id, x, y, z, pressure, active, styleType, startColor, fadeColor, endColor);
        }

        /**
         * Mirrors `read` field for field. The filler int must stay in place even though nothing
         * reads its value, or the style and colour ints would be read from the wrong offsets.
         */
        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeInt(this.id);
            buffer.writeDouble(this.x);
            buffer.writeDouble(this.y);
            buffer.writeDouble(this.z);
            buffer.writeFloat(this.pressure);
            buffer.writeInt(this.active ? 1 : 0);
            buffer.writeInt(0);
            buffer.writeInt(this.styleType);
            buffer.writeInt(this.startColor);
            buffer.writeInt(this.fadeColor);
            buffer.writeInt(this.endColor);
        }

        private int id() {
            return this.id;
        }

        private double x() {
            return this.x;
        }

        private double y() {
            return this.y;
        }

        private double z() {
            return this.z;
        }

        private float pressure() {
            return this.pressure;
        }

        private boolean active() {
            return this.active;
        }

        private int styleType() {
            return this.styleType;
        }

        private int startColor() {
            return this.startColor;
        }

        private int fadeColor() {
            return this.fadeColor;
        }

        private int endColor() {
            return this.endColor;
        }

        @Override
        public CustomPacketPayload.Type<StageJetSpawnPayload> type() {
            return ID;
        }
    }

    /**
     * Same as the spawn layout without the three position doubles: int id, float pressure, int
     * active, int filler, int style, three int colours, 32 bytes in all.
     */
    private static final class StageJetUpdatePayload implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<StageJetUpdatePayload> ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("hmcue", "fountain_update"));
        private static final StreamCodec<RegistryFriendlyByteBuf, StageJetUpdatePayload> CODEC =
            StreamCodec.ofMember(StageJetUpdatePayload::write, StageJetUpdatePayload::read);

        private final int id;
        private final float pressure;
        private final boolean active;
        private final int styleType;
        private final int startColor;
        private final int fadeColor;
        private final int endColor;

        private StageJetUpdatePayload(int id, float pressure, boolean active, int styleType, int startColor, int fadeColor, int endColor) {
            this.id = id;
            this.pressure = pressure;
            this.active = active;
            this.styleType = styleType;
            this.startColor = startColor;
            this.fadeColor = fadeColor;
            this.endColor = endColor;
        }

        /**
         * Must read in the order `write` emits, skipping the filler between active and style.
         */
        private static StageJetUpdatePayload read(RegistryFriendlyByteBuf buffer) {
            int id = buffer.readInt();
            float pressure = buffer.readFloat();
            boolean active = buffer.readInt() == 1;
            // Unused field, always written as 0
            buffer.readInt();
            int styleType = buffer.readInt();
            int startColor = buffer.readInt();
            int fadeColor = buffer.readInt();
            int endColor = buffer.readInt();
            return new StageJetUpdatePayload(id, pressure, active, styleType, startColor, fadeColor, endColor);
        }

        /**
         * Writes 0 as the filler that `read` skips.
         */
        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeInt(this.id);
            buffer.writeFloat(this.pressure);
            buffer.writeInt(this.active ? 1 : 0);
            buffer.writeInt(0);
            buffer.writeInt(this.styleType);
            buffer.writeInt(this.startColor);
            buffer.writeInt(this.fadeColor);
            buffer.writeInt(this.endColor);
        }

        private int id() {
            return this.id;
        }

        private float pressure() {
            return this.pressure;
        }

        private boolean active() {
            return this.active;
        }

        private int styleType() {
            return this.styleType;
        }

        private int startColor() {
            return this.startColor;
        }

        private int fadeColor() {
            return this.fadeColor;
        }

        private int endColor() {
            return this.endColor;
        }

        @Override
        public CustomPacketPayload.Type<StageJetUpdatePayload> type() {
            return ID;
        }
    }

    /**
     * Carries only the 4-byte jet id used in spawn and update packets.
     */
    private static final class StageJetRemovePayload implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<StageJetRemovePayload> ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("hmcue", "fountain_remove"));
        private static final StreamCodec<RegistryFriendlyByteBuf, StageJetRemovePayload> CODEC =
            StreamCodec.ofMember(StageJetRemovePayload::write, StageJetRemovePayload::read);

        private final int id;

        private StageJetRemovePayload(int id) {
            this.id = id;
        }

        private static StageJetRemovePayload read(RegistryFriendlyByteBuf buffer) {
            return new StageJetRemovePayload(buffer.readInt());
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeInt(this.id);
        }

        private int id() {
            return this.id;
        }

        @Override
        public CustomPacketPayload.Type<StageJetRemovePayload> type() {
            return ID;
        }
    }

    /**
     * Six ints on the wire, 24 bytes: active as 1/0, elapsed ticks, duration ticks, then three
     * colours.
     */
    private static final class CastleProjectionPayload implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<CastleProjectionPayload> ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("hmcue", "projection_state"));
        private static final StreamCodec<RegistryFriendlyByteBuf, CastleProjectionPayload> CODEC =
            StreamCodec.ofMember(CastleProjectionPayload::write, CastleProjectionPayload::read);

        private final boolean active;
        private final int elapsedTicks;
        private final int durationTicks;
        private final int startColor;
        private final int fadeColor;
        private final int endColor;

        private CastleProjectionPayload(boolean active, int elapsedTicks, int durationTicks, int startColor, int fadeColor, int endColor) {
            this.active = active;
            this.elapsedTicks = elapsedTicks;
            this.durationTicks = durationTicks;
            this.startColor = startColor;
            this.fadeColor = fadeColor;
            this.endColor = endColor;
        }

        /**
         * Relies on Java evaluating constructor arguments left to right, so the argument order
         * here is the read order. Reordering the arguments would change the wire format.
         */
        private static CastleProjectionPayload read(RegistryFriendlyByteBuf buffer) {
            return new CastleProjectionPayload(
                buffer.readInt() == 1,
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt()
            );
        }

        /**
         * The order here must match the argument order in `read`.
         */
        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeInt(this.active ? 1 : 0);
            buffer.writeInt(this.elapsedTicks);
            buffer.writeInt(this.durationTicks);
            buffer.writeInt(this.startColor);
            buffer.writeInt(this.fadeColor);
            buffer.writeInt(this.endColor);
        }

        private boolean active() {
            return this.active;
        }

        private int elapsedTicks() {
            return this.elapsedTicks;
        }

        private int durationTicks() {
            return this.durationTicks;
        }

        private int startColor() {
            return this.startColor;
        }

        private int fadeColor() {
            return this.fadeColor;
        }

        private int endColor() {
            return this.endColor;
        }

        @Override
        public CustomPacketPayload.Type<CastleProjectionPayload> type() {
            return ID;
        }
    }

    /**
     * Wire layout: int active, three doubles x/y/z, float length, three int colours, 44 bytes in
     * all (4 + 24 + 4 + 12).
     */
    private static final class LaserStatePayload implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<LaserStatePayload> ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("hmcue", "laser_state"));
        private static final StreamCodec<RegistryFriendlyByteBuf, LaserStatePayload> CODEC =
            StreamCodec.ofMember(LaserStatePayload::write, LaserStatePayload::read);

        private final boolean active;
        private final double x;
        private final double y;
        private final double z;
        private final float length;
        private final int startColor;
        private final int fadeColor;
        private final int endColor;

        private LaserStatePayload(boolean active, double x, double y, double z, float length, int startColor, int fadeColor, int endColor) {
            this.active = active;
            this.x = x;
            this.y = y;
            this.z = z;
            this.length = length;
            this.startColor = startColor;
            this.fadeColor = fadeColor;
            this.endColor = endColor;
        }

        /**
         * Arguments are evaluated left to right, so their order is the order fields are read from
         * the buffer.
         */
        private static LaserStatePayload read(RegistryFriendlyByteBuf buffer) {
            return new LaserStatePayload(
                buffer.readInt() == 1,
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt()
            );
        }

        /**
         * Mirrors `read`. Active is written as an int, not a single byte, to match the `readInt`
         * there.
         */
        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeInt(this.active ? 1 : 0);
            buffer.writeDouble(this.x);
            buffer.writeDouble(this.y);
            buffer.writeDouble(this.z);
            buffer.writeFloat(this.length);
            buffer.writeInt(this.startColor);
            buffer.writeInt(this.fadeColor);
            buffer.writeInt(this.endColor);
        }

        private boolean active() {
            return this.active;
        }

        private double x() {
            return this.x;
        }

        private double y() {
            return this.y;
        }

        private double z() {
            return this.z;
        }

        private float length() {
            return this.length;
        }

        private int startColor() {
            return this.startColor;
        }

        private int fadeColor() {
            return this.fadeColor;
        }

        private int endColor() {
            return this.endColor;
        }

        @Override
        public CustomPacketPayload.Type<LaserStatePayload> type() {
            return ID;
        }
    }

    /**
     * Same as the single-laser layout with an int group id before it and an int style after it, 52
     * bytes in all (4 + 4 + 24 + 4 + 12 + 4).
     */
    private static final class LaserGroupStatePayload implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<LaserGroupStatePayload> ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("hmcue", "laser_group_state"));
        private static final StreamCodec<RegistryFriendlyByteBuf, LaserGroupStatePayload> CODEC =
            StreamCodec.ofMember(LaserGroupStatePayload::write, LaserGroupStatePayload::read);

        private final int groupId;
        private final boolean active;
        private final double x;
        private final double y;
        private final double z;
        private final float length;
        private final int startColor;
        private final int fadeColor;
        private final int endColor;
        private final int style;

        private LaserGroupStatePayload(int groupId, boolean active, double x, double y, double z, float length, int startColor, int fadeColor, int endColor, int style) {
            this.groupId = groupId;
            this.active = active;
            this.x = x;
            this.y = y;
            this.z = z;
            this.length = length;
            this.startColor = startColor;
            this.fadeColor = fadeColor;
            this.endColor = endColor;
            this.style = style;
        }

        /**
         * Group id is read first and style last, matching `write`. Left-to-right argument
         * evaluation fixes the read order.
         */
        private static LaserGroupStatePayload read(RegistryFriendlyByteBuf buffer) {
            return new LaserGroupStatePayload(
                buffer.readInt(),
                buffer.readInt() == 1,
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt()
            );
        }

        /**
         * Field order here is the wire contract with `read` above.
         */
        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeInt(this.groupId);
            buffer.writeInt(this.active ? 1 : 0);
            buffer.writeDouble(this.x);
            buffer.writeDouble(this.y);
            buffer.writeDouble(this.z);
            buffer.writeFloat(this.length);
            buffer.writeInt(this.startColor);
            buffer.writeInt(this.fadeColor);
            buffer.writeInt(this.endColor);
            buffer.writeInt(this.style);
        }

        private int groupId() {
            return this.groupId;
        }

        private boolean active() {
            return this.active;
        }

        private double x() {
            return this.x;
        }

        private double y() {
            return this.y;
        }

        private double z() {
            return this.z;
        }

        private float length() {
            return this.length;
        }

        private int startColor() {
            return this.startColor;
        }

        private int fadeColor() {
            return this.fadeColor;
        }

        private int endColor() {
            return this.endColor;
        }

        private int style() {
            return this.style;
        }

        @Override
        public CustomPacketPayload.Type<LaserGroupStatePayload> type() {
            return ID;
        }
    }

    /**
     * Wire layout: int group id, int active, int elapsed ticks, int duration ticks, three doubles
     * x/y/z, int shape, three int colours, 56 bytes in all (16 + 24 + 4 + 12).
     */
    private static final class DroneStatePayload implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<DroneStatePayload> ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("hmcue", "drone_state"));
        private static final StreamCodec<RegistryFriendlyByteBuf, DroneStatePayload> CODEC =
            StreamCodec.ofMember(DroneStatePayload::write, DroneStatePayload::read);

        private final int groupId;
        private final boolean active;
        private final int elapsedTicks;
        private final int durationTicks;
        private final double x;
        private final double y;
        private final double z;
        private final int shape;
        private final int startColor;
        private final int fadeColor;
        private final int endColor;

        private DroneStatePayload(int groupId, boolean active, int elapsedTicks, int durationTicks, double x, double y, double z, int shape, int startColor, int fadeColor, int endColor) {
            this.groupId = groupId;
            this.active = active;
            this.elapsedTicks = elapsedTicks;
            this.durationTicks = durationTicks;
            this.x = x;
            this.y = y;
            this.z = z;
            this.shape = shape;
            this.startColor = startColor;
            this.fadeColor = fadeColor;
            this.endColor = endColor;
        }

        /**
         * The four leading ints are read before the three doubles, matching `write`. Swapping any
         * two same-typed arguments would still decode without error but put values in the wrong
         * fields.
         */
        private static DroneStatePayload read(RegistryFriendlyByteBuf buffer) {
            return new DroneStatePayload(
                buffer.readInt(),
                buffer.readInt() == 1,
                buffer.readInt(),
                buffer.readInt(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt()
            );
        }

        /**
         * Must stay in step with `read`. Adding a field needs the same change in both and in the
         * server's encoder for this identifier.
         */
        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeInt(this.groupId);
            buffer.writeInt(this.active ? 1 : 0);
            buffer.writeInt(this.elapsedTicks);
            buffer.writeInt(this.durationTicks);
            buffer.writeDouble(this.x);
            buffer.writeDouble(this.y);
            buffer.writeDouble(this.z);
            buffer.writeInt(this.shape);
            buffer.writeInt(this.startColor);
            buffer.writeInt(this.fadeColor);
            buffer.writeInt(this.endColor);
        }

        private int groupId() {
            return this.groupId;
        }

        private boolean active() {
            return this.active;
        }

        private int elapsedTicks() {
            return this.elapsedTicks;
        }

        private int durationTicks() {
            return this.durationTicks;
        }

        private double x() {
            return this.x;
        }

        private double y() {
            return this.y;
        }

        private double z() {
            return this.z;
        }

        private int shape() {
            return this.shape;
        }

        private int startColor() {
            return this.startColor;
        }

        private int fadeColor() {
            return this.fadeColor;
        }

        private int endColor() {
            return this.endColor;
        }

        @Override
        public CustomPacketPayload.Type<DroneStatePayload> type() {
            return ID;
        }
    }
}
