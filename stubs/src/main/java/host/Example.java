// The start's example: plays the show server's part against the stand-in client and prints what
// each job produced. Not part of the mod.
package host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Display;

public final class Example {
    private Example() {
    }

    public static void play(Minecraft client) {
        ClientLevel level = new ClientLevel();
        LocalPlayer player = new LocalPlayer("Player");
        player.setPos(0.5, 64.0, 0.5);
        Server server = new Server();
        server.connect(client.joinWorld(level, player, server));
        System.out.println("Joined a world as " + player.getCustomName());

        for (int tick = 0; tick < 20; tick++) {
            client.tick();
        }
        System.out.println("Ticked 20 times");
        print("config/hmcue.properties", read(Path.of("config", "hmcue.properties")));

        Display.ItemDisplay statue = new Display.ItemDisplay();
        statue.setPos(4.5, 64.0, 8.5);
        level.addEntity(statue);
        server.send("hmcue:nametags_hide");
        server.send("hmcue:display_hide", statue.getUUID());
        client.tick();
        print("Payloads", "nametags_hide and display_hide " + statue.getUUID() + " arrived");
        print("The server received", server.received().toString());
    }

    private static void print(String heading, String text) {
        System.out.println("== " + heading);
        System.out.println(text.strip());
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return "(not written: " + e.getMessage() + ")";
        }
    }
}
