// Stand-in for Minecraft's Screen (the host can't be had here): a title and the widgets init()
// adds, which can be listed as text and pressed.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    public int width;
    public int height;
    private final List<Button> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        this.widgets.clear();
        init();
    }

    protected void init() {
    }

    public void onClose() {
        minecraft.setScreenAndShow(null);
    }

    protected <T extends Button> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<Button> widgets() {
        return widgets;
    }

    /** The first widget with the given label at or after the given index. */
    public Button widget(String label, int from) {
        for (int i = from; i < widgets.size(); i++) {
            if (widgets.get(i).getMessage().getString().equals(label)) {
                return widgets.get(i);
            }
        }
        throw new IllegalArgumentException("No widget " + label);
    }

    public String listText() {
        StringBuilder text = new StringBuilder(title.getString()).append('\n');
        for (Button widget : widgets) {
            text.append("  ").append(widget).append('\n');
        }
        return text.toString();
    }
}
