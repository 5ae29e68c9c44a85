// Stand-in for Bukkit's block faces (the six sides of a block).
package org.bukkit.block;

public enum BlockFace {
    NORTH, EAST, SOUTH, WEST, UP, DOWN
}
