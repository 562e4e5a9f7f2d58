package at.solmerel.levelcap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

// Loads the plug-in from target/classes on the stand-in server, as the console loads its jar.
class LevelCapPluginTest {
    private static final ItemStack SWORD = new ItemStack(Material.DIAMOND_SWORD);
    @TempDir
    File folder;
    private final List<String> out = new ArrayList<>();
    private Server server;
    private JavaPlugin plugin;
    private CommandSender console;

    /**
     * With no arguments the file is written empty, and the stub YamlConfiguration reads an empty
     * document as an empty map, so every setting keeps its default.
     */
    private void start(String... config) throws Exception {
        server = new Server(folder, out::add);
        console = server.getConsoleSender();
        config(config);
        plugin = server.loadPlugin(new File("target/classes"));
    }

    /**
     * Replaces the whole file with one argument per line, so settings from an earlier call are
     * dropped.
     */
    private void config(String... lines) throws Exception {
        Path path = folder.toPath().resolve("plugins/LevelCap/config.yml");
        Files.createDirectories(path.getParent());
        Files.writeString(path, String.join("\n", lines));
    }

    private Player join(String name, int level, String locale, String... permissions) {
        return server.join(name, level, locale, GameMode.SURVIVAL, List.of(permissions));
    }

    /**
     * The game cost is set before the two input slots are filled, so the inputs arrive on an anvil
     * that already has the requested cost.
     */
    private static AnvilView anvil(Player player, int gameCost) {
        AnvilView view = player.openAnvil();
        view.setGameCost(gameCost);
        view.getTopInventory().setItem(0, SWORD);
        view.getTopInventory().setItem(1, new ItemStack(Material.ENCHANTED_BOOK));
        return view;
    }

    private void run(CommandSender sender, String line) {
        server.dispatchCommand(sender, line);
    }

    private long count(String text) {
        return out.stream().filter(line -> line.contains(text)).count();
    }

    private void seen(String text) {
        assertTrue(count(text) > 0, text);
    }

    /**
     * No config.yml exists before loading, so the plug-in has to create it and both language files
     * itself; the console then reports the default cap of 39.
     */
    @Test
    void firstStartWritesItsFilesAndAnswersTheCommand() throws Exception {
        server = new Server(folder, out::add);
        server.loadPlugin(new File("target/classes"));
        for (String name : List.of("config.yml", "lang/en_US.yml", "lang/de_DE.yml")) {
            assertTrue(new File(folder, "plugins/LevelCap/" + name).isFile(), name);
        }
        run(server.getConsoleSender(), "levelcap");
        seen("console: [LevelCap] Mode CAPPED: anvil costs are capped at 39 levels");
    }

    /**
     * An unknown mode and a cap of 40 are both rejected, and the plug-in stays disabled, so the
     * stub PluginCommand answers "not available" instead of running the command.
     */
    @ParameterizedTest
    @ValueSource(strings = { "mode: SOMETIMES", "max-level-cost: 40" })
    void invalidConfigLeavesThePluginDisabled(String line) throws Exception {
        start(line);
        seen("[LevelCap] SEVERE: Invalid config");
        assertFalse(plugin.isEnabled());
        run(console, "levelcap");
        seen("console: /levelcap is not available");
    }

    /**
     * With a cap of 30, a game cost of 45 shows as 30, and taking the result from a level-60
     * player leaves 60 − 30 = 30.
     */
    @Test
    void cappedModeCapsTheCostAndKeepsTheLimitForOthers() throws Exception {
        start("max-level-cost: 30");
        Player steve = join("steve", 60, "en_US", "levelcap.use");
        AnvilView view = anvil(steve, 45);
        assertEquals(30, view.getRepairCost());
        assertTrue(view.clickResult(ClickType.LEFT));
        assertEquals(30, steve.getLevel());
        // Permission taken after the anvil was opened: "too expensive" again, except in creative mode.
        for (GameMode mode : GameMode.values()) {
            // The stub GameMode has only SURVIVAL and CREATIVE, so this runs twice and expects a
            // result only for the creative player.
            Player player = server.join("p" + mode, 60, "en_US", mode, List.of("levelcap.use"));
            AnvilView open = player.openAnvil();
            player.setPermission("levelcap.use", false);
            open.setGameCost(40);
            open.getTopInventory().setItem(0, SWORD);
            assertEquals(mode == GameMode.CREATIVE, open.getTopInventory().getItem(2) != null, mode.name());
        }
        assertEquals(0, anvil(join("free", 0, "en_US", "levelcap.use", "levelcap.free"), 45).getRepairCost());
    }

