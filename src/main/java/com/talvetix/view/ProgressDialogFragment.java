/*
 * Wraps a framework ProgressDialog whose message comes from a string resource id kept in the
 * arguments and whose indeterminate flag comes from a plain field. The flag must be set before the
 * dialog is created, and it is false again when the system recreates the fragment.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

/**
 * Shows a message with a progress indicator while something loads.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    private boolean _indeterminate;

    public static ProgressDialogFragment newInstance(@StringRes int message) {
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, message);
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setIndeterminate(boolean indeterminate) {
        _indeterminate = indeterminate;
    }

    @NonNull
    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(requireContext());
        // Resources.getString throws when the stored id is not a string resource, including 0.
        dialog.setMessage(getString(requireArguments().getInt(ARG_MESSAGE)));
        dialog.setIndeterminate(_indeterminate);
        return dialog;
    }
}
