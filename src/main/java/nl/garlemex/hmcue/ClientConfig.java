/*
 * Holds the client's feature toggles as public static flags that other code reads directly, and
 * saves the four boolean ones to config/hmcue.properties. load reads the file, uses the defaults
 * for missing keys and writes everything back. Each setter or reset changes one flag, runs any
 * refresh that depends on it, then saves. The server name tag override is kept in memory only.
 */
package nl.garlemex.hmcue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class ClientConfig {
    private static final Path CONFIG_PATH = Path.of("config", "hmcue.properties");
    public static final boolean DEFAULT_NAMETAGS_ENABLED = true;
    public static final boolean DEFAULT_ALPHA_FADE_ENABLED = true;
    public static final boolean DEFAULT_OPTIMIZED_MODELS_ENABLED = true;
    public static final boolean DEFAULT_CASTLE_PROJECTIONS_ENABLED = true;

    /**
     * Volatile because other classes read these without a lock; the synchronized methods only make
     * each change and its save happen together.
     */
    public static volatile boolean nameTagsEnabled = DEFAULT_NAMETAGS_ENABLED;
    public static volatile boolean alphaFadeEnabled = DEFAULT_ALPHA_FADE_ENABLED;
    public static volatile boolean optimizedModelsLoading = DEFAULT_OPTIMIZED_MODELS_ENABLED;
    public static volatile boolean castleProjectionsEnabled = DEFAULT_CASTLE_PROJECTIONS_ENABLED;
    /**
     * Stays 0 until applyServerNameTagOverride sets it; save never writes it to the file.
     */
    public static volatile int serverNameTagOverride = 0;

    private ClientConfig() {
    }

    public static synchronized void load() {
        Properties props = new Properties();
        try {
            // If this or any later I/O step throws, the catch skips both the assignments and the
            // save, so the flags keep their current values.
            Files.createDirectories(CONFIG_PATH.getParent());
            if (Files.exists(CONFIG_PATH)) {
                try (InputStream input = Files.newInputStream(CONFIG_PATH)) {
                    props.load(input);
                }
            }

            // parseBoolean returns true only for "true" in any letter case, so a value like "yes"
            // turns the feature off, while a missing key uses its default.
            nameTagsEnabled = Boolean.parseBoolean(props.getProperty("nametags.enabled", Boolean.toString(DEFAULT_NAMETAGS_ENABLED)));
            alphaFadeEnabled = Boolean.parseBoolean(props.getProperty("alphaFade.enabled", Boolean.toString(DEFAULT_ALPHA_FADE_ENABLED)));
            optimizedModelsLoading = Boolean.parseBoolean(props.getProperty("optimizedModels.enabled", Boolean.toString(DEFAULT_OPTIMIZED_MODELS_ENABLED)));
            castleProjectionsEnabled = Boolean.parseBoolean(props.getProperty("castleProjections.enabled", Boolean.toString(DEFAULT_CASTLE_PROJECTIONS_ENABLED)));
            serverNameTagOverride = 0;
            save();
        } catch (IOException ignored) {
        }
    }

    public static synchronized void save() {
        Properties props = new Properties();
        props.setProperty("nametags.enabled", Boolean.toString(nameTagsEnabled));
        props.setProperty("alphaFade.enabled", Boolean.toString(alphaFadeEnabled));
        props.setProperty("optimizedModels.enabled", Boolean.toString(optimizedModelsLoading));
        props.setProperty("castleProjections.enabled", Boolean.toString(castleProjectionsEnabled));
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            // newOutputStream truncates the old file; a failure is swallowed, so the in-memory
            // flags stay changed but are not saved.
            try (OutputStream output = Files.newOutputStream(CONFIG_PATH)) {
                props.store(output, "HMCue client config");
            }
        } catch (IOException ignored) {
        }
    }

    public static synchronized void setNameTagsEnabled(boolean enabled) {
        nameTagsEnabled = enabled;
        save();
    }

    public static synchronized void setAlphaFadeEnabled(boolean enabled) {
        alphaFadeEnabled = enabled;
        save();
    }

    public static synchronized void setOptimizedModelsLoading(boolean enabled) {
        optimizedModelsLoading = enabled;
        // The hidden set and the optimized state are reset so that no decision made under the old
        // setting outlives the toggle.
        DisplayVisibilityTracker.clear();
        ClientPayloads.markOptimizedStateDirty();
        save();
    }

    public static synchronized void resetNameTags() {
        nameTagsEnabled = DEFAULT_NAMETAGS_ENABLED;
        save();
    }

    public static synchronized void resetAlphaFade() {
        alphaFadeEnabled = DEFAULT_ALPHA_FADE_ENABLED;
        save();
    }

    public static synchronized void resetOptimizedModelsLoading() {
        optimizedModelsLoading = DEFAULT_OPTIMIZED_MODELS_ENABLED;
        DisplayVisibilityTracker.clear();
        ClientPayloads.markOptimizedStateDirty();
        save();
    }

    public static synchronized void setCastleProjectionsEnabled(boolean enabled) {
        castleProjectionsEnabled = enabled;
        CastleProjectionController.onConfigChanged();
        save();
    }

    public static synchronized void resetCastleProjections() {
        castleProjectionsEnabled = DEFAULT_CASTLE_PROJECTIONS_ENABLED;
        CastleProjectionController.onConfigChanged();
        save();
    }

    public static void applyServerNameTagOverride(int mode) {
        // Out-of-range modes become 0, so 3 or -1 both store 0; unlike the setters above, this is
        // neither synchronized nor saved.
        if (mode < 0 || mode > 2) {
            mode = 0;
        }
        serverNameTagOverride = mode;
    }
}
