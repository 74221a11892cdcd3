/*
 * Checks how the client handles server messages and what it reports back, reading ClientConfig and
 * DisplayVisibilityTracker directly instead of rendering. A message from server.send takes effect
 * only on the next client tick, so every check follows a tick. Reports are read back as ints from
 * what the server received: 1 or 0 for the optimized-loading setting.
 */
package nl.garlemex.hmcue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import host.Server;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Display;
import org.junit.jupiter.api.Test;

class PayloadsTest {
    @Test
    void serverNameTagOverrideIsSetClearedAndDroppedOnLeaving() throws IOException {
        Server server = Host.join();
        server.send("hmcue:nametags_hide");
        Host.CLIENT.tick();
        // 1 marks the forced hide and 0 the automatic mode.
        assertEquals(1, ClientConfig.serverNameTagOverride);
        server.send("hmcue:nametags_auto");
        Host.CLIENT.tick();
        assertEquals(0, ClientConfig.serverNameTagOverride);

        server.send("hmcue:nametags_hide");
        Host.CLIENT.tick();
        // Leaving clears a hide override, so it cannot carry into the next world.
        Host.CLIENT.disconnect();
        Host.CLIENT.tick();
        assertEquals(0, ClientConfig.serverNameTagOverride);
    }

    @Test
    void displayVisibilityIsTrackedOnlyWhileOptimizedLoadingIsOn() throws IOException {
        Server server = Host.join();
        Display display = new Display.ItemDisplay();
        server.send("hmcue:display_hide", display.getUUID());
        Host.CLIENT.tick();
        assertTrue(DisplayVisibilityTracker.shouldHide(display));
        server.send("hmcue:display_show", display.getUUID());
        Host.CLIENT.tick();
        assertFalse(DisplayVisibilityTracker.shouldHide(display));

        // A hide sent while tracking is off is not stored, so switching tracking back on does not
        // hide the display.
        ClientConfig.setOptimizedModelsLoading(false);
        server.send("hmcue:display_hide", display.getUUID());
        Host.CLIENT.tick();
        ClientConfig.setOptimizedModelsLoading(true);
        assertFalse(DisplayVisibilityTracker.shouldHide(display));
    }

    @Test
    void optimizedStateIsReportedOnJoiningOnChangeAndOnRejoining() throws IOException {
        Server server = Host.join();
        // Two ticks still yield one report, so the joining state is sent once rather than every
        // tick.
        Host.CLIENT.tick();
        Host.CLIENT.tick();
        assertEquals(List.of(1), reports(server));

        ClientConfig.setOptimizedModelsLoading(false);
        Host.CLIENT.tick();
        assertEquals(List.of(1, 0), reports(server));

        LocalPlayer player = Host.CLIENT.player;
        Host.CLIENT.disconnect();
        Host.CLIENT.tick();
        // Rejoining with the same player reports again, sending the current 0 although the setting
        // is unchanged.
        server.connect(Host.CLIENT.joinWorld(new ClientLevel(), player, server));
        Host.CLIENT.tick();
        assertEquals(List.of(1, 0, 0), reports(server));
    }

    @Test
    void aFailedReportIsSentAgainOnTheNextTick() throws IOException {
        Server server = Host.join();
        // While the server refuses, nothing is recorded, and the report stays pending until a
        // later tick gets through.
        server.setAccepting(false);
        Host.CLIENT.tick();
        assertEquals(List.of(), reports(server));
        server.setAccepting(true);
        Host.CLIENT.tick();
        assertEquals(List.of(1), reports(server));
    }

    private static List<Integer> reports(Server server) {
        return server.received().stream().map(Server.Received::readInt).toList();
    }
}
