/*
 * Resolves a pending JavaScript dialog from a native button press. Modes 0 and 1 confirm the
 * JsResult and any other mode cancels it, so each click makes exactly one call on the result.
 */
package com.kd.tool;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final byte mode;
    public final JsResult result;

    public JsDialogClickListener(JsResult result, byte mode) {
        this.mode = mode;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
            case 1:
                result.confirm();
                break;
            default:
                result.cancel();
                break;
        }
    }
}
