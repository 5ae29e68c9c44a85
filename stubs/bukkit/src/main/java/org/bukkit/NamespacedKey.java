// Stand-in for Bukkit's namespaced key, such as a world's dimension key.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
