// Stand-in for Paper's API: the slots of an inventory, which tell their view when one changes.
package org.bukkit.inventory;

public class Inventory {
    private final InventoryView view;
    private final ItemStack[] items;

    Inventory(InventoryView view, int size) {
        this.view = view;
        this.items = new ItemStack[size];
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
        view.slotChanged(slot);
    }
}
