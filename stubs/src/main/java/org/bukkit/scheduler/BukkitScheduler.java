// Stand-in for Bukkit's scheduler: runs plug-in tasks on server ticks kept 50 ms of real time apart.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;

    private static final class Task {
        private final JavaPlugin plugin;
        private final Runnable action;
        private final long period;
        private long dueTick;

        private Task(JavaPlugin plugin, Runnable action, long dueTick, long period) {
            this.plugin = plugin;
            this.action = action;
            this.dueTick = dueTick;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private long nextTickAt = System.nanoTime();

    public void runTaskTimer(JavaPlugin plugin, Runnable action, long delay, long period) {
        tasks.add(new Task(plugin, action, currentTick + Math.max(1L, delay), period));
    }

    public void runTaskLater(JavaPlugin plugin, Runnable action, long delay) {
        runTaskTimer(plugin, action, delay, 0L);
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    public void tick(int ticks) {
        tickUntil(() -> false, ticks);
    }

    /** Runs ticks until done holds or maxTicks have run, and tells whether done holds. */
    public boolean tickUntil(BooleanSupplier done, int maxTicks) {
        for (int tick = 0; tick < maxTicks && !done.getAsBoolean(); tick++) {
            // Waits out the rest of this tick's 50 ms, since plug-ins measure some waits with the clock.
            nextTickAt = Math.max(nextTickAt + TICK_NANOS, System.nanoTime());
            LockSupport.parkNanos(nextTickAt - System.nanoTime());
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.dueTick > currentTick || !tasks.contains(task)) continue;
                // Period 0 runs once here; Bukkit repeats it every tick.
                if (task.period > 0L) task.dueTick += task.period;
                else tasks.remove(task);
                // A throw ends the loop here; Bukkit logs it and goes on.
                task.action.run();
            }
        }
        return done.getAsBoolean();
    }
}
