// Stand-in for a Bukkit command as plugin.yml declares it: a name and a usage text.
package org.bukkit.command;

public class Command {
    private final String name, usage;

    protected Command(String name, String usage) {
        this.name = name;
        this.usage = usage;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }
}
