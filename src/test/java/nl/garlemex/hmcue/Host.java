package nl.garlemex.hmcue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import host.Server;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/** The stand-in client, started once per test run; the loader has applied the mixins. */
final class Host {
    static final Minecraft CLIENT = new Minecraft("gl");

    private Host() {
    }

    /** Leaves any world, restores the default settings and joins a new, empty world. */
    static Server join() throws IOException {
        // Leaving and ticking first drops the old connection's state before the config is
        // reloaded.
        CLIENT.disconnect();
        CLIENT.tick();
        // With no file, load() falls back to the default settings.
        Files.deleteIfExists(Path.of("config", "hmcue.properties"));
        ClientConfig.load();
        LocalPlayer player = new LocalPlayer("Viewer");
        // Tests place every other entity relative to this viewer position.
        player.setPos(0.5, 64.0, 0.5);
        Server server = new Server();
        server.connect(CLIENT.joinWorld(new ClientLevel(), player, server));
        return server;
    }
}
