/*
 * Builds a settings screen with four on/off options stored in the static fields of ClientConfig.
 * Each option row has three buttons: a label, a value and a reset. The label and value buttons
 * both run the option's toggle, and the reset button runs its reset action. Every toggle or reset
 * writes to ClientConfig and then swaps in a fresh copy of this screen, so the labels show the new
 * values. Only Done calls ClientConfig.save; Back and Escape return to the parent screen without
 * saving.
 */
package nl.garlemex.hmcue.config;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import nl.garlemex.hmcue.ClientConfig;
import nl.garlemex.hmcue.HMCueClient;

public class HMCueOptionsScreen extends Screen {
  private static final String TITLE_HIDE_NAME_TAGS = "Hide playername tags";
  private static final String TOOLTIP_HIDE_NAME_TAGS = "Hides playername tags when blocked by blocks, entities, vehicles, or by server conditions.";

  private static final String TITLE_SMOOTH_TEXTURE_FADE = "Smooth texture fade";
  private static final String TOOLTIP_SMOOTH_TEXTURE_FADE = "Makes textures with multiple transparency values fade smoothly.";

  private static final String TITLE_OPTIMIZED_MODEL_LOADING = "Optimized model loading";
  private static final String TOOLTIP_OPTIMIZED_MODEL_LOADING = "Loads models only in certain areas so your game does not keep every model loaded all the time.";

  private static final String TITLE_CASTLE_PROJECTIONS = "Castle projections";
  private static final String TOOLTIP_CASTLE_PROJECTIONS = "Shows synchronized, client-side projection mapping on the Disneyland Paris castle.";

  /**
   * Screen shown again on Back, Done or Escape, and passed on to every rebuilt copy of this
   * screen.
   */
  private final Screen parent;

  public HMCueOptionsScreen(Screen parent) {
    super(text("HMCue Settings"));
    this.parent = parent;
    // Runs before init, which reads the ClientConfig fields to label the value buttons.
    ClientConfig.load();
  }

  @Override
  protected void init() {
    int centerX = this.width / 2;
    // Clamps the row width to between 260 and 390 pixels. For example, a width of 480 gives 390,
    // and a width of 300 gives 236, which is raised to 260.
    int totalWidth = Math.min(390, Math.max(260, this.width - 64));
    int left = centerX - totalWidth / 2;
    int rowHeight = 20;
    int rowGap = 24;
    int gap = 5;
    int resetWidth = 50;
    int valueWidth = 58;
    // With totalWidth 390, the label gets 390 - 58 - 50 - 10 = 272 pixels, and the value and reset
    // buttons each follow after a 5-pixel gap.
    int labelWidth = totalWidth - valueWidth - resetWidth - gap * 2;
    int valueX = left + labelWidth + gap;
    int resetX = valueX + valueWidth + gap;
    // Places the first row at one fifth of the height, held between 44 and 72. For example, a
    // height of 240 gives 48.
    int startY = Math.max(44, Math.min(72, this.height / 5));

    // Rows are 24 pixels apart and each button is 20 pixels tall, leaving a 4-pixel gap between
    // rows.
    addRow(left, startY, labelWidth, valueX, valueWidth, resetX, resetWidth, TITLE_HIDE_NAME_TAGS, ClientConfig.nameTagsEnabled,
        TOOLTIP_HIDE_NAME_TAGS, this::toggleNameTags, () -> {
          ClientConfig.resetNameTags();
          refresh();
        });

    // This reset also reloads resources, matching toggleAlphaFade, so the reset fade setting is
    // applied.
    addRow(left, startY + rowGap, labelWidth, valueX, valueWidth, resetX, resetWidth, TITLE_SMOOTH_TEXTURE_FADE, ClientConfig.alphaFadeEnabled,
        TOOLTIP_SMOOTH_TEXTURE_FADE, this::toggleAlphaFade, () -> {
          ClientConfig.resetAlphaFade();
          HMCueClient.reloadResourcesBestEffort();
          refresh();
        });

    addRow(left, startY + rowGap * 2, labelWidth, valueX, valueWidth, resetX, resetWidth, TITLE_OPTIMIZED_MODEL_LOADING, ClientConfig.optimizedModelsLoading,
        TOOLTIP_OPTIMIZED_MODEL_LOADING, this::toggleOptimizedModels, () -> {
          ClientConfig.resetOptimizedModelsLoading();
          refresh();
        });

	addRow(left, startY + rowGap * 3, labelWidth, valueX, valueWidth, resetX, resetWidth, TITLE_CASTLE_PROJECTIONS, ClientConfig.castleProjectionsEnabled,
	        TOOLTIP_CASTLE_PROJECTIONS, this::toggleCastleProjections, () -> {
	          ClientConfig.resetCastleProjections();
	          refresh();
	        });

    int bottomY = this.height - 30;
    // For totalWidth 390, (390 - 5) / 2 = 192 is capped at 142. Because gap / 2 is integer 2, the
    // two buttons sit 4 pixels apart around centerX.
    int buttonWidth = Math.min(142, (totalWidth - gap) / 2);
    this.addRenderableWidget(button(centerX - buttonWidth - gap / 2, bottomY, buttonWidth, rowHeight, "Back",
        "Return to ModMenu.", () -> Minecraft.getInstance().setScreenAndShow(parent)));
    this.addRenderableWidget(button(centerX + gap / 2, bottomY, buttonWidth, rowHeight, "Done",
        "Save the current HMCue options and close this screen.", () -> {
          ClientConfig.save();
          Minecraft.getInstance().setScreenAndShow(parent);
        }));
  }

