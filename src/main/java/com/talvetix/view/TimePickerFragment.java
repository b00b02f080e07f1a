/*
 * Shows a framework TimePickerDialog seeded from the hour and minutes in the arguments and passes
 * the chosen time to a TimePickerFragmentListener held in a field. The listener must be set on the
 * instance before it is shown; without one, the choice is dropped. A title id of 0 leaves the
 * dialog without a custom title.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

public class TimePickerFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_HOUR = "hour";
    private static final String ARG_MINUTES = "minutes";

    private TimePickerFragmentListener _listener;

    public interface TimePickerFragmentListener {
        void onTimeSet(int hour, int minutes);
    }

    /**
     * @param title   the title, or 0 for none
     * @param hour    the hour shown first, 0 to 23
     * @param minutes the minutes shown first
     * @return the time picker
     */
    public static TimePickerFragment newInstance(@StringRes int title, int hour, int minutes) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putInt(ARG_HOUR, hour);
        args.putInt(ARG_MINUTES, minutes);
        TimePickerFragment fragment = new TimePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setTimePickerFragmentListener(TimePickerFragmentListener listener) {
        _listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        TimePickerDialog dialog = new TimePickerDialog(requireContext(), (view, hour, minutes) -> {
            if (_listener != null) {
                _listener.onTimeSet(hour, minutes);
            }
        }, args.getInt(ARG_HOUR), args.getInt(ARG_MINUTES), DateFormat.is24HourFormat(requireContext()));
        int title = args.getInt(ARG_TITLE);
        if (title != 0) {
            dialog.setTitle(title);
        }
        return dialog;
    }
}
