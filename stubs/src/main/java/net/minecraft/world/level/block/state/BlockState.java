// Stand-in for Minecraft's BlockState (the host can't be had here): the four kinds of block a
// stand-in world holds.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.material.FluidState;

public class BlockState {
    /**
     * Each flag is fixed per constant, where the game's states take them from their block.
     */
    public static final BlockState AIR = new BlockState(true, true, FluidState.EMPTY);
    public static final BlockState STONE = new BlockState(false, false, FluidState.EMPTY);
    public static final BlockState WATER = new BlockState(false, true, FluidState.WATER);
    public static final BlockState SHORT_GRASS = new BlockState(false, true, FluidState.EMPTY);

    private final boolean air;
    private final boolean replaceable;
    private final FluidState fluid;

    private BlockState(boolean air, boolean replaceable, FluidState fluid) {
        this.air = air;
        this.replaceable = replaceable;
        this.fluid = fluid;
    }

    public boolean isAir() {
        return air;
    }

    public FluidState getFluidState() {
        return fluid;
    }

    public boolean canBeReplaced() {
        return replaceable;
    }
}
