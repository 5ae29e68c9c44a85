// Stand-in for a Bukkit block: its material, as its world holds it.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();

    void setType(Material type);
}
