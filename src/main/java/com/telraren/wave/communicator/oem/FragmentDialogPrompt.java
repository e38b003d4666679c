/*
 * Shows an alert dialog built from resource ids stored in the fragment's arguments, and reports
 * the user's choice as a result code sent through a ResultReceiver. newInstance packs the ids and
 * the receiver into a Bundle. onCreateDialog reads them back, treats -1 as "leave this part out",
 * and wires each present button to send its code. Back or a tap outside the dialog reaches
 * onCancel, which sends RESULT_CANCEL.
 */
package com.telraren.wave.communicator.oem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;

public class FragmentDialogPrompt extends DialogFragment {
    /**
     * Codes passed to ResultReceiver.send with no data bundle; the receiver tells the choices
     * apart by these values alone.
     */
    public final static int RESULT_POSITIVE = 2;
    public final static int RESULT_NEGATIVE = 3;
    public final static int RESULT_NEUTRAL = 4;
    public final static int RESULT_CANCEL = 5;
    public final static int RESULT_DISMISS = 6;

    /**
     * Two-button form: it passes -1 as the neutral text, so no neutral button is added.
     */
    public static FragmentDialogPrompt newInstance(int resIdIcon,
                                                   int resIdTitle,
                                                   int resIdBody,
                                                   int resIdPositiveText,
                                                   int resIdNegativeText,
                                                   ResultReceiver receiver) {
        return newInstance(resIdIcon,
                resIdTitle,
                resIdBody,
                resIdPositiveText,
                resIdNegativeText,
                -1,
                receiver);
    }

    public static FragmentDialogPrompt newInstance(int resIdIcon,
                                                   int resIdTitle,
                                                   int resIdBody,
                                                   int resIdPositiveText,
                                                   int resIdNegativeText,
                                                   int resIdNeutralText,
                                                   ResultReceiver receiver) {
        FragmentDialogPrompt dialogFragment = new FragmentDialogPrompt();
        // Stored as arguments rather than fields, so the values come back when the system
        // re-creates the fragment, for example after rotation.
        Bundle args = new Bundle();
        args.putInt("resIdIcon", resIdIcon);
        args.putInt("resIdTitle", resIdTitle);
        args.putInt("resIdBody", resIdBody);
        args.putInt("resIdPositiveText", resIdPositiveText);
        args.putInt("resIdNegativeText", resIdNegativeText);
        args.putInt("resIdNeutralText", resIdNeutralText);
        args.putParcelable("receiver", receiver);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The receiver must not be null: every button and onCancel call it.
        final ResultReceiver receiver = args.getParcelable("receiver");
        // Missing keys default to -1, the same value that means "omit", so a missing entry and an
        // explicit -1 behave alike.
        int resIdIcon = args.getInt("resIdIcon", -1);
        int resIdTitle = args.getInt("resIdTitle", -1);
        int resIdBody = args.getInt("resIdBody", -1);
        int resIdPositiveText = args.getInt("resIdPositiveText", -1);
        int resIdNegativeText = args.getInt("resIdNegativeText", -1);
        int resIdNeutralText = args.getInt("resIdNeutralText", -1);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Each part is set only when its id is not -1; with all three button ids at -1 the dialog
        // has no buttons and can only be cancelled.
        if (resIdIcon != -1) {
            builder.setIcon(resIdIcon);
        }
        if (resIdTitle != -1) {
            builder.setTitle(resIdTitle);
        }
        if (resIdBody != -1) {
            builder.setMessage(resIdBody);
        }
        if (resIdPositiveText != -1) {
            builder.setPositiveButton(resIdPositiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Sends only the result code, with no extra data.
                    receiver.send(RESULT_POSITIVE, null);
                }
            });
        }
        if (resIdNegativeText != -1) {
            builder.setNegativeButton(resIdNegativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    receiver.send(RESULT_NEGATIVE, null);
                }
            });
        }
        if (resIdNeutralText != -1) {
            builder.setNeutralButton(resIdNeutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    receiver.send(RESULT_NEUTRAL, null);
                }
            });
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Back or tapping outside reports RESULT_CANCEL. A button click dismisses the dialog without
     * cancelling it, so it sends only its own code. The dialog's own cancel listener is this
     * fragment's, so the code is sent from here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Reads the receiver from the arguments again, because the one in onCreateDialog was a
        // local variable.
        super.onCancel(dialog);
        ((ResultReceiver) getArguments().getParcelable("receiver")).send(RESULT_CANCEL, null);
    }
}