    /**
     * A game cost of 50 shows as 39, but pickup takes all 50, so 60 − 50 = 10, made up of 39 shown
     * plus 11 extra.
     */
    @Test
    void unlimitedModeChargesTheHiddenExtraOnPickup() throws Exception {
        start("mode: UNLIMITED");
        Player steve = join("steve", 60, "en_US", "levelcap.use");
        AnvilView view = anvil(steve, 50);
        assertEquals(39, view.getRepairCost());
        assertTrue(view.clickResult(ClickType.LEFT));
        assertEquals(10, steve.getLevel());
        // While the payment is pending, the player's clicks and drags are cancelled.
        assertFalse(steve.drag());
        view.clickResult(ClickType.LEFT);
        seen("steve clicks LEFT: cancelled");
        // A tick later the level is still 10, so the extra was taken once, and drags pass again.
        server.tick(1);
        assertEquals(10, steve.getLevel());
        assertTrue(steve.drag());
    }

    /**
     * Anna has 45 levels against a cost of 50, so the pickup is refused; NUMBER_KEY is refused for
     * its click type; her 45 levels stay.
     */
    @Test
    void unlimitedModeRefusesPickupsItCannotCharge() throws Exception {
        start("mode: UNLIMITED");
        Player anna = join("anna", 45, "en_US", "levelcap.use");
        AnvilView view = anvil(anna, 50);
        assertFalse(view.clickResult(ClickType.LEFT));
        seen("anna: [LevelCap] This costs 50 levels, but you have 45");
        assertFalse(view.clickResult(ClickType.NUMBER_KEY));
        seen("anna: [LevelCap] Take the result with a left or right");
        assertEquals(45, anna.getLevel());

        Player steve = join("steve", 60, "en_US", "levelcap.use");
        AnvilView stale = anvil(steve, 50);
        // Changing the repair cost after the preview should make the pickup be refused as a
        // changed anvil.
        stale.setRepairCost(20);
        assertFalse(stale.clickResult(ClickType.LEFT));
        seen("steve: [LevelCap] The anvil has changed");
        // A pickup that a later handler cancels gives the extra back.
        server.getPluginManager().registerEvents(new CancelsClicks(), plugin);
        Player carl = join("carl", 60, "en_US", "levelcap.use");
        assertFalse(anvil(carl, 50).clickResult(ClickType.LEFT));
        // Both keep 60 levels: steve's pickup was refused, and carl's extra came back after the
        // cancel.
        assertEquals(60, steve.getLevel());
        assertEquals(60, carl.getLevel());
    }

    public static class CancelsClicks implements Listener {
        @EventHandler(priority = EventPriority.HIGHEST)
        public void onClick(InventoryClickEvent event) {
            event.setCancelled(true);
        }
    }

    /**
     * Anna lacks the permission when the anvil opens and gains it before the items go in. The
     * result slot is empty at once and filled on the next tick, capped at 39 for a cost of 45.
     */
    @Test
    void resultCutOffBeforePermissionWasGivenComesBackNextTick() throws Exception {
        start();
        Player anna = join("anna", 60, "en_US");
        AnvilView view = anna.openAnvil();
        anna.setPermission("levelcap.use", true);
        view.setGameCost(45);
        view.getTopInventory().setItem(0, SWORD);
        assertEquals(null, view.getTopInventory().getItem(2));
        server.tick(1);
        assertEquals(SWORD, view.getTopInventory().getItem(2));
        assertEquals(39, view.getRepairCost());
    }

    @Test
    void chatNoticeComesOnceAfterTheLastChange() throws Exception {
        start("mode: UNLIMITED", "actionbar-costs: true");
        Player steve = join("steve", 60, "en_US", "levelcap.use");
        AnvilView view = anvil(steve, 50);
        seen("steve (action bar): Full cost: 50 levels (shown: 39)");
        // The chat notice waits for five quiet ticks. After 3 ticks the item is set again, the
        // next 4 ticks give nothing, and the fifth tick after the change gives it; its 11 is 50 −
        // 39.
        server.tick(3);
        view.getTopInventory().setItem(0, SWORD);
        server.tick(4);
        String notice = "steve: [LevelCap] This anvil costs 50 levels (39 shown, 11 more on pickup). You have 60 levels.";
        assertEquals(0, count(notice));
        server.tick(1);
        assertEquals(1, count(notice));
        view.getTopInventory().setItem(0, SWORD);
        server.tick(5);
        assertEquals(1, count(notice));
        // A cost of 30 is under the cap, so no action bar line is sent.
        anvil(join("anna", 60, "en_US", "levelcap.use"), 30);
        assertEquals(0, count("anna (action bar)"));
    }

