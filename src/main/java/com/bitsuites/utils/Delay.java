package com.bitsuites.utils;

import com.bitsuites.scheduling.Scheduler;

/**
 * The scheduler under the name the map code uses: Delay.schedule and Delay.Task are Scheduler's.
 */
public class Delay extends Scheduler {
}
