// Stand-in for a Bukkit server, with the part a host plays: it loads every plugin whose plugin.yml
// is on the class path (data folder <server folder>/plugins/<name>), enables and disables them,
// lets players join and runs commands. Its main world is "world".
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    private final File folder;
    private final Messenger messenger = new Messenger();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Map<JavaPlugin, Map<?, ?>> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();

    public Server(File folder) {
        this.folder = folder;
        createWorld("world");
        Bukkit.setServer(this);
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void loadPlugins() throws Exception {
        // Plugins come from every plugin.yml on the class path, in the order found, with no
        // dependency ordering, where a Bukkit server loads plugin jars from its plugins folder and
        // orders them by depend and softdepend.
        Enumeration<URL> found = getClass().getClassLoader().getResources("plugin.yml");
        while (found.hasMoreElements()) {
            URL url = found.nextElement();
            Map<?, ?> description;
            try (InputStream in = url.openStream()) {
                description = new Yaml().load(in);
            }
            String name = description.get("name").toString();
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor().newInstance();
            plugin.init(this, name, new File(folder, "plugins/" + name), url);
            plugins.put(plugin, description);
            if (description.get("commands") instanceof Map<?, ?> declared)
                declared.forEach((command, entry) -> commands.put(command.toString().toLowerCase(Locale.ROOT),
                        new PluginCommand(command.toString(), entry instanceof Map<?, ?> m && m.get("usage") != null
                                ? m.get("usage").toString() : null, plugin)));
        }
    }

    public void enablePlugins() {
        plugins.keySet().forEach(JavaPlugin::onEnable);
    }

    public void disablePlugins() {
        plugins.keySet().forEach(JavaPlugin::onDisable);
    }

    public Player join(String name) {
        Player player = new Player(this, name, getWorld("world"));
        players.add(player);
        return player;
    }

    public void quit(Player player) {
        players.remove(player);
    }

    /** The default a plugin.yml gives a permission (true, false, op, not op); op only when none does. */
    public boolean permissionDefault(String permission, boolean op) {
        for (Map<?, ?> description : plugins.values())
            if (description.get("permissions") instanceof Map<?, ?> declared
                    && declared.get(permission) instanceof Map<?, ?> entry && entry.get("default") != null)
                return switch (entry.get("default").toString().toLowerCase(Locale.ROOT)) {
                    case "true" -> true;
                    case "false" -> false;
                    // Only these three spellings mean not op here, and any other value,
                    // "notoperator" among them, counts as op, whereas Bukkit also reads
                    // notoperator as not op.
                    case "not op", "notop", "!op" -> !op;
                    default -> op;
                };
        return op;
    }
}
