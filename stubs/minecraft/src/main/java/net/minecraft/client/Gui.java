// Stand-in for the in-game GUI: the screen open over the game, if any.
package net.minecraft.client;

public class Gui {
    public volatile Object screen;

    public Object screen() {
        return screen;
    }
}
