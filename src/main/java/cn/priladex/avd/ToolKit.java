package cn.priladex.avd;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/** Runs work on the main thread. */
public class ToolKit {
    private ToolKit() {
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs r on the main thread and returns when it has finished; inline when already there. */
    public static void runOnMainThreadSync(final Runnable r) {
        if (isMainThread()) {
            r.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs r on the main thread without waiting for it; inline when already there. */
    public static void runOnMainThreadAsync(Runnable r) {
        if (isMainThread()) {
            r.run();
            return;
        }
        new Handler(Looper.getMainLooper()).post(r);
    }
}
