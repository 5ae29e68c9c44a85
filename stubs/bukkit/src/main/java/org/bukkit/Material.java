// Stand-in for Bukkit's block materials: a few, each knowing whether it is solid.
package org.bukkit;

public enum Material {
    AIR(false), STONE(true), WATER(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
