// Stand-in console: starts the stand-in server with a built plug-in and acts out players and commands read from standard input.
package at.solmerel.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out::println);
        JavaPlugin plugin = server.loadPlugin(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) {
                try {
                    run(server, line.trim());
                } catch (RuntimeException exception) {
                    System.out.println("cannot run '" + line.trim() + "': " + exception.getMessage());
                }
            }
        }
        server.getPluginManager().disablePlugin(plugin);
    }

    private static void run(Server server, String line) {
        String[] w = line.split(" +");
        switch (w[0]) {
            case "join" -> {
                boolean creative = w.length > 4 && w[4].equals("creative");
                server.join(w[1], Integer.parseInt(w[2]), w[3], creative ? GameMode.CREATIVE : GameMode.SURVIVAL,
                    Arrays.asList(w).subList(creative ? 5 : 4, w.length));
            }
            case "perm" -> player(server, w[1]).setPermission(w[2], Boolean.parseBoolean(w[3]));
            case "anvil" -> {
                Player player = player(server, w[1]);
                AnvilView view = player.getOpenInventory() instanceof AnvilView open ? open : player.openAnvil();
                if (view == null) {
                    System.out.println("the anvil stays closed");
                    return;
                }
                view.setGameCost(Integer.parseInt(w[4]));
                Inventory top = view.getTopInventory();
                ItemStack right = item(w[3]);
                top.setItem(0, item(w[2]));
                // A right item already in place is left alone, as a player would leave it.
                if (!Objects.equals(top.getItem(1), right)) {
                    top.setItem(1, right);
                }
            }
            case "click" -> {
                if (!(player(server, w[1]).getOpenInventory() instanceof AnvilView view)) {
                    throw new IllegalArgumentException(w[1] + " has no anvil open");
                }
                view.clickResult(ClickType.valueOf(w[2].toUpperCase(Locale.ROOT)));
            }
            case "drag" -> player(server, w[1]).drag();
            case "close" -> player(server, w[1]).closeInventory();
            case "quit" -> player(server, w[1]).quit();
            case "tick" -> server.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "cmd" -> server.dispatchCommand(sender(server, w[1]), line.split(" +", 3)[2]);
            case "tab" -> System.out.println("completions: " + server.tabComplete(sender(server, w[1]), line.split(" +", 3)[2]));
            default -> throw new IllegalArgumentException("unknown line");
        }
    }

    private static Player player(Server server, String name) {
        return Objects.requireNonNull(server.getPlayerExact(name), name + " is not online");
    }

    private static CommandSender sender(Server server, String name) {
        return name.equals("console") ? server.getConsoleSender() : player(server, name);
    }

    private static ItemStack item(String name) {
        return name.equals("-") ? null : new ItemStack(Material.valueOf(name.toUpperCase(Locale.ROOT)));
    }
}
