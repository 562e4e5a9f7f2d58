// Stand-in for Paper's API: a task that the scheduler will run, until it is cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitTask {
    final JavaPlugin plugin;
    final Runnable runnable;
    final long dueTick;
    boolean cancelled;

    BukkitTask(JavaPlugin plugin, Runnable runnable, long dueTick) {
        this.plugin = plugin;
        this.runnable = runnable;
        this.dueTick = dueTick;
    }

    public void cancel() {
        cancelled = true;
    }
}
