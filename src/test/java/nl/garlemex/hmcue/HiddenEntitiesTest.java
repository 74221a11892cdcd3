/*
 * Checks which name tags and display models reach the submit storage, using one client tick and
 * one rendered frame at a time. The viewer joins at z 0.5 and another player stands at z 10.5, so
 * blocks and entities placed near z 5 sit on the line between them. Each case changes one
 * condition (a block, an entity, riding, a server command or a client setting) and compares the
 * submitted tags or the counted display states.
 */
package nl.garlemex.hmcue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import host.Server;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.DisplayEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class HiddenEntitiesTest {
    /**
     * The exact list nameTags() returns when the other player's tag is drawn.
     */
    private static final List<String> SHOWN = List.of("Other");
    /**
     * Empty, meaning no name tag was submitted at all.
     */
    private static final List<String> HIDDEN = List.of();
    /**
     * Halfway between the viewer at z 0.5 and the other player at z 10.5, one block above their
     * feet at y 64, so a block here lies between them.
     */
    private static final BlockPos BETWEEN = new BlockPos(0, 65, 5);

    @Test
    void anotherPlayersTagHidesBehindSolidBlocksEntitiesAndWhileRiding() throws IOException {
        // Join restores default settings and an empty world, so tags start shown with no server
        // override.
        Host.join();
        Player other = addOther();
        assertEquals(SHOWN, frame().nameTags());

        // Water and short grass leave the tag shown and only stone hides it, so occlusion depends
        // on more than whether the block is non-air.
        Host.CLIENT.level.setBlock(BETWEEN, BlockState.WATER);
        assertEquals(SHOWN, frame().nameTags());
        Host.CLIENT.level.setBlock(BETWEEN, BlockState.SHORT_GRASS);
        assertEquals(SHOWN, frame().nameTags());
        Host.CLIENT.level.setBlock(BETWEEN, BlockState.STONE);
        assertEquals(HIDDEN, frame().nameTags());
        // The stone is cleared again so the entity cases below are not hidden by it.
        Host.CLIENT.level.setBlock(BETWEEN, BlockState.AIR);

        // A cow-sized entity at z 5.5 stands between the two players and hides the tag the way
        // stone does.
        Entity cow = new Entity(0.9F, 1.4F, 1.3F, true);
        cow.setPos(0.5, 64.5, 5.5);
        Host.CLIENT.level.addEntity(cow);
        assertEquals(HIDDEN, frame().nameTags());
        Host.CLIENT.level.removeEntity(cow);
        assertEquals(SHOWN, frame().nameTags());

        // The boat sits at the other player's own spot rather than between the players, so the
        // hidden tag comes from riding, and stopRiding brings it back.
        Entity boat = new Entity(1.4F, 0.5F, 0.3F, true);
        boat.setPos(0.5, 64.0, 10.5);
        Host.CLIENT.level.addEntity(boat);
        other.startRiding(boat);
        assertEquals(HIDDEN, frame().nameTags());
        other.stopRiding();
        assertEquals(SHOWN, frame().nameTags());
    }

    @Test
    void theServerOverrideAndTheSettingDecideAndATextDisplayFollowsItsRider() throws IOException {
        Server server = Host.join();
        Player other = addOther();
        // The text display rides the other player and is counted by texts(). It is drawn or hidden
        // together with that player's tag.
        Display.TextDisplay label = new Display.TextDisplay(Component.nullToEmpty("Team red"));
        Host.CLIENT.level.addEntity(label);
        label.startRiding(other);
        assertEquals(1, texts(frame()));

        // The server override hides both the tag and the riding text even with a clear view, and
        // nametags_auto hands the decision back to occlusion.
        server.send("hmcue:nametags_hide");
        SubmitNodeStorage forced = frame();
        assertEquals(HIDDEN, forced.nameTags());
        assertEquals(0, texts(forced));
        server.send("hmcue:nametags_auto");
        assertEquals(SHOWN, frame().nameTags());

        Host.CLIENT.level.setBlock(BETWEEN, BlockState.STONE);
        SubmitNodeStorage blocked = frame();
        assertEquals(HIDDEN, blocked.nameTags());
        assertEquals(0, texts(blocked));
        // With the setting off, the tag and the text display both show even behind stone.
        ClientConfig.setNameTagsEnabled(false);
        SubmitNodeStorage off = frame();
        assertEquals(SHOWN, off.nameTags());
        assertEquals(1, texts(off));
    }

    @Test
    void aDisplayHiddenByTheServerIsNotDrawnWhileOptimizedLoadingIsOn() throws IOException {
        Server server = Host.join();
        Display.ItemDisplay statue = new Display.ItemDisplay();
        statue.setPos(3.5, 64.0, 3.5);
        Host.CLIENT.level.addEntity(statue);

        // A hide by UUID removes the model from the next frame, and a show brings it back.
        server.send("hmcue:display_hide", statue.getUUID());
        assertEquals(0, displays(frame()));
        server.send("hmcue:display_show", statue.getUUID());
        assertEquals(1, displays(frame()));

        server.send("hmcue:display_hide", statue.getUUID());
        // This frame applies the hide before the setting changes, so the next assertion shows that
        // turning optimized loading off reveals a display that is already hidden.
        frame();
        ClientConfig.setOptimizedModelsLoading(false);
        assertEquals(1, displays(frame()));
        // A hide sent while optimized loading is off has no effect.
        server.send("hmcue:display_hide", statue.getUUID());
        assertEquals(1, displays(frame()));
    }

    private static Player addOther() {
        Player other = new Player("Other");
        other.setPos(0.5, 64.0, 10.5);
        Host.CLIENT.level.addEntity(other);
        return other;
    }

    /** A tick, as between frames, then a frame. */
    private static SubmitNodeStorage frame() {
        // The tick applies queued server messages and setting changes before renderFrame extracts
        // and submits the states.
        Host.CLIENT.tick();
        return Host.CLIENT.renderFrame(0.0F);
    }

    private static long texts(SubmitNodeStorage frame) {
        // Text displays are told apart from other displays by a non-null text field on the render
        // state.
        return frame.models().stream().filter(state -> state instanceof DisplayEntityRenderState display && display.text != null).count();
    }

    private static long displays(SubmitNodeStorage frame) {
        // The complement of texts(): display states without text, such as the item display placed
        // in the third case.
        return frame.models().stream().filter(state -> state instanceof DisplayEntityRenderState display && display.text == null).count();
    }
}
