package com.quavaren.wallaby;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SleepTimerActivity extends AppCompatActivity
        implements SleepTimerDialogFragment.SleepTimerDialogCloseListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SleepTimerDialogFragment fragment = new SleepTimerDialogFragment();
        fragment.setCloseListener(this);
        fragment.show(getSupportFragmentManager(), "sleep timer dialog");
    }

    @Override
    public void onSleepTimerDialogClose(SleepTimerDialogFragment fragment) {
        finish();
    }
}
