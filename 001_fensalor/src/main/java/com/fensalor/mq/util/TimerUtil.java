/*
 * Wraps a ScheduledExecutorService so that each future returned by its four scheduling methods
 * passes through createScheduledFuture, while every other method forwards straight to the wrapped
 * service. When the service is a ScheduledThreadPoolExecutor, the returned future is a delegating
 * wrapper whose cancel also removes the underlying task from the executor's work queue, so a
 * cancelled task is dropped at once rather than waiting there until its delay runs out. For any
 * other service, or when USING_WRAPPED_TIMER is false, the executor's own future is returned
 * untouched.
 */
package com.fensalor.mq.util;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimerUtil {

    /**
     * Master switch: when false, createScheduledFuture returns every future unchanged, whatever
     * the service type.
     */
    private final static boolean USING_WRAPPED_TIMER = true;

    /**
     * Receives the future f that the service has already created and queued, and decides whether
     * to wrap it.
     */
    private static <V> ScheduledFuture<V> createScheduledFuture(ScheduledExecutorService service, ScheduledFuture<V> f) {
        // Queue removal needs ScheduledThreadPoolExecutor.getQueue(), so other service types get
        // their original future back.
        if (! USING_WRAPPED_TIMER || !(service instanceof ScheduledThreadPoolExecutor)) {
            return f;
        } else {
            final ScheduledThreadPoolExecutor se = (ScheduledThreadPoolExecutor)service;
            final ScheduledFuture<V> ft = new ScheduledFuture<V>() {
                // Guards the queue removal so it runs at most once, even when cancel is called
                // repeatedly or from several threads at the same time.
                final AtomicBoolean removed = new AtomicBoolean(false);

                private void removeTask() {
                    if (removed.compareAndSet(false, true)) {
                        // Removes the same object the executor returned, which takes the cancelled
                        // task out of the executor's queue immediately.
                        se.getQueue().remove(f);
                    }
                }

                // Compares using f, so ordering reflects the wrapped task's delay and not this
                // wrapper object.
                public int compareTo(Delayed delayed) {
                    return f.compareTo(delayed);
                }

                // Returns f's own result, which is false when the task had already finished or
                // been cancelled, but removal from the queue is still attempted in that case, and
                // only the first time.
                public boolean cancel(boolean mayInterrupt) {
                    boolean result = f.cancel(mayInterrupt);
                    removeTask();
                    return result;
                }

                public V get() throws InterruptedException, ExecutionException {
                    return f.get();
                }

                public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                    return f.get(timeout, unit);
                }

                public boolean isCancelled() {
                    return f.isCancelled();
                }

                public boolean isDone() {
                    return f.isDone();
                }

                public long getDelay(TimeUnit unit) {
                    return f.getDelay(unit);
                }
            };
            return ft;
        }
    }

    /**
     * Returns a new view over the given service rather than a copy, so shutdown, shutdownNow and
     * the termination checks act on that service, and it shares one lifecycle with the view.
     */
    public static ScheduledExecutorService createTimer(final ScheduledExecutorService service) {
        return new ScheduledExecutorService() {
            public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
                // Each scheduling variant first schedules on the real service and then passes the
                // resulting future through createScheduledFuture.
                return createScheduledFuture(service, service.schedule(callable, delay, unit));
            }

            public ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit unit) {
                return createScheduledFuture(service, service.schedule(runnable, delay, unit));
            }

            public ScheduledFuture<?> scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
                return createScheduledFuture(service, service.scheduleAtFixedRate(runnable, initialDelay, period, unit));
            }

            public ScheduledFuture<?> scheduleWithFixedDelay(Runnable runnable, long initialDelay, long delay, TimeUnit unit) {
                return createScheduledFuture(service, service.scheduleWithFixedDelay(runnable, initialDelay, delay, unit));
            }

            public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
                return service.awaitTermination(timeout, unit);
            }

            public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> collection,
                                                 long timeout, TimeUnit unit) throws InterruptedException {
                return service.invokeAll(collection, timeout, unit);
            }

            public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> collection) throws InterruptedException {
                return service.invokeAll(collection);
            }

            public <T> T invokeAny(Collection<? extends Callable<T>> collection,
                                   long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                return service.invokeAny(collection, timeout, unit);
            }

            public <T> T invokeAny(Collection<? extends Callable<T>> collection) throws InterruptedException, ExecutionException {
                return service.invokeAny(collection);
            }

            public boolean isShutdown() {
                return service.isShutdown();
            }

            public boolean isTerminated() {
                return service.isTerminated();
            }

            public void shutdown() {
                service.shutdown();
            }

            public List<Runnable> shutdownNow() {
                return service.shutdownNow();
            }

            // Futures from submit and execute come straight from the service without wrapping, so
            // cancelling them does not go through the queue-removal path.
            public <T> Future<T> submit(Callable<T> callable) {
                return service.submit(callable);
            }

            public <T> Future<T> submit(Runnable runnable, T result) {
                return service.submit(runnable, result);
            }

            public Future<?> submit(Runnable runnable) {
                return service.submit(runnable);
            }

            public void execute(Runnable runnable) {
                service.execute(runnable);
            }
        };
    }
}
