// Stand-in for Minecraft's display entity render state (the host can't be had here).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

public class DisplayEntityRenderState extends EntityRenderState {
    public Component text;
}
