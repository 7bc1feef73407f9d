/* Stand-in for the game server API (not part of the plug-in): a world, which runs its tasks on its own single thread. */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.Out;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class World implements Executor {
    private static final Logger LOGGER = Logger.getLogger("World");
    private final String name;
    private final EntityStore entityStore;
    private final ThreadPoolExecutor executor;
    private volatile Thread thread;

    public World(String name) {
        this.name = name;
        this.entityStore = new EntityStore(this);
        this.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "World-" + name);
            t.setDaemon(true);
            thread = t;
            return t;
        });
    }

    /** Queues the task onto the world thread. A failing task is reported and the thread goes on. */
    @Override
    public void execute(Runnable task) {
        executor.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "World task failed in " + name, e);
                Out.say("server", "error: world task failed: " + e);
            }
        });
    }

    public boolean isInThread() { return Thread.currentThread() == thread; }

    public String getName() { return name; }

    public EntityStore getEntityStore() { return entityStore; }

    /** Stand-in for the console: returns once the world thread has run everything queued (bounded wait). */
    public void awaitIdle(long timeoutMs) {
        if (isInThread() || executor.isShutdown()) return;
        long end = System.currentTimeMillis() + timeoutMs;
        int quiet = 0;
        while (quiet < 2 && System.currentTimeMillis() < end) {
            try {
                CompletableFuture.runAsync(() -> { }, executor).get(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                return;
            }
            quiet = executor.getQueue().isEmpty() && executor.getActiveCount() == 0 ? quiet + 1 : 0;
        }
    }

    /** Stand-in for the console: stops the world thread after the queued tasks. */
    public void shutdown() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) executor.shutdownNow();
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString() { return "World(" + name + ")"; }
}
