// Stand-in for Minecraft's sound options screen, its rows laid out as the game lays them out:
// master alone, the other sources two to a row, the device, then subtitles and directional audio.
package net.minecraft.client.gui.screens.options;

import java.util.Arrays;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

public class SoundOptionsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public SoundOptionsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("options.sounds.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        OptionsList list = addRenderableWidget(new OptionsList());
        list.addBig(options.getSoundSourceOptionInstance(SoundSource.MASTER));
        SoundSource[] others = Arrays.copyOfRange(SoundSource.values(), 1, SoundSource.values().length);
        for (int i = 0; i < others.length; i += 2) {
            list.addSmall(options.getSoundSourceOptionInstance(others[i]),
                    i + 1 < others.length ? options.getSoundSourceOptionInstance(others[i + 1]) : null);
        }
        list.addBig(options.soundDevice());
        list.addSmall(options.showSubtitles(), options.directionalAudio());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose()).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawCenteredString(font, title, width / 2, 20, 0xFFFFFF);
    }

    @Override
    public void onClose() {
        // Returns without saving the options, whereas the game's options sub-screens save them
        // when they are removed.
        minecraft.setScreen(lastScreen);
    }
}
