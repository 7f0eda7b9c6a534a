package io.agora.base.internal;

import android.content.Context;

/**
 * The application context, which the engine keeps when it is created, for classes that native
 * code creates without one.
 */
public class ContextUtils {
    private static Context applicationContext;

    public static void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application context cannot be null for ContextUtils.initialize.");
        }
        applicationContext = context.getApplicationContext();
    }

    /**
     * Null before initialize.
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