  /**
   * Row buttons are always 20 pixels tall. The value button's text is fixed when the row is built,
   * which is why each action ends by rebuilding the screen.
   */
  private void addRow(int left, int y, int labelWidth, int valueX, int valueWidth, int resetX, int resetWidth,
                      String label, boolean value, String tooltip, Runnable toggle, Runnable reset) {
    this.addRenderableWidget(button(left, y, labelWidth, 20, label, tooltip, toggle));
    this.addRenderableWidget(button(valueX, y, valueWidth, 20, yesNo(value), tooltip, toggle));
    this.addRenderableWidget(button(resetX, y, resetWidth, 20, "Reset", "Reset this option to its default value.", reset));
  }

  private void toggleNameTags() {
    ClientConfig.setNameTagsEnabled(!ClientConfig.nameTagsEnabled);
    refresh();
  }

  /**
   * Reloads resources after flipping the setting, so the change to texture fading is applied.
   */
  private void toggleAlphaFade() {
    ClientConfig.setAlphaFadeEnabled(!ClientConfig.alphaFadeEnabled);
    HMCueClient.reloadResourcesBestEffort();
    refresh();
  }

  private void toggleOptimizedModels() {
    ClientConfig.setOptimizedModelsLoading(!ClientConfig.optimizedModelsLoading);
    refresh();
  }

  private void toggleCastleProjections() {
    ClientConfig.setCastleProjectionsEnabled(!ClientConfig.castleProjectionsEnabled);
    refresh();
  }

  @Override
  public void onClose() {
    Minecraft.getInstance().setScreenAndShow(parent);
  }

  private Button button(int x, int y, int width, int height, String label, String tooltip, Runnable action) {
    return Button.builder(text(label), button -> action.run())
        .bounds(x, y, width, height)
        .tooltip(Tooltip.create(text(tooltip)))
        .build();
  }

  /**
   * Replaces this screen with a new instance rather than editing the widgets. The new instance
   * reloads the config and relabels every row.
   */
  private void refresh() {
    Minecraft.getInstance().setScreenAndShow(new HMCueOptionsScreen(parent));
  }

  private static String yesNo(boolean value) {
    return value ? "On" : "Off";
  }

  private static Component text(String value) {
    // Turns a null string into an empty component instead of failing.
    return Component.nullToEmpty(value);
  }
}
