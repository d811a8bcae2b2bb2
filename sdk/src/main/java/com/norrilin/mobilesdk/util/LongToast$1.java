package com.norrilin.mobilesdk.util;

import android.os.CountDownTimer;

class LongToast$1 extends CountDownTimer {
    LongToast toast;

    LongToast$1(LongToast toast, long millisInFuture, long countDownInterval) {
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

    public void onFinish() {
        if (toast.cancelled) {
            return;
        }
        toast.toast.cancel();
    }
}
