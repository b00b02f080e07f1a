package com.talvetix.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

public class DatePickerFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_YEAR = "year";
    private static final String ARG_MONTH = "month";
    private static final String ARG_DAY = "day";

    private DatePickerFragmentListener _listener;

    public interface DatePickerFragmentListener {
        /** @param month the month, 0 to 11 */
        void onDateSet(int year, int month, int day);
    }

    /**
     * @param title the title, or 0 for none
     * @param year  the year shown first
     * @param month the month shown first, 0 to 11
     * @param day   the day of the month shown first
     * @return the date picker
     */
    public static DatePickerFragment newInstance(@StringRes int title, int year, int month, int day) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putInt(ARG_YEAR, year);
        args.putInt(ARG_MONTH, month);
        args.putInt(ARG_DAY, day);
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setDatePickerFragmentListener(DatePickerFragmentListener listener) {
        _listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), (view, year, month, day) -> {
            if (_listener != null) {
                _listener.onDateSet(year, month, day);
            }
        }, args.getInt(ARG_YEAR), args.getInt(ARG_MONTH), args.getInt(ARG_DAY));
        int title = args.getInt(ARG_TITLE);
        if (title != 0) {
            dialog.setTitle(title);
        }
        return dialog;
    }
}
