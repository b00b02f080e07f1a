/*
 * Shows an AlertDialog holding one padded EditText and reports its text to a
 * TextDialogFragmentListener from the positive button, or a cancellation from the negative button
 * or from a cancel such as back. The title comes either from a string resource id or, through the
 * second factory, from a literal string; button labels and an optional message come from ids in
 * the arguments. A TextDialogFragmentConfigurator, if set, gets the EditText before it is added to
 * the layout, so callers can set input type or first text. Listener and configurator live only in
 * fields, so they have to be set on the instance before it is shown.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for a line of text.
 */
public class TextDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_TITLE_ID = "titleId";
    private static final String ARG_MESSAGE_ID = "messageId";
    private static final String ARG_POSITIVE_ID = "positiveId";
    private static final String ARG_NEGATIVE_ID = "negativeId";

    private TextDialogFragmentListener _listener;
    private TextDialogFragmentConfigurator _configurator;

    public interface TextDialogFragmentListener {
        void onTextDialogComplete(TextDialogFragment dialogFragment, String value);
        void onTextDialogCancelled(TextDialogFragment dialogFragment);
    }

    /** Sets up the text field (input type, first text) when the dialog is made. */
    public interface TextDialogFragmentConfigurator {
        void configure(TextDialogFragment dialogFragment, EditText editText);
    }

    public static TextDialogFragment newInstance(@StringRes int title, @StringRes int message,
                                                 @StringRes int positiveButton, @StringRes int negativeButton) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, title);
        args.putInt(ARG_MESSAGE_ID, message);
        args.putInt(ARG_POSITIVE_ID, positiveButton);
        args.putInt(ARG_NEGATIVE_ID, negativeButton);
        TextDialogFragment fragment = new TextDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves every id key unset, so onCreateDialog reads 0 for the title and message ids and falls
     * back to OK and Cancel for the buttons.
     */
    public static TextDialogFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        TextDialogFragment fragment = new TextDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setConfigurator(TextDialogFragmentConfigurator configurator) {
        _configurator = configurator;
    }

    public void setListener(TextDialogFragmentListener listener) {
        _listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        EditText editText = new EditText(requireContext());
        if (_configurator != null) {
            // Runs on each dialog creation with a new EditText, so any text set here replaces what
            // the user typed before.
            _configurator.configure(this, editText);
        }
        FrameLayout container = new FrameLayout(requireContext());
        // Converts 20 dp to pixels: density 2.0 gives 40 px, and density 2.625 gives 52.5, which
        // the cast truncates to 52.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        container.setPadding(padding, 0, padding, 0);
        container.addView(editText);

        int titleId = args.getInt(ARG_TITLE_ID);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(titleId != 0 ? getString(titleId) : args.getString(ARG_TITLE))
                .setView(container)
                .setPositiveButton(args.getInt(ARG_POSITIVE_ID, android.R.string.ok), (dialog, which) -> {
                    if (_listener != null) {
                        // Reads the text at click time; the dialog is dismissed after either
                        // button.
                        _listener.onTextDialogComplete(this, editText.getText().toString());
                    }
                })
                .setNegativeButton(args.getInt(ARG_NEGATIVE_ID, android.R.string.cancel), (dialog, which) -> {
                    if (_listener != null) {
                        _listener.onTextDialogCancelled(this);
                    }
                });
        int messageId = args.getInt(ARG_MESSAGE_ID);
        if (messageId != 0) {
            builder.setMessage(messageId);
        }
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // The buttons dismiss rather than cancel, so this callback comes only from a cancel such
        // as back and does not double the negative button's report.
        super.onCancel(dialog);
        if (_listener != null) {
            _listener.onTextDialogCancelled(this);
        }
    }
}
