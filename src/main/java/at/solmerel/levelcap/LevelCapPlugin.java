/*
 * Lets permitted players use anvils beyond the 40-level limit while keeping the displayed cost at
 * a value a vanilla client accepts. onPrepare prices each result through CostPolicy and
 * AnvilPricing, writes the visible cost into the view, and stores a Preview when a hidden extra
 * exists. onResultClick checks that this Preview still matches the view, deducts the extra levels
 * up front and records a PendingPayment. The MONITOR handler then hands that payment to refund or
 * to settle, which compares levels after vanilla takes the shown part. Per-view state lives in
 * weak maps that onClose clears. Payments are keyed by player UUID, and while one exists every
 * further click and drag is cancelled.
 */
package at.solmerel.levelcap;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class LevelCapPlugin extends JavaPlugin implements Listener {
    private CostPolicy policy;
    private boolean chatCosts;
    private boolean showHint;
    private LanguageManager languages;
    /**
     * Weak keys let an entry vanish once its view is no longer referenced elsewhere; onClose also
     * removes entries explicitly.
     */
    private final Map<AnvilView, BukkitTask> pendingNotices = new WeakHashMap<>();
    private final Map<AnvilView, Notice> lastNotices = new WeakHashMap<>();
    private final Map<AnvilView, Inputs> retries = new WeakHashMap<>();
    private final Map<AnvilView, Preview> previews = new WeakHashMap<>();
    /**
     * Holds at most one in-flight deduction per player, from the paying click until settle or
     * refund removes it.
     */
    private final Map<UUID, PendingPayment> pendingPayments = new HashMap<>();

    private record Inputs(ItemStack left, ItemStack right, String name) {
        /**
         * Both stacks are cloned, so later slot changes cannot alter the snapshot, and record
         * equality then compares slot 0, slot 1 and the rename text by value.
         */
        static Inputs capture(AnvilView view) {
            ItemStack left = view.getTopInventory().getItem(0);
            ItemStack right = view.getTopInventory().getItem(1);
            return new Inputs(left == null ? null : left.clone(), right == null ? null : right.clone(), view.getRenameText());
        }
    }

    private record Preview(Inputs inputs, ItemStack result, int materialCost, AnvilPricing price) {
        /**
         * A preview applies only while the inputs, result item, material count and displayed cost
         * all equal what was recorded; any rename or item swap makes it stale.
         */
        boolean matches(AnvilView view) {
            ItemStack current = view.getTopInventory().getItem(2);
            return inputs.equals(Inputs.capture(view)) && current != null && current.isSimilar(result)
                && materialCost == view.getRepairItemCountCost() && price.visibleCost() == view.getRepairCost();
        }
    }

    /**
     * Records the last chat notice for a view, so an identical recomputation is not announced
     * twice.
     */
    private record Notice(Inputs inputs, AnvilPricing price, boolean creative) {
    }

    /**
     * Keeps the exact click event, so only that event's MONITOR pass can finish the payment. It
     * also keeps the level held before the extra was taken, which settle uses to check whether
     * vanilla charged.
     */
    private record PendingPayment(
        Player player, AnvilView view, InventoryClickEvent clickEvent, int levelBefore, AnvilPricing price
    ) {
    }

    @Override
    public void onEnable() {
        // Language defaults must be on disk before loadSettings, because reload throws without
        // en_US and that disables the plugin.
        saveDefaultConfig();
        languages = new LanguageManager(this);
        languages.installDefaults();
        if (!loadSettings()) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        getServer().getPluginManager().registerEvents(this, this);
        Objects.requireNonNull(getCommand("levelcap")).setExecutor(this);
    }

    private boolean loadSettings() {
        try {
            // valueOf throws IllegalArgumentException for an unknown mode name, caught below like
            // constructor and language errors; trimming and uppercasing make ' capped' valid.
            CostPolicy next = new CostPolicy(
                CostPolicy.Mode.valueOf(getConfig().getString("mode", "CAPPED").trim().toUpperCase(Locale.ROOT)),
                getConfig().getInt("max-level-cost", 39)
            );
            languages.reload(getConfig().getString("language", "auto"));
            // Fields change only after the language reload succeeds, so a bad file during
            // /levelcap reload keeps the old policy active.
            this.policy = next;
            this.showHint = getConfig().getBoolean("actionbar-costs", false);
            this.chatCosts = getConfig().getBoolean("chat-costs", true);
            return true;
        } catch (IllegalArgumentException exception) {
            getLogger().severe("Invalid config: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Handles an emptied result whose cost is 40 or more by re-setting the left input one tick
     * later under the raised limit. The inputs saved in retries skip a second attempt for the same
     * combination, so each combination is retried at most once per view until it closes.
     */
    private void retryExpensiveResult(AnvilView view, Player player) {
        Inputs inputs = Inputs.capture(view);
        if (inputs.left() == null || inputs.equals(retries.get(view))) {
            return;
        }
        retries.put(view, inputs);
        getServer().getScheduler().runTask(this, () -> {
            // Gives up if the player left, switched views, lost permission or changed the inputs
            // during the tick.
            if (
                !player.isOnline()
                || player.getOpenInventory() != view
                || !player.hasPermission("levelcap.use")
                || !inputs.equals(Inputs.capture(view))
            ) {
                return;
            }
            view.setMaximumRepairCost(Integer.MAX_VALUE);
            view.getTopInventory().setItem(0, inputs.left().clone());
            player.updateInventory();
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        // Raises the limit as soon as a permitted player opens the anvil, before any result is
        // prepared.
        if (event.getView() instanceof AnvilView view && event.getPlayer().hasPermission("levelcap.use")) {
            view.setMaximumRepairCost(Integer.MAX_VALUE);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepare(PrepareAnvilEvent event) {
        AnvilView view = event.getView();
        if (!(view.getPlayer() instanceof Player player)) {
            return;
        }

        if (!player.hasPermission("levelcap.use")) {
            previews.remove(view);
            // Restores 40, since onOpen or an earlier prepare may have raised the limit on this
            // view while the player held levelcap.use.
            view.setMaximumRepairCost(40);
            // Keep vanilla's "too expensive" limit for players without permission;
            // creative players still receive the vanilla creative result.
            if (view.getRepairCost() >= 40
                && player.getGameMode() != GameMode.CREATIVE) {
                event.setResult(null);
            }
            return;
        }

        view.setMaximumRepairCost(Integer.MAX_VALUE);

        ItemStack result = event.getResult();
        // An empty result at cost 40 or more goes to retryExpensiveResult; any other empty result
        // only drops the preview.
        if (result == null || result.getType().isAir()) {
            previews.remove(view);
            if (view.getRepairCost() >= 40) {
                retryExpensiveResult(view, player);
            }
            return;
        }
        // Negative costs get no pricing, because AnvilPricing rejects them.
        if (view.getRepairCost() < 0) {
            previews.remove(view);
            return;
        }

        Inputs inputs = Inputs.capture(view);
        Preview previous = previews.get(view);
        AnvilPricing price;
        // For example, with actual 55 and shown 39, a repeated prepare finds 39 in the view;
        // recomputing would give actual 39 and lose the extra 16, so the saved price is reused
        // only when every check here holds.
        if (
            policy.mode() == CostPolicy.Mode.UNLIMITED
            && previous != null && previous.inputs().equals(inputs) && previous.result().isSimilar(result)
            && previous.materialCost() == view.getRepairItemCountCost()
            && previous.price().extraCost() > 0
            && view.getRepairCost() == previous.price().visibleCost()
            && !player.hasPermission("levelcap.free")
        ) {
            // The view only holds the capped value, so reuse the saved hidden extra for unchanged inputs.
            price = previous.price();
        } else {
            // Free permission gives actual and visible 0. CAPPED keeps actual at or below the cap,
            // which is at most 39, so its extra is always 0 and no preview is stored.
            price = AnvilPricing.from(policy, view.getRepairCost(), player.hasPermission("levelcap.free"));
        }
        // Keep vanilla client QoL (result, action, pickup) by always showing a legal value.
        view.setRepairCost(price.visibleCost());
        // Only prices with a hidden extra need a preview, since onResultClick charges only those.
        if (price.extraCost() > 0) {
            previews.put(view, new Preview(inputs, result.clone(), view.getRepairItemCountCost(), price));
        } else {
            previews.remove(view);
        }
        // The insufficient variant is used only for non-creative players below the actual cost.
        if (showHint && price.extraCost() > 0) {
            player.sendActionBar(languages.component(
                player,
                player.getGameMode() != GameMode.CREATIVE && player.getLevel() < price.actualCost()
                    ? "cost-actionbar-insufficient" : "cost-actionbar",
                "actual", price.actualCost(), "shown", price.visibleCost()
            ));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void queueCostNotice(PrepareAnvilEvent event) {
        AnvilView view = event.getView();
        // Runs after every prepare and cancels the previously queued notice first, so rapid
        // changes leave only the last one, sent five ticks later.
        BukkitTask previousTask = pendingNotices.remove(view);
        if (previousTask != null) {
            previousTask.cancel();
        }
        // The old task is cancelled before these checks, so turning chat costs off or losing
        // permission also drops a queued notice.
        if (!chatCosts || !(view.getPlayer() instanceof Player player)
            || !player.hasPermission("levelcap.use")) {
            return;
        }

        // Let all Prepare handlers finish, then show one fresh message after a small debounce.
        BukkitTask task = getServer().getScheduler().runTaskLater(this, () -> {
            pendingNotices.remove(view);
            if (
                !player.isOnline()
                || player.getOpenInventory() != view
                || !player.hasPermission("levelcap.use")
            ) {
                return;
            }

            ItemStack result = view.getTopInventory().getItem(2);
            if (result == null || result.getType().isAir() || view.getRepairCost() < 0) {
                return;
            }

            Preview preview = previews.get(view);
            // Without a matching preview, the cost in the view serves as both parts, clamped to 39
            // to satisfy AnvilPricing, so extra is 0 and no breakdown is shown.
            AnvilPricing price = preview != null && preview.matches(view)
                ? preview.price()
                : new AnvilPricing(
                    Math.min(view.getRepairCost(), 39),
                    Math.min(view.getRepairCost(), 39)
                );
            boolean creative = player.getGameMode() == GameMode.CREATIVE;
            Notice notice = new Notice(Inputs.capture(view), price, creative);
            // Unchanged inputs, price and game mode since the last notice for this view produce no
            // new message.
            if (notice.equals(lastNotices.get(view))) {
                return;
            }
            lastNotices.put(view, notice);

            // Creative players always count as able to pay.
            boolean affordable = creative || player.getLevel() >= price.actualCost();
            String status = creative
                ? languages.render(player, "cost-creative")
                : languages.render(player, "cost-levels", "levels", player.getLevel())
                + (affordable ? "" : languages.render(player, "cost-insufficient"));
            // In vanilla-safe capped mode actual == shown, so avoid implying a hidden extra.
            String breakdown = price.extraCost() > 0
                ? languages.render(player, "cost-breakdown", "shown", price.visibleCost(), "extra", price.extraCost())
                : "";
            languages.send(
                player, affordable ? "cost-notice" : "cost-notice-insufficient",
                "actual", price.actualCost(), "breakdown", breakdown,
                "status", status
            );
        }, 5L);
        pendingNotices.put(view, task);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void preventConcurrentClicks(InventoryClickEvent event) {
        // At LOWEST, cancels any click from a player whose extra has been deducted but not yet
        // settled. The paying click itself registers its payment later, at HIGHEST, so it is not
        // blocked.
        if (pendingPayments.containsKey(event.getWhoClicked().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void preventConcurrentDrags(InventoryDragEvent event) {
        // Drags are cancelled for the same reason, so the inventory cannot change while a payment
        // is open.
        if (pendingPayments.containsKey(event.getWhoClicked().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onResultClick(InventoryClickEvent event) {
        // Only non-creative, permitted, non-free players clicking the result slot in UNLIMITED
        // mode can owe a hidden extra.
        if (
            !(event.getView() instanceof AnvilView view)
            || event.getRawSlot() != 2
            || !(event.getWhoClicked() instanceof Player player)
            || policy.mode() != CostPolicy.Mode.UNLIMITED
            || player.getGameMode() == GameMode.CREATIVE
            || !player.hasPermission("levelcap.use")
            || player.hasPermission("levelcap.free")
        ) {
            return;
        }

        Preview preview = previews.get(view);
        if (preview == null || preview.price().extraCost() <= 0) {
            return;
        }
        // A stale preview is refused rather than charged, because its saved extra may no longer
        // belong to the shown result.
        if (!preview.matches(view)) {
            event.setCancelled(true);
            languages.send(player, "stale-preview");
            return;
        }
        switch (event.getClick()) {
            case LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT -> {
                AnvilPricing price = preview.price();
                // Affordability is checked against the full actual cost before any deduction.
                if (!price.canAfford(player.getLevel())) {
                    event.setCancelled(true);
                    languages.send(player, "cannot-afford", "actual", price.actualCost(), "levels", player.getLevel());
                    return;
                }
                int levelBefore = player.getLevel();
                // Takes the extra now and leaves the shown part to vanilla. At level 60 with
                // actual 55 and shown 39, the player drops to 44, and vanilla's 39 then leaves 5,
                // which is 60 minus 55.
                player.giveExpLevels(-price.extraCost());
                pendingPayments.put(
                    player.getUniqueId(), new PendingPayment(player, view, event, levelBefore, price)
                );
            }
            default -> {
                // Any other click type is refused, so payment is taken only for these four kinds
                // of click.
                event.setCancelled(true);
                languages.send(player, "unsupported-click");
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onResultClickComplete(InventoryClickEvent event) {
        if (
            !(event.getWhoClicked() instanceof Player player)
            || !(event.getView() instanceof AnvilView view)
            || event.getRawSlot() != 2
        ) {
            return;
        }
        // Only the payment created by this same event and view is finished here; a click that a
        // later handler cancelled gets the extra back at once.
        PendingPayment payment = pendingPayments.get(player.getUniqueId());
        if (payment == null || payment.view() != view || payment.clickEvent() != event) {
            return;
        }
        if (event.isCancelled()) {
            refund(payment);
            return;
        }
        // Check on the next tick whether vanilla actually charged the pickup; refund the extra otherwise.
        getServer().getScheduler().runTask(this, () -> settle(payment));
    }

    private void settle(PendingPayment payment) {
        // Acts only while this payment is still the registered one, so settle and refund each run
        // at most once per payment.
        if (pendingPayments.get(payment.player().getUniqueId()) != payment) {
            return;
        }
        pendingPayments.remove(payment.player().getUniqueId());
        int expectedAfterVanilla = payment.levelBefore() - payment.price().actualCost();
        // At level 60 with actual 55, the expected level is 5. A level above that means vanilla
        // did not take its part, so the 16 extra levels are returned.
        if (payment.player().getLevel() > expectedAfterVanilla) {
            payment.player().giveExpLevels(payment.price().extraCost());
            getLogger().fine("Refunded unfinished anvil pickup for " + payment.player().getName());
        }
    }

    private void refund(PendingPayment payment) {
        // Same guard as settle. Here the click never went through, so the extra is returned
        // without checking levels.
        if (pendingPayments.get(payment.player().getUniqueId()) != payment) {
            return;
        }
        pendingPayments.remove(payment.player().getUniqueId());
        payment.player().giveExpLevels(payment.price().extraCost());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A quitting player's payment is settled immediately instead of waiting for the scheduled
        // tick.
        PendingPayment payment = pendingPayments.get(event.getPlayer().getUniqueId());
        if (payment != null) {
            settle(payment);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Drops every per-view entry and any queued notice; pending payments are keyed by player,
        // so they are left to settle or refund.
        if (event.getView() instanceof AnvilView view) {
            BukkitTask task = pendingNotices.remove(view);
            if (task != null) {
                task.cancel();
            }
            lastNotices.remove(view);
            retries.remove(view);
            previews.remove(view);
        }
    }

    /**
     * A matching preview gives all three parts. In CAPPED mode a non-negative view cost is the
     * whole price. Otherwise the actual price is unknown and only the shown cost is reported.
     */
    private String priceDescription(AnvilView view) {
        Preview preview = previews.get(view);
        if (preview != null && preview.matches(view)) {
            return "actual=" + preview.price().actualCost()
                + " shown=" + preview.price().visibleCost()
                + " extra=" + preview.price().extraCost();
        }
        if (policy.mode() == CostPolicy.Mode.CAPPED && view.getRepairCost() >= 0) {
            return "actual=" + view.getRepairCost() + " shown=" + view.getRepairCost() + " extra=0";
        }
        return "actual=? shown=" + view.getRepairCost() + " extra=? (keine g\u00fcltige Vorschau)";
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand requires levelcap.admin; an unrecognised argument pattern returns
        // false.
        if (!sender.hasPermission("levelcap.admin")) {
            languages.send(sender, "no-permission");
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            // The file is reread before loadSettings; if loading fails, the previous policy and
            // translations stay in use.
            reloadConfig();
            if (!loadSettings()) {
                languages.send(sender, "reload-failed");
                return true;
            }
            for (Player player : getServer().getOnlinePlayers()) {
                if (player.getOpenInventory() instanceof AnvilView) {
                    // Close first so every subsequent Prepare uses the selected policy.
                    player.closeInventory();
                }
            }
            languages.send(sender, "reload-success");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("inspect")) {
            Player target = getServer().getPlayerExact(args[1]);
            if (target == null) {
                languages.send(sender, "target-offline", "player", args[1]);
                return true;
            }
            if (!(target.getOpenInventory() instanceof AnvilView view)) {
                languages.send(sender, "target-no-anvil", "player", target.getName());
                return true;
            }
            sender.sendMessage("LevelCap " + getPluginMeta().getVersion()
                + " | Spieler: " + target.getName()
                + " | Server: " + getServer().getVersion());
            sender.sendMessage("mode=" + policy.mode() + " cap=" + policy.cap()
                + " use=" + target.hasPermission("levelcap.use")
                + " free=" + target.hasPermission("levelcap.free")
                + " creative=" + (target.getGameMode() == GameMode.CREATIVE));
            sender.sendMessage(priceDescription(view)
                + " maximum=" + view.getMaximumRepairCost()
                + " pending=" + pendingPayments.containsKey(target.getUniqueId()));
            sender.sendMessage("left=" + view.getTopInventory().getItem(0));
            sender.sendMessage("right=" + view.getTopInventory().getItem(1));
            sender.sendMessage("result=" + view.getTopInventory().getItem(2));
        } else if (args.length == 1 && args[0].equalsIgnoreCase("debug") && sender instanceof Player player) {
            languages.send(sender, "debug-start");
            // debug is only for players, so a console sending it falls through to return false.
            // The snapshot is taken 200 ticks later, giving the player time to set up an anvil.
            getServer().getScheduler().runTaskLater(this, () -> {
                if (!player.isOnline()) {
                    return;
                }
                if (player.getOpenInventory() instanceof AnvilView view) {
                    player.sendMessage("LevelCap " + getPluginMeta().getVersion()
                        + " | " + getServer().getVersion());
                    player.sendMessage("mode=" + policy.mode() + " use=" + player.hasPermission("levelcap.use")
                        + " free=" + player.hasPermission("levelcap.free") + " " + priceDescription(view)
                        + " maximum=" + view.getMaximumRepairCost());
                    player.sendMessage("left=" + view.getTopInventory().getItem(0));
                    player.sendMessage("right=" + view.getTopInventory().getItem(1));
                    player.sendMessage("result=" + view.getTopInventory().getItem(2));
                } else {
                    languages.send(player, "debug-no-anvil");
                }
            }, 200L);
        } else if (args.length == 0) {
            languages.send(sender,
                policy.mode() == CostPolicy.Mode.CAPPED ? "status-capped" : "status-unlimited",
                "cap", policy.cap());
        } else {
            return false;
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("levelcap.admin")) {
            return List.of();
        }
        // The first argument is matched by prefix against the lowercased input; the second, for
        // inspect, against online player names, ignoring case.
        if (args.length == 1) {
            return List.of("reload", "debug", "inspect").stream()
                .filter(value -> value.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("inspect")) {
            return getServer().getOnlinePlayers().stream().map(Player::getName)
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                .toList();
        }
        return List.of();
    }

    @Override
    public void onDisable() {
        // The values are copied first because settle removes entries from the map being iterated.
        for (PendingPayment payment : List.copyOf(pendingPayments.values())) {
            settle(payment);
        }
        for (Player player : getServer().getOnlinePlayers()) {
            if (player.getOpenInventory() instanceof AnvilView) {
                player.closeInventory();
            }
        }
    }
}
