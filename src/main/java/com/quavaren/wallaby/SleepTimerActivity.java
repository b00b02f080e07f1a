/*
 * Hosts a sleep timer dialog and finishes the activity when the dialog reports it closed, so the
 * activity lives only as long as the dialog.
 */
package com.quavaren.wallaby;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SleepTimerActivity extends AppCompatActivity
        implements SleepTimerDialogFragment.SleepTimerDialogCloseListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the dialog is found under the same tag and only gets the listener
        // reattached, so no second copy is shown.
        final SleepTimerDialogFragment existing = (SleepTimerDialogFragment)
                getSupportFragmentManager().findFragmentByTag("sleep timer dialog");
        final SleepTimerDialogFragment fragment =
                existing != null ? existing : new SleepTimerDialogFragment();
        fragment.setCloseListener(this);
        if (existing == null) {
            fragment.show(getSupportFragmentManager(), "sleep timer dialog");
        }
    }

    @Override
    public void onSleepTimerDialogClose(SleepTimerDialogFragment fragment) {
        finish();
    }
}
