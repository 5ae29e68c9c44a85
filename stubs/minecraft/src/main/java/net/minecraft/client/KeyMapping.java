// Stand-in for a key binding: presses of its key are counted until the game consumes them.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final int key;
    private final AtomicInteger clicks = new AtomicInteger();

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.key = key;
        ALL.add(this);
    }

    /** A press of the given key, as the keyboard handler reports it. */
    public static void click(int key) {
        for (KeyMapping mapping : ALL)
            if (mapping.key == key)
                mapping.clicks.incrementAndGet();
    }

    public boolean consumeClick() {
        return clicks.getAndUpdate(c -> Math.max(0, c - 1)) > 0;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
