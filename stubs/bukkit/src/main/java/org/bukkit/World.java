// Stand-in for a Bukkit world: a name and the blocks a host has set; every other block is air.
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
