/*
 * Checks the shader patch the smooth-fade option applies, the settings screen reached from the mod
 * list, and how the properties file is written and read back. Host.join deletes the file and
 * reloads defaults, so each case starts with all four options on. The screen is driven by widget
 * labels plus a start index that picks among same-named buttons, with rows laid out three widgets
 * apart.
 */
package nl.garlemex.hmcue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.mojang.blaze3d.shaders.ShaderType;
import com.terraformersmc.modmenu.gui.ModsScreen;
import host.Server;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class SettingsTest {
    /**
     * The patched line multiplies the texture sample by the marker decode of the vertex colour and
     * by ColorModulator.
     */
    private static final String PATCHED = "texture(Sampler0, texCoord0) * hmcue_decode_alpha_marker(vertexColor) * ColorModulator;";
    private static final Path CONFIG = Path.of("config", "hmcue.properties");

    @Test
    void theTranslucentEntityFragmentShaderComesOutPatchedOnBothBackends() throws IOException {
        Host.join();
        // Both a GL and a Vulkan client must produce the patch after a resource reload recompiles
        // their shaders.
        for (Minecraft client : List.of(Host.CLIENT, new Minecraft("vulkan"))) {
            client.reloadResourcePacks();
            ShaderManager shaders = client.getShaderManager();
            String fragment = shaders.compiled("rendertype_entity_translucent", ShaderType.FRAGMENT);
            assertTrue(fragment.contains(PATCHED));
            // In GLSL a function must be declared before main can call it.
            assertTrue(fragment.indexOf("vec4 hmcue_decode_alpha_marker") < fragment.indexOf("void main"));
            // Only the translucent entity fragment is changed; its vertex stage and the text
            // fragment compile exactly as their sources.
            assertEquals(source("rendertype_entity_translucent", ShaderType.VERTEX, shaders),
                    shaders.compiled("rendertype_entity_translucent", ShaderType.VERTEX));
            assertEquals(source("rendertype_text", ShaderType.FRAGMENT, shaders),
                    shaders.compiled("rendertype_text", ShaderType.FRAGMENT));
        }
    }

    @Test
    void theSettingsScreenTogglesResetsAndPersistsEachOption() throws IOException {
        Server server = Host.join();
        Host.CLIENT.tick();
        ModsScreen mods = new ModsScreen();
        Host.CLIENT.setScreenAndShow(mods);
        mods.openConfig();

        // Label and value buttons both toggle, so pressing the label, then "Off", then "On" flips
        // three times and leaves name-tag hiding off.
        press("Hide playername tags", 0);
        press("Off", 0);
        press("On", 0);
        assertFalse(ClientConfig.nameTagsEnabled);
        // Turning the fade off recompiles shaders at once, so the fragment loses the patch.
        press("Smooth texture fade", 0);
        assertFalse(translucentFragment().contains(PATCHED));
        press("Optimized model loading", 0);
        press("Castle projections", 0);
        assertEquals(List.of("Off", "Off", "Off", "Off"), values());
        // The server got the join report 1, then 0 from the optimized-loading toggle. The other
        // three options report nothing.
        assertEquals(List.of(1, 0), server.received().stream().map(Server.Received::readInt).toList());
        String saved = Files.readString(CONFIG);
        assertTrue(saved.contains("nametags.enabled=false") && saved.contains("alphaFade.enabled=false")
                && saved.contains("optimizedModels.enabled=false") && saved.contains("castleProjections.enabled=false"));

        // Changing the field and reloading restores the saved false, showing that load reads the
        // written file.
        ClientConfig.nameTagsEnabled = true;
        ClientConfig.load();
        assertFalse(ClientConfig.nameTagsEnabled);

        for (int row = 0; row < 4; row++) {
            // Each row's Reset sits three widgets after the previous row's, so searching from row
            // × 3 finds that row's button.
            press("Reset", row * 3);
        }
        assertEquals(List.of("On", "On", "On", "On"), values());
        assertTrue(translucentFragment().contains(PATCHED));
        // Resetting optimized loading to on sends one more report, 1.
        assertEquals(List.of(1, 0, 1), server.received().stream().map(Server.Received::readInt).toList());

        // Both Back and Done return to the same mod list screen that opened the settings.
        press("Back", 0);
        assertSame(mods, Host.CLIENT.screen);
        mods.openConfig();
        press("Done", 0);
        assertSame(mods, Host.CLIENT.screen);
    }

    @Test
    void aMisspeltValueInTheFileReadsAsOff() throws IOException {
        Host.join();
        // "ture" reads as off and is written back as false, while the upper-case "TRUE" still
        // reads as on.
        Files.writeString(CONFIG, "nametags.enabled=ture\nalphaFade.enabled=TRUE\n");
        ClientConfig.load();
        assertFalse(ClientConfig.nameTagsEnabled);
        assertTrue(ClientConfig.alphaFadeEnabled);
        assertTrue(Files.readString(CONFIG).contains("nametags.enabled=false"));
    }

    private static void press(String label, int from) {
        // Presses the first widget with this label found at or after index from.
        Host.CLIENT.screen.widget(label, from).press();
    }

    /** The value button of each row, in row order. */
    private static List<String> values() {
        Screen screen = Host.CLIENT.screen;
        // Indices 1, 4, 7 and 10 are the middle widget of each three-widget row.
        return List.of(1, 4, 7, 10).stream().map(index -> screen.widgets().get(index).getMessage().getString()).toList();
    }

    private static String translucentFragment() {
        return Host.CLIENT.getShaderManager().compiled("rendertype_entity_translucent", ShaderType.FRAGMENT);
    }

    private static String source(String shader, ShaderType type, ShaderManager shaders) {
        return shaders.source(Identifier.fromNamespaceAndPath("minecraft", "core/" + shader), type);
    }
}
