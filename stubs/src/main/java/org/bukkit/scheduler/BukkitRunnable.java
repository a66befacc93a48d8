// Stand-in for the Bukkit server API: a task that the server's scheduler runs by ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable
{
    private boolean cancelled;

    // First runs after delay ticks (at least one, so never inside the calling command or event),
    // then every period ticks until cancelled.
    public void runTaskTimer(JavaPlugin plugin, long delay, long period)
    {
        plugin.getServer().getScheduler().schedule(this, delay, period);
    }

    public void cancel()
    {
        cancelled = true;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }
}
