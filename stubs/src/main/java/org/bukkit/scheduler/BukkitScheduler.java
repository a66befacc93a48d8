// Stand-in for the Bukkit server API: runs scheduled tasks as server ticks pass, 20 a second. An
// exception that a task throws is printed on the server's output, and the task stays scheduled.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;

public class BukkitScheduler
{
    private static class Scheduled
    {
        private final BukkitRunnable task;
        private final long period;
        private long nextTick;

        private Scheduled(BukkitRunnable task, long nextTick, long period)
        {
            this.task = task;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    private final List<Scheduled> tasks = new ArrayList<>();
    private long currentTick;

    public void schedule(BukkitRunnable task, long delay, long period)
    {
        tasks.add(new Scheduled(task, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    public void tick()
    {
        currentTick++;
        for (Scheduled s: new ArrayList<>(tasks))
        {
            if (!s.task.isCancelled() && s.nextTick <= currentTick)
            {
                s.nextTick += s.period;
                try
                {
                    s.task.run();
                }
                catch (RuntimeException ex)
                {
                    Bukkit.getServer().printError("Task " + s.task.getClass().getSimpleName() + " threw an exception", ex);
                }
            }
        }
        tasks.removeIf(s -> s.task.isCancelled());
    }
}
