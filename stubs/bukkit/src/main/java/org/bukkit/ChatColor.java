// Stand-in for Bukkit's chat colours: each prints as its section-sign colour code.
package org.bukkit;

public enum ChatColor {
    GRAY('7'), GREEN('a'), AQUA('b'), RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
