// Stand-in for Minecraft's Player (the host can't be had here): a named entity of player size.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class Player extends Entity {
    public Player(String name) {
        super(0.6F, 1.8F, 1.62F, true);
        setCustomName(Component.nullToEmpty(name));
    }
}
