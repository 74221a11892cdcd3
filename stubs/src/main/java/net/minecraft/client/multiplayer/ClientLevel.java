// Stand-in for Minecraft's ClientLevel (the host can't be had here): block states by position,
// the entities in it and the day clock.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel {
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private long clockTime;

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos.asLong(), BlockState.AIR);
    }

    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos.asLong(), state);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }

    public long getOverworldClockTime() {
        return clockTime;
    }

    public void setOverworldClockTime(long time) {
        this.clockTime = time;
    }

    /** Packed block and sky light: full sky light where the block is open, none inside a block. */
    public int getLightCoords(BlockPos pos) {
        return getBlockState(pos).isAir() ? 15 << 20 : 0;
    }

    /** One game tick of the world: the clock moves on. */
    public void tick() {
        clockTime++;
    }
}
