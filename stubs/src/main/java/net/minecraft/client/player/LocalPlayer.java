// Stand-in for Minecraft's LocalPlayer (the host can't be had here): the player at this client.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(String name) {
        super(name);
    }
}
