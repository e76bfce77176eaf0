// Stand-in for Minecraft's screen, only the members the mods call.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.neoforged.neoforge.client.ClientCommandHandler;

public abstract class Screen implements GuiEventListener {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public Component getNarrationMessage() {
        return title;
    }

    /** Sets the screen up for a window of that size and builds its widgets anew. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        children.clear();
        init();
    }

    protected void init() {}

    protected <T extends GuiEventListener> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    /** The live list of the screen's widgets. */
    public List<GuiEventListener> children() {
        return children;
    }

    /** Draws the screen's own text; the text-only client draws no background or widgets. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    public void tick() {}

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    /** Runs the click action of a piece of text: opens its address or runs its command. */
    public boolean handleComponentClicked(Style style) {
        ClickEvent click = style == null ? null : style.getClickEvent();
        if (click == null) return false;
        if (click.getAction() == ClickEvent.Action.OPEN_URL) {
            Util.getPlatform().openUri(click.getValue());
        } else {
            ClientCommandHandler.runCommand(click.getValue().replaceFirst("^/", ""));
        }
        return true;
    }
}
