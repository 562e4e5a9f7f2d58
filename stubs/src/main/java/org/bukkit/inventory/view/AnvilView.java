// Stand-in for Paper's API: an open anvil, which recomputes its result as the game does when an input changes.
package org.bukkit.inventory.view;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class AnvilView extends InventoryView {
    private final Player player;
    private int gameCost;
    private int repairCost;
    private int maximumRepairCost = 40;

    public AnvilView(Player player) {
        super(player, 3);
        this.player = player;
    }

    // The game's cost for the inputs put in next: the stand-in does not compute it.
    public void setGameCost(int gameCost) {
        this.gameCost = gameCost;
    }

    public int getRepairCost() {
        return repairCost;
    }

    public void setRepairCost(int repairCost) {
        this.repairCost = repairCost;
    }

    public int getMaximumRepairCost() {
        return maximumRepairCost;
    }

    public void setMaximumRepairCost(int maximumRepairCost) {
        this.maximumRepairCost = maximumRepairCost;
    }

    public int getRepairItemCountCost() {
        // Always 0 here; Paper reports how many items in the right slot the repair uses.
        return 0;
    }

    // The stand-in has no renaming.
    public String getRenameText() {
        return null;
    }

    @Override
    protected void slotChanged(int slot) {
        if (slot == 2) {
            return;
        }
        ItemStack left = getTopInventory().getItem(0);
        repairCost = left == null ? 0 : gameCost;
        boolean tooExpensive = repairCost >= maximumRepairCost && player.getGameMode() != GameMode.CREATIVE;
        // The result is a copy of the left item, and the right item is ignored, unlike the game,
        // which combines both inputs.
        PrepareAnvilEvent event = new PrepareAnvilEvent(this, left == null || tooExpensive ? null : left.clone());
        player.getServer().getPluginManager().callEvent(event);
        getTopInventory().setItem(2, event.getResult());
        player.getServer().print(player.getName() + "'s anvil: "
            + (event.getResult() == null ? "no result" : event.getResult()) + ", cost " + repairCost);
    }

    public boolean clickResult(ClickType click) {
        InventoryClickEvent event = new InventoryClickEvent(this, 2, click);
        player.getServer().getPluginManager().callEvent(event);
        ItemStack result = getTopInventory().getItem(2);
        boolean creative = player.getGameMode() == GameMode.CREATIVE;
        boolean taken = !event.isCancelled() && result != null && (creative || player.getLevel() >= repairCost);
        if (taken) {
            if (!creative) {
                player.giveExpLevels(-repairCost);
            }
            getTopInventory().setItem(0, null);
            // Empties the right slot whole, unlike the game, which can leave repair items it did
            // not use.
            getTopInventory().setItem(1, null);
        }
        player.getServer().print(player.getName() + " clicks " + click + ": " + (event.isCancelled() ? "cancelled"
            : taken ? "took " + result + ", level " + player.getLevel() : "nothing taken"));
        return taken;
    }
}
