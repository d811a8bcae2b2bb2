/*
 * Click handler for dialog buttons that closes the dialog the click came from.
 */
package com.norrilin.mobilesdk.util;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
