// Stand-in for ModMenu's mod list (ModMenu can't be had here): opens a mod's config screen from
// the modmenu entrypoint's factory, with itself as the parent.
package com.terraformersmc.modmenu.gui;

import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ModsScreen extends Screen {
    public ModsScreen() {
        super(Component.nullToEmpty("Mods"));
    }

    public void openConfig() {
        for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
            Screen config = api.getModConfigScreenFactory().create(this);
            if (config != null) {
                minecraft.setScreenAndShow(config);
                return;
            }
        }
    }
}
