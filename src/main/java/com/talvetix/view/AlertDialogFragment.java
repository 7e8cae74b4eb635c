/*
 * An alert dialog configured entirely through fragment arguments. Static factories pack the title,
 * message, button labels and a showCancel flag into a Bundle, and onCreateDialog reads them back
 * to build an AlertDialog. The title and the message can each come from a string resource or a
 * plain string, and a plain string wins when both are present. Button clicks go to an optional
 * listener set by the host, and cancels go to a separate optional cancel listener.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {
    public interface AlertDialogFragmentListener {
        void onAlertDialogPositiveButton(AlertDialogFragment dialog);
        void onAlertDialogNegativeButton(AlertDialogFragment dialog);
    }

    public interface AlertDialogFragmentCancelListener {
        void onCancelled(AlertDialogFragment dialog);
    }

    /**
     * Listeners live only in fields, not in the arguments. An instance recreated by the system
     * through the empty constructor therefore starts without them, and its buttons fall back to
     * dismiss().
     */
    private AlertDialogFragmentListener _listener;
    /**
     * When this is null, a cancel is not reported.
     */
    private AlertDialogFragmentCancelListener _cancelListener;

    /**
     * The framework needs this empty constructor to recreate the fragment. All configuration comes
     * from the arguments set by the factories.
     */
    public AlertDialogFragment() {

    }

    public static AlertDialogFragment newInstance(int messageResource, boolean showCancel) {
        // A title resource of 0 means no title is set.
        return newInstance(0, messageResource, showCancel);
    }

    public static AlertDialogFragment newInstance(int titleResource, int messageResource, boolean showCancel) {
        AlertDialogFragment result = new AlertDialogFragment();
        Bundle args = new Bundle(3);

        args.putInt("titleResource", titleResource);
        args.putInt("messageResource", messageResource);
        args.putBoolean("showCancel", showCancel);
        result.setArguments(args);

        return result;
    }

    public static AlertDialogFragment newInstance(int titleResource, int messageResource, int positiveResource, int negativeResource) {
        AlertDialogFragment result = new AlertDialogFragment();
        Bundle args = new Bundle(5);

        args.putInt("titleResource", titleResource);
        args.putInt("messageResource", messageResource);
        // The cancel button appears only when a negative label is given. For example,
        // negativeResource 0 leaves a single positive button.
        args.putBoolean("showCancel", negativeResource != 0);
        args.putInt("positiveResource", positiveResource);
        args.putInt("negativeResource", negativeResource);
        result.setArguments(args);

        return result;
    }

    public static AlertDialogFragment newInstance(String messageString, boolean showCancel) {
        return newInstance(null, messageString, showCancel);
    }

    public static AlertDialogFragment newInstance(String titleString, String messageString, boolean showCancel) {
        AlertDialogFragment result = new AlertDialogFragment();
        Bundle args = new Bundle(3);

        args.putString("titleString", titleString);
        args.putString("messageString", messageString);
        args.putBoolean("showCancel", showCancel);
        result.setArguments(args);

        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int titleResource = args.getInt("titleResource");
        String titleString = args.getString("titleString");
        int messageResource = args.getInt("messageResource");
        String messageString = args.getString("messageString");
        boolean showCancel = args.getBoolean("showCancel");

        // Only the four-int factory stores positiveResource, so the other factories get the
        // default. An explicit 0 is also mapped to the platform OK label.
        int positiveResource = args.getInt("positiveResource", android.R.string.ok);

        if (positiveResource == 0) {
            positiveResource = android.R.string.ok;
        }

        final int selectedTheme = getTheme();
        // A theme of 0 from getTheme() means none was chosen, so the fragment's own context is
        // used unwrapped.
        Context context = (selectedTheme == 0) ? getContext() : new ContextThemeWrapper(getContext(), selectedTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setPositiveButton(positiveResource, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Without a listener the click just closes the dialog. With one, the listener
                // decides what happens next.
                if (_listener != null) {
                    _listener.onAlertDialogPositiveButton(AlertDialogFragment.this);
                } else {
                    dismiss();
                }
            }
        });

        // A plain string takes precedence over a resource id, and when neither is set the dialog
        // has no title. The message below follows the same rule.
        if (titleString != null) {
            builder.setTitle(titleString);
        }
        else if (titleResource != 0) {
            builder.setTitle(titleResource);
        }

        if (messageString != null) {
            builder.setMessage(messageString);
        }
        else if (messageResource != 0) {
            builder.setMessage(messageResource);
        }

        if (showCancel) {
            // Only the four-int factory stores negativeResource; in every other case the platform
            // Cancel label is used.
            builder.setNegativeButton(args.getInt("negativeResource", android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (_listener != null) {
                        _listener.onAlertDialogNegativeButton(AlertDialogFragment.this);
                    } else {
                        dismiss();
                    }
                }
            });
        }

        return builder.create(); // Create the AlertDialog object and return it
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (_cancelListener != null) {
            _cancelListener.onCancelled(this);
        }
    }

    public void setAlertDialogFragmentListener(AlertDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setAlertDialogFragmentCancelListener(AlertDialogFragmentCancelListener cancelListener) {
        _cancelListener = cancelListener;
    }
}
