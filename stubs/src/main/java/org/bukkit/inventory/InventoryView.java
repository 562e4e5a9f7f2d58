// Stand-in for Paper's API: what a player has open, with its top inventory.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;

    public InventoryView(HumanEntity player, int size) {
        this.player = player;
        this.top = new Inventory(this, size);
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    protected void slotChanged(int slot) {
    }
}
