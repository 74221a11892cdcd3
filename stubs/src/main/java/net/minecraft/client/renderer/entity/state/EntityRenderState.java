// Stand-in for Minecraft's EntityRenderState (the host can't be had here): what a renderer
// extracts from an entity for one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public Component nameTag;
    public Vec3 nameTagAttachment;
}
