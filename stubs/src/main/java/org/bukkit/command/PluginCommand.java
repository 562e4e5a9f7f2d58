// Stand-in for Paper's API: a command that a plug-in declares in its plugin.yml.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private final String usage;
    private final JavaPlugin plugin;
    private CommandExecutor executor;

    public PluginCommand(String usage, JavaPlugin plugin) {
        this.usage = usage;
        this.plugin = plugin;
        this.executor = plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void execute(CommandSender sender, String label, String[] args) {
        // A disabled plug-in only gets a message here; Bukkit's PluginCommand throws a
        // CommandException instead.
        if (!plugin.isEnabled()) {
            sender.sendMessage("/" + label + " is not available: " + plugin.getName() + " is disabled");
        } else if (!executor.onCommand(sender, this, label, args) && usage != null) {
            sender.sendMessage(usage.replace("<command>", label));
        }
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return plugin.isEnabled() ? plugin.onTabComplete(sender, this, alias, args) : List.of();
    }
}