    @Test
    void adminCommandReportsReloadsAndInspects() throws Exception {
        start();
        Player steve = join("steve", 60, "en_US", "levelcap.use", "levelcap.admin");
        Player anna = join("anna", 45, "en_US", "levelcap.use");
        run(anna, "levelcap");
        seen("anna: [LevelCap] You are not allowed");
        run(steve, "levelcap what");
        seen("steve: /levelcap [reload|inspect <player>|debug]");
        // An admin gets the subcommands in this order, while anna, without levelcap.admin, gets
        // none.
        assertEquals(List.of("reload", "debug", "inspect"), server.tabComplete(steve, "levelcap"));
        assertEquals(List.of("anna"), server.tabComplete(steve, "levelcap inspect a"));
        assertEquals(List.of(), server.tabComplete(anna, "levelcap"));

        run(steve, "levelcap inspect bob");
        seen("steve: [LevelCap] bob is not online");
        run(steve, "levelcap inspect anna");
        seen("steve: [LevelCap] anna has no anvil open");
        anvil(anna, 45);
        run(steve, "levelcap inspect anna");
        seen("steve: mode=CAPPED cap=39 use=true free=false creative=false");
        seen("steve: actual=39 shown=39 extra=0 maximum=2147483647 pending=false");

        run(steve, "levelcap debug");
        anvil(steve, 45);
        // The debug report is expected every 200 ticks: none after 199, one after the 200th.
        server.tick(199);
        String report = "steve: mode=CAPPED use=true free=false actual=39 shown=39 extra=0";
        assertEquals(0, count(report));
        server.tick(1);
        seen(report);

        // A failed reload keeps the previous settings, so the mode stays CAPPED.
        config("mode: SOMETIMES");
        run(console, "levelcap reload");
        seen("console: [LevelCap] Reload failed");
        run(console, "levelcap");
        seen("console: [LevelCap] Mode CAPPED");
        config("mode: UNLIMITED");
        run(console, "levelcap reload");
        seen("console: [LevelCap] Configuration and languages reloaded");
        run(console, "levelcap");
        seen("console: [LevelCap] Mode UNLIMITED");
    }

    @Test
    void messagesFollowTheLanguageAndFallBackToEnglish() throws Exception {
        start();
        // de_AT has no file of its own yet gets German, while the console stays English until
        // "language: de".
        Player anna = join("anna", 45, "de_AT");
        run(anna, "levelcap");
        run(console, "levelcap");
        seen("anna: [LevelCap] Du darfst");
        seen("console: [LevelCap] Mode CAPPED");

        config("language: de");
        run(console, "levelcap reload");
        run(console, "levelcap");
        seen("console: [LevelCap] Modus CAPPED");

        config("language: fr_FR");
        run(console, "levelcap reload");
        seen("[LevelCap] WARNING: No matching language file for 'fr_FR'");
        run(console, "levelcap");
        // The count of 2 is the first console reply plus this fallback reply; the German reply in
        // between says "Modus", so it does not match.
        assertEquals(2, count("console: [LevelCap] Mode CAPPED"));

        config("language: auto");
        for (String language : List.of("de_DE", "en_US")) {
            Path file = folder.toPath().resolve("plugins/LevelCap/lang/" + language + ".yml");
            // Deletes the two-space-indented no-permission line from one file per pass. With
            // German missing, anna falls back to English; with English missing too, she gets the
            // placeholder.
            Files.writeString(file, Files.readString(file).replaceAll("(?m)^  no-permission:.*$", ""));
            run(console, "levelcap reload");
            run(anna, "levelcap");
        }
        seen("anna: [LevelCap] You are not allowed");
        seen("anna: [LevelCap] <missing translation: no-permission>");
    }

    @Test
    void leavingOrClosingForgetsPaymentsAndPreviews() throws Exception {
        start("mode: UNLIMITED");
        Player steve = join("steve", 60, "en_US", "levelcap.use");
        assertTrue(anvil(steve, 50).clickResult(ClickType.LEFT));
        // Quitting drops the pending payment, so the rejoined steve is a new Player with 10 levels
        // whose drags pass.
        steve.quit();
        assertTrue(join("steve", 10, "en_US", "levelcap.use").drag());

        Player anna = join("anna", 60, "en_US", "levelcap.use");
        AnvilView view = anvil(anna, 50);
        // Closing the anvil drops the preview, so only the shown 39 is charged: 60 − 39 = 21,
        // without the extra 11.
        anna.closeInventory();
        assertTrue(view.clickResult(ClickType.LEFT));
        assertEquals(21, anna.getLevel());
    }
}
