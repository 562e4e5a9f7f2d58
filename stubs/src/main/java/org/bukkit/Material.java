// Stand-in for Paper's API: AIR and the few items that the console and the tests use.
package org.bukkit;

public enum Material {
    AIR, DIAMOND_SWORD, IRON_PICKAXE, ENCHANTED_BOOK;

    public boolean isAir() {
        return this == AIR;
    }
}
