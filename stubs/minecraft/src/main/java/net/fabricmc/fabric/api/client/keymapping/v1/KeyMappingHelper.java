// Stand-in for Fabric's key mapping registration: each mapping is added to the game's controls once.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (REGISTERED.contains(mapping))
            throw new IllegalArgumentException("Key mapping is already registered");
        REGISTERED.add(mapping);
        return mapping;
    }
}
