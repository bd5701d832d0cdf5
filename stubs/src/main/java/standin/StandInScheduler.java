/*
 * Part of the stand-in server written for this project (not API): the scheduler. The server calls
 * tick() 20 times a second on its main thread (a test calls it itself); each tick runs the
 * synchronous tasks that are due there and hands the asynchronous ones to a small pool. Tasks may
 * be scheduled from any thread; they join the list at the next tick.
 */
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {

    private final Queue<Task> added = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Async Task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    private final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Consumer<? super BukkitTask> body;
        private final boolean async;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Consumer<? super BukkitTask> body, boolean async, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.period = period;
            this.nextRun = currentTick + Math.max(1L, delay);
        }

        private void run() {
            try {
                body.accept(this);
            } catch (Throwable t) {
                Logger.getLogger("").log(Level.WARNING, "Task of "
                        + (plugin == null ? "the server" : plugin.getName()) + " generated an exception", t);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private Task add(Plugin plugin, Consumer<? super BukkitTask> body, boolean async, long delay, long period) {
        Task task = new Task(plugin, body, async, delay, period);
        added.add(task);
        return task;
    }

    /** Runs one tick: every task due now, in the order they were scheduled. */
    void tick() {
        currentTick++;
        for (Task task; (task = added.poll()) != null; ) {
            tasks.add(task);
        }
        for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
            Task task = it.next();
            if (!task.cancelled && task.nextRun <= currentTick) {
                if (task.async) {
                    pool.execute(task::run);
                } else {
                    task.run();
                }
                task.nextRun = currentTick + task.period;
            }
            if (task.cancelled || task.period <= 0 && task.nextRun <= currentTick) {
                it.remove();
            }
        }
    }

    /** A task of the server itself. */
    void later(Runnable task, long delay) {
        add(null, t -> task.run(), false, delay, 0L);
    }

    /** Cancels the plugin's tasks, as when it is disabled. */
    void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
        for (Task task : added) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    /** Lets running asynchronous tasks finish (a few seconds at most). */
    void shutdown() {
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, t -> task.run(), false, 0L, 0L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, t -> task.run(), false, delay, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, t -> task.run(), false, delay, Math.max(1L, period));
    }

    @Override
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        add(plugin, task, false, delay, Math.max(1L, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(plugin, t -> task.run(), true, 0L, 0L);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, t -> task.run(), true, delay, Math.max(1L, period));
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        add(plugin, t -> future.run(), false, 0L, 0L);
        return future;
    }
}
