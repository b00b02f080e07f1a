/*
 * Shows one alarm's time, repeat days and sound with an on/off toggle, colored from the Alarm
 * passed in the arguments. newInstance packs that Alarm and a sound list into arguments; onCreate
 * unpacks them, appends the feature's extra audio, builds the name array for the sound dialog and
 * picks the stored sound or a default. Each row click opens a child dialog with this fragment as
 * listener. Each dialog callback writes the choice through AlarmManager and then redraws
 * everything from stored state with updateAlarmDisplay. Turning the alarm on reports a time bucket
 * to the hosting context, which must implement EventTrackerInterface.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.databinding.FragmentAlarmBinding;
import com.quavaren.wallaby.feature.Alarm;
import com.quavaren.wallaby.feature.FeatureColors;
import com.talvetix.view.ListDialogFragment;
import com.talvetix.view.TimePickerFragment;

import java.util.ArrayList;
import java.util.List;

public class AlarmFragment extends Fragment implements TimePickerFragment.TimePickerFragmentListener,
        ListDialogFragment.ListDialogFragmentMultiChoiceListener, ListDialogFragment.ListDialogFragmentListener {
    private Alarm _feature;
    private FragmentAlarmBinding binding;
    private AlarmManager _alarmManager;
    /**
     * Positions here line up with _soundNames and with the index the single-choice sound dialog
     * returns, so the list must not be reordered after onCreate.
     */
    private List<AlarmAudio> _sounds;
    private AlarmAudio _sound;
    private String[] _dayNames;
    private String[] _soundNames;
    /**
     * Set in onAttach from the host context and used only when the alarm is switched on.
     */
    private EventTrackerInterface _eventTracker;

    /**
     * The two keys must match the ones onCreate reads back; a fragment not built here has no
     * arguments and fails in onCreate.
     */
    public static AlarmFragment newInstance(Alarm feature, ArrayList<AlarmAudio> alarmSounds) {
        AlarmFragment fragment = new AlarmFragment();

        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.feature", feature);
        args.putParcelableArrayList("com.quavaren.wallaby.Streams", alarmSounds);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at attach time with a message naming
        // the context, not later when an event is logged.
        try {
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement " + EventTrackerInterface.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _alarmManager = new AlarmManager(requireContext());
        _dayNames = getResources().getStringArray(R.array.feature_alarm_days_of_week);

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }

        _feature = args.getParcelable("com.quavaren.wallaby.feature");

        _sounds = args.getParcelableArrayList("com.quavaren.wallaby.Streams");
        if (_sounds == null) {
            _sounds = new ArrayList<>();
        }
        // The feature's extra audio goes after the passed sounds. For example, 3 passed sounds and
        // 2 extra give 5 names, and dialog index 3 is the first extra one.
        _sounds.addAll(_feature.getAdditionalAudio());

        _soundNames = new String[_sounds.size()];
        for (int i = 0; i < _soundNames.length; i++) {
            _soundNames[i] = _sounds.get(i).name;
        }

        // The first sound becomes the default only when nothing is stored and the list is
        // non-empty; it is written back with setSound. With an empty list and nothing stored,
        // _sound stays null.
        _sound = _alarmManager.getSound();
        if (_sound == null && _sounds.size() > 0) {
            _sound = _sounds.get(0);
            _alarmManager.setSound(_sound);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentAlarmBinding.inflate(inflater, container, false);

        // consume all touch events on the root view
        View view = binding.getRoot();
        // Returning true for every event keeps touches from passing to views underneath. Calling
        // performClick on ACTION_UP keeps the view's normal click handling.
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        int textColor = _feature.getForegroundColor();
        view.setBackgroundColor(_feature.getBackgroundColor());
        binding.alarmTimeValue.setTextColor(textColor);
        binding.alarmRepeatValue.setTextColor(textColor);
        binding.alarmSoundValue.setTextColor(textColor);

        binding.alarmToggleButton.setColors(_feature.getColors());

        binding.alarmTimeLabel.setTextColor(textColor);
        binding.alarmRepeatLabel.setTextColor(textColor);
        binding.alarmSoundLabel.setTextColor(textColor);
        binding.alarmAlarmLabel.setTextColor(textColor);

        binding.alarmTimeContainer.setOnClickListener((v) -> doSetTime());
        binding.alarmRepeatContainer.setOnClickListener((v) -> doSetRepeat());
        binding.alarmSoundContainer.setOnClickListener((v) -> doSetSound());
        binding.alarmToggleButton.setOnCheckedChangeListener((b, isChecked) -> toggleAlarm(isChecked));

        // The dividers take a border shade derived from the text color, so they follow the
        // feature's colors.
        int dividerColor = FeatureColors.createBorderColor(textColor);
        view.findViewById(R.id.alarmDivider1).setBackgroundColor(dividerColor);
        view.findViewById(R.id.alarmDivider2).setBackgroundColor(dividerColor);
        view.findViewById(R.id.alarmDivider3).setBackgroundColor(dividerColor);
        view.findViewById(R.id.alarmDivider4).setBackgroundColor(dividerColor);

        // Fills the views from stored state before the view is returned.
        updateAlarmDisplay();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // binding is valid only between onCreateView and here. updateAlarmDisplay and toggleAlarm
        // dereference it, so they must run while the view exists.
        binding = null;
    }

    @Override
    public void onTimeSet(int hour, int minutes) {
        _alarmManager.setAlarmTime(hour, minutes);
        updateAlarmDisplay();
    }

    @Override
    public void onListItemsSelected(ListDialogFragment dialogFragment, List<Integer> selected) {
        _alarmManager.setAlarmActiveDays(selected);
        updateAlarmDisplay();
    }

    @Override
    public void onListItemSelected(ListDialogFragment dialogFragment, int selected) {
        // selected indexes _sounds in the same order used to build _soundNames in onCreate.
        _sound = _sounds.get(selected);
        _alarmManager.setSound(_sound);
        updateAlarmDisplay();
    }

    public void doSetTime() {
        // The picker opens at the stored hour and minute; the result comes back through onTimeSet.
        TimePickerFragment timePicker = TimePickerFragment.newInstance(R.string.feature_alarm_set_time,
                _alarmManager.getAlarmHour(), _alarmManager.getAlarmMinutes());
        timePicker.setTimePickerFragmentListener(this);
        timePicker.show(getChildFragmentManager(), "dialog");
    }

    public void doSetRepeat() {
        // Index 0 to 6 is the same day index updateAlarmDisplay uses. The repeat options array
        // must list the days in that order, because the selected positions are passed unchanged to
        // setAlarmActiveDays.
        boolean[] checked = new boolean[7];
        for (int day = 0 ; day < 7 ; day++) {
            checked[day] = _alarmManager.isAlarmActiveOnDay(day);
        }
        String[] options = getResources().getStringArray(R.array.feature_alarm_repeat_options);
        final ListDialogFragment dialogFragment = ListDialogFragment.newMultiChoiceInstance(R.string.feature_alarm_repeat, options, checked, true);
        dialogFragment.setListDialogFragmentMultiChoiceListener(this);
        dialogFragment.show(getChildFragmentManager(), "dialog");
    }

    public void doSetSound() {
        final ListDialogFragment dialogFragment = ListDialogFragment.newInstance(R.string.feature_alarm_sound, _soundNames, true);
        dialogFragment.setListDialogFragmentListener(this);
        dialogFragment.show(getChildFragmentManager(), "dialog");
    }

    public void toggleAlarm(boolean enabled) {
        // The event is logged only when enabling succeeds, bucketed by stored hour, for example
        // hour 14 falls in "12pm - 6pm". If enabling fails, the toggle is switched back off.
        // Turning the alarm off does nothing further here.
        if (_alarmManager.setAlarmEnabled(enabled) && enabled) {
            int hours = _alarmManager.getAlarmHour();
            if (hours < 6) {
                _eventTracker.logEvent(EventTrackerInterface.EventType.ALARM_SET, "12am - 6am");
            } else if (hours < 12) {
                _eventTracker.logEvent(EventTrackerInterface.EventType.ALARM_SET, "6am - 12pm");
            } else if (hours < 18) {
                _eventTracker.logEvent(EventTrackerInterface.EventType.ALARM_SET, "12pm - 6pm");
            } else {
                _eventTracker.logEvent(EventTrackerInterface.EventType.ALARM_SET, "6pm - 12am");
            }
        } else if (enabled) {
            binding.alarmToggleButton.setChecked(false);
        }
    }

    private void updateAlarmDisplay() {
        binding.alarmToggleButton.setChecked(_alarmManager.isAlarmEnabled());

        binding.alarmTimeValue.setText(_alarmManager.getAlarmTimeString());

        // Days 0 and 6 count as weekend and 1 to 5 as weekdays. everyDay survives only if all
        // seven are active. weekdays survives only with 1–5 active and 0 and 6 off; weekends
        // survives only with 0 and 6 active and 1–5 off. For example, days 1 and 3 fall through to
        // the two-day format.
        List<String> activeDaysList = new ArrayList<>(6);
        boolean everyDay = true, weekdays = true, weekends = true;
        for (int day = 0 ; day < 7 ; day++) {
            if (_alarmManager.isAlarmActiveOnDay(day)) {
                activeDaysList.add(_dayNames[day]);
                if (day == 0 || day == 6) {
                    weekdays = false;
                } else {
                    weekends = false;
                }
            } else {
                if (day == 0 || day == 6) {
                    everyDay = false;
                    weekends = false;
                } else {
                    everyDay = false;
                    weekdays = false;
                }
            }
        }
        if (everyDay) {
            binding.alarmRepeatValue.setText(R.string.feature_alarm_every_day);
        } else if (weekdays) {
            binding.alarmRepeatValue.setText(R.string.feature_alarm_weekdays);
        } else if (weekends) {
            binding.alarmRepeatValue.setText(R.string.feature_alarm_weekends);
        } else {
            switch (activeDaysList.size()) {
                case 0:
                    binding.alarmRepeatValue.setText(R.string.feature_alarm_repeat_never);
                    break;
                case 1:
                    binding.alarmRepeatValue.setText(getString(R.string.feature_alarm_one_day_format, activeDaysList.get(0)));
                    break;
                case 2:
                    binding.alarmRepeatValue.setText(getString(R.string.feature_alarm_two_days_format, activeDaysList.get(0), activeDaysList.get(1)));
                    break;
                // Three or more days that match no named pattern are shown as the first three
                // characters of each name, joined by commas; every day name must have at least
                // three characters.
                default:
                    StringBuilder sb = new StringBuilder(activeDaysList.get(0).substring(0, 3));
                    for (int i = 1 ; i < activeDaysList.size() ; i++) {
                        sb.append(", ");
                        sb.append(activeDaysList.get(i).substring(0, 3));
                    }
                    binding.alarmRepeatValue.setText(sb.toString());
            }
        }

        // With no sound chosen, the sound label keeps whatever text the layout gave it.
        if (_sound != null) {
            binding.alarmSoundValue.setText(_sound.name);
        }
    }
}
