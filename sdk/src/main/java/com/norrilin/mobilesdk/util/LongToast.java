package com.norrilin.mobilesdk.util;

import android.widget.Toast;

/**
 * The toast and the cancelled flag read by LongToast$1.
 */
class LongToast {
    Toast toast;
    boolean cancelled;
}
