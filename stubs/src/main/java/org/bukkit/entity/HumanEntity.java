// Stand-in for Paper's API: a human in the world, as inventory events name it.
package org.bukkit.entity;

import java.util.UUID;

public interface HumanEntity {
    UUID getUniqueId();

    boolean hasPermission(String permission);
}
