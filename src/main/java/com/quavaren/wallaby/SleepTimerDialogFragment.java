/*
 * Shows a dialog that lists the sleep-timer options from a string array, with the row for the
 * stored setting checked and a countdown label above the list. Tapping a row stores that position
 * as the new setting through SleepTimer and dismisses the dialog. The label refreshes itself
 * through a main-looper Handler, once a second when under a minute remains and once a minute
 * otherwise; with nothing left it hides itself and checks the first row. Preferences and the
 * format string are loaded in onAttach, so they are ready before onCreateDialog builds the views,
 * and onDestroyView removes any pending refresh. Dismissing or cancelling notifies the optional
 * close listener.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quavaren.wallaby.feature.SleepTimer;

import java.util.Locale;

public class SleepTimerDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private SharedPreferences _mainSharedPreferences;
    private TextView _timeRemaining;
    private String _timeRemainingFormat;
    private ListView _listView;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that removeCallbacks can find the exact object that
     * postDelayed queued.
     */
    private final Runnable _updateTimeRemainingRunnable = this::updateTimeRemaining;

    private SleepTimerDialogCloseListener _closeListener;

    public interface SleepTimerDialogCloseListener {
        void onSleepTimerDialogClose(SleepTimerDialogFragment fragment);
    }

    public void setCloseListener(SleepTimerDialogCloseListener closeListener) {
        _closeListener = closeListener;
    }

    /**
     * Item ids equal positions and are reported as stable, so the ListView can keep checked-item
     * ids, which it does only for adapters with stable ids.
     */
    private static class CheckedItemAdapter extends ArrayAdapter<CharSequence> {
        public CheckedItemAdapter(Context context, int resource, int textViewResourceId, CharSequence[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This is the same "settings" file that SleepTimerReceiver reads, so the dialog and the
        // receiver see one timer setting.
        _mainSharedPreferences = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
        _timeRemainingFormat = getString(R.string.feature_sleep_timer_remaining_format);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // Inflating with the builder's themed context makes the custom view match the dialog's
        // theme.
        final Context builderContext = builder.getContext();
        final LayoutInflater inflater = LayoutInflater.from(builderContext);
        // The view is inflated with no parent because the AlertDialog attaches it itself.
        @SuppressLint("InflateParams")
        final View view = inflater.inflate(R.layout.dialog_sleep_timer, null);

        _timeRemaining = view.findViewById(R.id.sleepTimerTimeRemaining);
        _listView = view.findViewById(R.id.sleepTimerList);
        final ArrayAdapter<CharSequence> adapter = new CheckedItemAdapter(builderContext, R.layout.sleep_timer_list_item, android.R.id.text1, getResources().getStringArray(R.array.feature_sleep_timer_options));

        // The stored setting is used directly as a list position, so the order of the option array
        // must match the setting values. Position 0 stands for off, which the receiver treats as
        // disabled and updateTimeRemaining re-checks when no time is left.
        final int setting = SleepTimer.getSetting(_mainSharedPreferences);

        _listView.setOnItemClickListener(this);
        _listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        _listView.setAdapter(adapter);
        _listView.setItemChecked(setting, true);
        _listView.setSelection(setting);

        // This first call fills in the label and starts the self-rescheduling refresh.
        updateTimeRemaining();

        builder.setView(view)
                .setTitle(R.string.feature_sleep_timer_title)
                .setNegativeButton(R.string.feature_sleep_timer_close, null);

        return builder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (_closeListener != null)
            _closeListener.onSleepTimerDialogClose(this);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (_closeListener != null)
            _closeListener.onSleepTimerDialogClose(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the refresh loop so that no queued update touches the views of a destroyed dialog.
        _handler.removeCallbacks(_updateTimeRemainingRunnable);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position becomes the stored setting, and dismiss then reaches the close
        // listener through onDismiss.
        SleepTimer.setSleepTimer(requireContext(), _mainSharedPreferences, position);
        dismiss();
    }

    private void updateTimeRemaining() {
        // The label is null until onCreateDialog has looked it up, so an early call does nothing.
        if (_timeRemaining != null) {
            final int seconds = SleepTimer.getSecondsRemaining(getContext(), _mainSharedPreferences);
            // Zero seconds means no timer is running. The label is hidden, the "off" row is
            // checked, and nothing is rescheduled, which ends the loop.
            if (seconds == 0) {
                _timeRemaining.setVisibility(View.GONE);
                _listView.setItemChecked(0, true);
                _listView.setSelection(0);
            } else if (seconds < 60) {
                _timeRemaining.setText(R.string.feature_sleep_timer_remaining_less_than_one);
                _handler.postDelayed(_updateTimeRemainingRunnable, 1000);
            } else {
                // Shows whole minutes, rounded down: 150 seconds formats as 2. Locale.US keeps the
                // digits ASCII.
                _timeRemaining.setText(String.format(Locale.US, _timeRemainingFormat, seconds / 60));
                _handler.postDelayed(_updateTimeRemainingRunnable, 1000 * 60);
            }
        }
    }
}
