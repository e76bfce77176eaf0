/*
 * A three-paragraph notice about missing media dependencies with three choices: automatic install,
 * manual download instructions, or declining back to the previous screen. All three buttons start
 * disabled, and tick() enables them after a countdown. Escape does nothing, so the user must read
 * the notice and pick a button. The install screen receives this screen's own parent, so leaving
 * it skips past this notice. The manual screen receives this screen, so its back button returns
 * here.
 */
package com.rennodor.analoglib.client.gui.dependency;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class DependencyWelcomeScreen extends Screen {

    /**
     * The screen to return to. It may be null, in which case returning closes the screen and goes
     * back to gameplay.
     */
    private final Screen lastScreen;
    private final Component message1;
    private final Component message2;
    private final Component message3;
    private MultiLineLabel messageLabel1;
    private MultiLineLabel messageLabel2;
    private MultiLineLabel messageLabel3;

    /**
     * Counts down once per tick from 30; the buttons stay inactive until it reaches 0.
     */
    private int ticksUntilEnable;
    private Button installButton;
    private Button manualButton;
    private Button declineButton;

    public DependencyWelcomeScreen(Screen lastScreen) {
        super(Component.translatable("gui.analoglib.welcome.title")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        this.lastScreen = lastScreen;
        this.message1 = Component.translatable("gui.analoglib.welcome.message");
        this.message2 = Component.translatable("gui.analoglib.welcome.message2");
        this.message3 = Component.translatable("gui.analoglib.welcome.message3");
        this.ticksUntilEnable = 30;
    }

    @Override
    public Component getNarrationMessage() {
        return CommonComponents.joinForNarration(super.getNarrationMessage(), message1, message2, message3);
    }

    @Override
    protected void init() {
        super.init();

        int buttonWidth = 200;
        int buttonHeight = 20;
        int centerX = width / 2;
        // The buttons start at half the height and stack 24 pixels apart. On a 240-high window
        // they sit at 120, 144 and 168.
        int currentY = height / 2;

        int centerButton = centerX - buttonWidth / 2;

        installButton = addRenderableWidget(Button.builder(Component.translatable("gui.analoglib.welcome.install").withStyle(ChatFormatting.GREEN),
                btn -> Minecraft.getInstance().setScreen(new DependencyProgressScreen(lastScreen)))
                .bounds(centerButton, currentY, buttonWidth, buttonHeight).build());
        currentY += buttonHeight + 4;

        manualButton = addRenderableWidget(Button.builder(Component.translatable("gui.analoglib.welcome.manual"),
                btn -> Minecraft.getInstance().setScreen(new ManualDownloadScreen(this)))
                .bounds(centerButton, currentY, buttonWidth, buttonHeight).build());
        currentY += buttonHeight + 4;

        declineButton = addRenderableWidget(Button.builder(Component.translatable("gui.analoglib.welcome.decline"),
                btn -> Minecraft.getInstance().setScreen(lastScreen))
                .bounds(centerButton, currentY, buttonWidth, buttonHeight).build());

        // Wrapped to the width less 50, which leaves a 25-pixel margin on each side when centred.
        messageLabel1 = MultiLineLabel.create(font, message1, width - 50);
        messageLabel2 = MultiLineLabel.create(font, message2, width - 50);
        messageLabel3 = MultiLineLabel.create(font, message3, width - 50);

        // init runs again on resize and rebuilds the buttons, which are active by default, so the
        // current countdown state has to be applied again here.
        activateIfReady();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.render(graphics, mouseX, mouseY, partialTicks);
        graphics.drawCenteredString(font, title, width / 2, 25, 0xFFFFFF);

        int currentY = 48;
        messageLabel1.renderCentered(graphics, width / 2, currentY);
        // Each wrapped line advances 10 pixels, plus a gap after the label. A 3-line first message
        // moves the next one from 48 to 84.
        currentY += messageLabel1.getLineCount() * 10 + 6;

        messageLabel2.renderCentered(graphics, width / 2, currentY);
        currentY += messageLabel2.getLineCount() * 10 + 10;

        messageLabel3.renderCentered(graphics, width / 2, currentY);
    }

    @Override
    public void tick() {
        super.tick();
        if (ticksUntilEnable > 0) {
            ticksUntilEnable--;
            activateIfReady();
        }
    }

    private void activateIfReady() {
        // The null checks cover a tick that runs before init has created the buttons.
        boolean active = ticksUntilEnable <= 0;
        if (installButton != null) installButton.active = active;
        if (manualButton != null) manualButton.active = active;
        if (declineButton != null) declineButton.active = active;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape is ignored, so the screen can only be left through one of its buttons.
        return false;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(lastScreen);
    }
}
