/*
 * Keeps a toast showing for the whole countdown: ShowTimer shows it again on every tick and
 * cancels it when the time runs out. Setting cancelled first turns both callbacks into no-ops, so
 * the toast is left alone.
 */
package com.norrilin.mobilesdk.util;

import android.os.CountDownTimer;
import android.widget.Toast;

/**
 * The toast and the cancelled flag read by its ShowTimer.
 */
class LongToast {
    Toast toast;
    boolean cancelled;

    static class ShowTimer extends CountDownTimer {
        LongToast toast;

        /**
         * millisInFuture is the total time on screen, and countDownInterval is how often onTick
         * shows the toast again. For example, 10000 and 1000 show it about ten times.
         */
        ShowTimer(LongToast toast, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.toast = toast;
        }

        /**
         * Each tick shows the toast again to keep it on screen. After cancellation both callbacks do
         * nothing.
         */
        public void onTick(long millisUntilFinished) {
            if (toast.cancelled) {
                return;
            }
            toast.toast.show();
        }

        /**
         * At the end the toast is cancelled, so it leaves the screen with the countdown.
         */
        public void onFinish() {
            if (toast.cancelled) {
                return;
            }
            toast.toast.cancel();
        }
    }
}
