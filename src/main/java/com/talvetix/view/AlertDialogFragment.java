/*
 * Shows an AlertDialog whose title, message and button texts come from the arguments Bundle that
 * the static factories fill, either as string resource ids or as plain strings. onCreateDialog
 * reads these arguments back, prefers an id over a string for the same role, and wires the buttons
 * to the optional button listener. Cancelling without a button is reported to a separate cancel
 * listener. Both listeners are set on the instance after it is created.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A simple alert with a message, an optional title, an OK button and, optionally, a cancel button.
 */
public class AlertDialogFragment extends DialogFragment {
    /**
     * These are the argument keys; ARG_POSITIVE and ARG_NEGATIVE are filled only by the
     * three-string factory.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_TITLE_ID = "titleId";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_MESSAGE_ID = "messageId";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_HAS_CANCEL = "hasCancel";

    /**
     * The listeners are plain fields, not arguments, so they must be set again on a fragment that
     * the system recreates. Until then the null checks make clicks and cancels do nothing beyond
     * closing the dialog.
     */
    private AlertDialogFragmentListener _listener;
    private AlertDialogFragmentCancelListener _cancelListener;

    public interface AlertDialogFragmentListener {
        void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment);
        void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment);
    }

    /** Told when the alert is cancelled without a button (back button, touch outside). */
    public interface AlertDialogFragmentCancelListener {
        void onAlertDialogCancelled(AlertDialogFragment alertDialogFragment);
    }

    /**
     * The resource-id factories store ids. onCreateDialog uses a non-zero id in place of the
     * string for the same role.
     */
    public static AlertDialogFragment newInstance(@StringRes int message, boolean hasCancel) {
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE_ID, message);
        args.putBoolean(ARG_HAS_CANCEL, hasCancel);
        return newInstance(args);
    }

    public static AlertDialogFragment newInstance(String message, boolean hasCancel) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_HAS_CANCEL, hasCancel);
        return newInstance(args);
    }

    public static AlertDialogFragment newInstance(@StringRes int title, @StringRes int message, boolean hasCancel) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, title);
        args.putInt(ARG_MESSAGE_ID, message);
        args.putBoolean(ARG_HAS_CANCEL, hasCancel);
        return newInstance(args);
    }

    public static AlertDialogFragment newInstance(String title, String message, boolean hasCancel) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_HAS_CANCEL, hasCancel);
        return newInstance(args);
    }

    /**
     * An alert with two buttons of its own.
     *
     * @param message        the message
     * @param positiveButton the text of the positive button
     * @param negativeButton the text of the negative button
     * @return the alert
     */
    public static AlertDialogFragment newInstance(String message, String positiveButton, String negativeButton) {
        // No hasCancel value is stored here, so it reads as false and the negative button shows
        // the given text.
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positiveButton);
        args.putString(ARG_NEGATIVE, negativeButton);
        return newInstance(args);
    }

    /**
     * Every factory goes through this method, so all content lives in the arguments Bundle, which
     * the fragment keeps when it is recreated.
     */
    private static AlertDialogFragment newInstance(Bundle args) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setAlertDialogFragmentListener(AlertDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setAlertDialogFragmentCancelListener(AlertDialogFragmentCancelListener listener) {
        _cancelListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        // getInt returns 0 for a missing key, and 0 counts as no id, so the string argument is
        // used instead. When neither is set, the title is null.
        int titleId = args.getInt(ARG_TITLE_ID);
        builder.setTitle(titleId != 0 ? getString(titleId) : args.getString(ARG_TITLE));
        int messageId = args.getInt(ARG_MESSAGE_ID);
        builder.setMessage(messageId != 0 ? getString(messageId) : args.getString(ARG_MESSAGE));

        // Custom text comes only from the three-string factory; otherwise the platform's OK text
        // is used.
        String positive = args.getString(ARG_POSITIVE, getString(android.R.string.ok));
        builder.setPositiveButton(positive, (dialog, which) -> {
            if (_listener != null) {
                _listener.onAlertDialogPositiveButton(this);
            }
        });

        // When hasCancel is true, the platform's Cancel text is used. Otherwise the custom
        // negative text is used, which is null for every factory except the three-string one, and
        // then no negative button is added.
        String negative = args.getBoolean(ARG_HAS_CANCEL) ?
                getString(android.R.string.cancel) : args.getString(ARG_NEGATIVE);
        if (negative != null) {
            builder.setNegativeButton(negative, (dialog, which) -> {
                if (_listener != null) {
                    _listener.onAlertDialogNegativeButton(this);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // A cancel without a button goes only to the cancel listener; the button listener is not
        // called.
        super.onCancel(dialog);
        if (_cancelListener != null) {
            _cancelListener.onAlertDialogCancelled(this);
        }
    }
}
