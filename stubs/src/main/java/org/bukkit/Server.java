// Stand-in for Paper's server: loads plug-ins and holds the players, commands and ticks.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final Consumer<String> out;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "console";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            print("console: " + message);
        }
    };

    public Server(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
    }

    public void print(String line) {
        out.accept(line);
    }

    public String getVersion() {
        // The version is fixed text here; Paper reports the running server's own version.
        return "stand-in server 1.0 (not Paper)";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    public Player join(String name, int level, String locale, GameMode gameMode, List<String> permissions) {
        Player player = new Player(this, name, level, locale, gameMode, permissions);
        players.put(name.toLowerCase(Locale.ROOT), player);
        return player;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /**
     * Finds only names exactly as declared in plugin.yml; Bukkit's getPluginCommand also matches
     * aliases.
     */
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{ file.toURI().toURL() }, getClass().getClassLoader());
        URL descriptionFile = loader.findResource("plugin.yml");
        if (descriptionFile == null) {
            throw new IllegalArgumentException(file + " has no plugin.yml");
        }
        Map<String, Object> description;
        try (InputStream in = descriptionFile.openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), name,
            new PluginMeta(String.valueOf(description.get("version"))), loader);
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((command, properties) ->
            commands.put(command, new PluginCommand(properties == null ? null : (String) properties.get("usage"), plugin)));
        // Loading here also enables the plug-in, whereas Bukkit's PluginManager.loadPlugin only
        // loads it and leaves enabling to a separate call.
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    // Completes the last word of line; a line that is only the command completes its first argument.
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        String[] args = words.length == 1 ? new String[]{ "" } : Arrays.copyOfRange(words, 1, words.length);
        return command == null ? List.of() : command.tabComplete(sender, words[0], args);
    }
}
