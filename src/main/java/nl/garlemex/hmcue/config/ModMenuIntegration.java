/*
 * Registers HMCueOptionsScreen with ModMenu; the factory builds it with ModMenu's current screen
 * as the parent.
 */
package nl.garlemex.hmcue.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return HMCueOptionsScreen::new;
    }
}
