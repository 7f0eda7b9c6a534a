package io.agora.base.internal;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;

/**
 * Running work on a handler's thread and checking which thread a caller is on.
 */
public class ThreadUtils {
    /**
     * Checks that every call comes from the thread that made the checker.
     */
    public static class ThreadChecker {
        private final Thread thread = Thread.currentThread();

        public void checkIsOnValidThread() {
            if (Thread.currentThread() != thread) {
                throw new IllegalStateException("Wrong thread");
            }
        }
    }

    /**
     * Runs the runnable on the handler's thread ahead of what is queued there and returns when it
     * has run, not giving up on an interrupt. On that thread itself it runs at once.
     */
    public static void invokeAtFrontUninterruptibly(Handler handler, final Runnable runnable) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runnable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final RuntimeException[] thrown = new RuntimeException[1];
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    thrown[0] = e;
                }
                done.countDown();
            }
        });
        boolean interrupted = false;
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }
}
