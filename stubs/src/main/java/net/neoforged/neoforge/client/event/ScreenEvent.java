// Stand-in for NeoForge's screen events, only the members the mods call.
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public abstract static class Init extends ScreenEvent {
        private final List<GuiEventListener> listenersList;

        protected Init(Screen screen, List<GuiEventListener> listenersList) {
            super(screen);
            this.listenersList = listenersList;
        }

        /** The screen's live list of children. */
        public List<GuiEventListener> getListenersList() {
            return listenersList;
        }

        /** Posted after the screen's init has added its widgets. */
        public static class Post extends Init {
            public Post(Screen screen, List<GuiEventListener> listenersList) {
                super(screen, listenersList);
            }
        }
    }
}
