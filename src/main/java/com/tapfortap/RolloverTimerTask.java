package com.tapfortap;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a Runnable after a delay, replacing any run that is still pending.
 */
class RolloverTimerTask {
    /**
     * Each instance owns one Timer thread. The runnable runs on that thread, not the main thread.
     */
    private final Timer timer;
    private TimerTask timerTask;
    private final Runnable runnable;

    /**
     * A Timer Task that attempts to run the input runnable when it's timer is scheduled.
     * @param runnable The work to run when the timer fires.
     */
    RolloverTimerTask(Runnable runnable) {
        this.runnable = runnable;
        this.timer = new Timer();
    }

    void stopTimerTask() {
        if (timerTask != null) {
            // Cancel stops a run that has not started yet; a run already in progress finishes.
            timerTask.cancel();
        }
    }

    /**
     * Cancels any pending run and schedules the runnable after the delay.
     * @param delay In milliseconds.
     */
    void tryIn(long delay) {
        stopTimerTask();
        // A fresh TimerTask is needed each time, because a TimerTask cannot be scheduled twice.
        timerTask = getTimerTask();
        timer.schedule(timerTask, delay);
    }

    /**
     * Returns an instance of the TimerTask running the Runnable.
     * @return TimerTask
     */
    private TimerTask getTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                runnable.run();
            }
        };
    }
}
