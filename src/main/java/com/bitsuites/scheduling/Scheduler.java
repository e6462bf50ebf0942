/*
 * Posts each task to the main looper with postDelayed, so it runs on the main thread whichever
 * thread schedules it.
 */
package com.bitsuites.scheduling;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread after a delay.
 */
public class Scheduler {
    public interface Task extends Runnable {
    }

    public static void schedule(long delayMillis, Task task) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }
}
