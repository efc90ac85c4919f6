package com.pelnobex.campusm.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task once its key has been quiet for the delay: each call for the same key cancels the
 * task still waiting. Tasks run on one background thread.
 */
public class Debouncer {
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "debouncer");
        thread.setDaemon(true);
        return thread;
    });
    private final ConcurrentHashMap<Object, ScheduledFuture<?>> pending = new ConcurrentHashMap<>();

    public void debounce(final Object key, final Runnable runnable, long delay, TimeUnit unit) {
        ScheduledFuture<?> previous = pending.put(key, scheduler.schedule(() -> {
            try {
                runnable.run();
            } finally {
                pending.remove(key);
            }
        }, delay, unit));
        if (previous != null) previous.cancel(false);
    }
}
