/*
 * A preference that keeps DialogPreference's setup from its XML attributes, but showDialog is
 * overridden so tapping it opens nothing.
 */
package com.telraren.wave.communicator.oem;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class SettingsUpdateDialog extends DialogPreference {

    public SettingsUpdateDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showDialog(Bundle state) {
        // No dialog is shown
    }
}
