// Stand-in for Minecraft's display entities (the host can't be had here): no body, never picked.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

public class Display extends Entity {
    public Display() {
        super(0.0F, 0.0F, 0.0F, false);
    }

    public static class ItemDisplay extends Display {
    }

    public static class TextDisplay extends Display {
        private final Component text;

        public TextDisplay(Component text) {
            this.text = text;
        }

        public Component getText() {
            return text;
        }
    }
}
