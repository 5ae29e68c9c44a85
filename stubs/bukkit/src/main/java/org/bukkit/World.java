// Stand-in for a Bukkit world: a name, a key (the main world "world" is minecraft:overworld, as on a
// server; others are minecraft:<name>) and the blocks a host has set; every other block is air.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;

public final class World {
    private final String name;
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public NamespacedKey getKey() {
        return new NamespacedKey("minecraft", name.equals("world") ? "overworld" : name.toLowerCase(java.util.Locale.ROOT));
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block() {
            @Override
            public Material getType() {
                return blocks.getOrDefault(List.of(x, y, z), Material.AIR);
            }

            @Override
            public void setType(Material type) {
                blocks.put(List.of(x, y, z), type);
            }
        };
    }
}
