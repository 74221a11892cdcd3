// The start's example: plays the show server's part against the stand-in client and prints what
// each job produced. Not part of the mod.
package host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.SortedSet;
import java.util.TreeSet;

import com.mojang.blaze3d.shaders.ShaderType;
import com.terraformersmc.modmenu.gui.ModsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.DisplayEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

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

        level.setOverworldClockTime(18000L);
        server.send("hmcue:fountain_spawn", 1, -6.5, 64.0, 12.5, 8.0F, 1, 0, 0, 0xFF3048, 0xFFC040, 0xFFFFFF);
        server.send("hmcue:fountain_spawn", 2, 6.5, 64.0, 12.5, 4.0F, 1, 0, 6, 0x42E8FF, 0x9C5CFF, 0x2040FF);
        for (int tick = 0; tick < 30; tick++) {
            client.tick();
        }
        StringBuilder jets = new StringBuilder(client.particleEngine.getParticles().size() + " end rods live");
        for (double jetX : new double[] {-6.5, 6.5}) {
            SortedSet<String> colours = new TreeSet<>();
            for (Particle particle : client.particleEngine.getParticles()) {
                SingleQuadParticle.QuadParticleRenderState state = ((SingleQuadParticle) particle).extract(0.0F);
                if (Math.abs(state.x() - jetX) < 4.0) {
                    colours.add(String.format("#%06X", state.rgb()));
                }
            }
            jets.append("\njet at x=").append(jetX).append(": ").append(colours.size()).append(" colours, from ")
                    .append(colours.first()).append(" to ").append(colours.last());
        }
        print("Stage jets (a plain jet and a ring)", jets.toString());

        server.send("hmcue:nametags_auto");
        Player friend = new Player("Friend");
        friend.setPos(0.5, 64.0, 10.5);
        level.addEntity(friend);
        client.tick();
        SubmitNodeStorage clear = client.renderFrame(0.0F);
        level.setBlock(new BlockPos(0, 65, 5), BlockState.STONE);
        client.tick();
        SubmitNodeStorage blocked = client.renderFrame(0.0F);
        server.send("hmcue:display_show", statue.getUUID());
        client.tick();
        SubmitNodeStorage shown = client.renderFrame(0.0F);
        print("Name tags and displays", "name tags in clear sight: " + clear.nameTags()
                + "\nname tags with a stone block between: " + blocked.nameTags()
                + "\ndisplay entities drawn while the server hides the statue: " + displays(clear)
                + "\ndisplay entities drawn after display_show: " + displays(shown));
        level.removeEntity(friend);

        player.setPos(-372.5, 150.0, -1600.5);
        player.setRot(180.0F, 0.0F);
        server.send("hmcue:laser_group_state", 1, 1, -372.5, 150.0, -1620.5, 60.0F, 0x42E8FF, 0x9C5CFF, 0xFF3048, 1);
        server.send("hmcue:drone_state", 1, 1, 200, 2000, -372.5, 110.0, -1660.5, 0, 0x74D9FF, 0xC599FF, 0xFFF4C2);
        server.send("hmcue:projection_state", 1, 200, 4000, 0x263B62, 0x6F93A6, 0x514565);
        for (int tick = 0; tick < 30; tick++) {
            client.tick();
            pause(50);
        }
        StringBuilder vertices = new StringBuilder();
        client.renderFrame(0.0F).vertices().forEach((type, list) ->
                vertices.append(type.name()).append(' ').append(type.texture()).append(": ").append(list.size()).append(" vertices\n"));
        print("One frame: lasers, a drone formation and the castle projection", vertices.toString());

        ModsScreen mods = new ModsScreen();
        client.setScreenAndShow(mods);
        mods.openConfig();
        print("Settings, opened through ModMenu", client.screen.listText());
        client.screen.widget("Smooth texture fade", 0).press();
        print("After pressing Smooth texture fade: config/hmcue.properties", read(Path.of("config", "hmcue.properties")));
        System.out.println("translucent entity fragment shader patched: " + patched(client));
        client.screen.widget("Reset", 3).press();
        System.out.println("after Reset on that row, patched: " + patched(client));
    }

    private static boolean patched(Minecraft client) {
        return client.getShaderManager().compiled("rendertype_entity_translucent", ShaderType.FRAGMENT)
                .contains("hmcue_decode_alpha_marker(vertexColor)");
    }

    private static long displays(SubmitNodeStorage frame) {
        return frame.models().stream().filter(state -> state instanceof DisplayEntityRenderState).count();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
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
