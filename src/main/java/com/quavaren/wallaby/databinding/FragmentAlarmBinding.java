/*
 * Gives typed access to the alarm screen's views: a ScrollView root with LinearLayout containers
 * paired with label and value TextViews for time, sound and repeat, an on/off container with a
 * ColorableSwitch, an alarm label and four divider views. inflate creates the layout and delegates
 * to bind. bind resolves all sixteen children in one pass and builds the binding only when each of
 * them is present. Callers that already have the inflated root can call bind directly and get the
 * same result.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.quavaren.view.ColorableSwitch;
import com.quavaren.wallaby.R;

public final class FragmentAlarmBinding {
  /**
   * Kept private and exposed through getRoot, so callers get the ScrollView type without a cast.
   */
  private final ScrollView rootView;

  public final TextView alarmAlarmLabel;

  /**
   * The dividers are typed as plain View because only their presence is checked, so any view class
   * at these IDs satisfies the lookup.
   */
  public final View alarmDivider1;

  public final View alarmDivider2;

  public final View alarmDivider3;

  public final View alarmDivider4;

  public final LinearLayout alarmOnOffContainer;

  public final LinearLayout alarmRepeatContainer;

  public final TextView alarmRepeatLabel;

  public final TextView alarmRepeatValue;

  public final LinearLayout alarmSoundContainer;

  public final TextView alarmSoundLabel;

  public final TextView alarmSoundValue;

  public final LinearLayout alarmTimeContainer;

  public final TextView alarmTimeLabel;

  public final TextView alarmTimeValue;

  /**
   * Found by the same lookup as the rest. If the view under this ID is not a ColorableSwitch, the
   * assignment in bind throws ClassCastException rather than yielding null.
   */
  public final ColorableSwitch alarmToggleButton;

  /**
   * Private so instances come only from bind, which passes every argument only after checking it
   * is non-null.
   */
  private FragmentAlarmBinding(ScrollView rootView, TextView alarmAlarmLabel,
      View alarmDivider1, View alarmDivider2, View alarmDivider3,
      View alarmDivider4, LinearLayout alarmOnOffContainer,
      LinearLayout alarmRepeatContainer, TextView alarmRepeatLabel,
      TextView alarmRepeatValue, LinearLayout alarmSoundContainer,
      TextView alarmSoundLabel, TextView alarmSoundValue,
      LinearLayout alarmTimeContainer, TextView alarmTimeLabel,
      TextView alarmTimeValue, ColorableSwitch alarmToggleButton) {
    this.rootView = rootView;
    this.alarmAlarmLabel = alarmAlarmLabel;
    this.alarmDivider1 = alarmDivider1;
    this.alarmDivider2 = alarmDivider2;
    this.alarmDivider3 = alarmDivider3;
    this.alarmDivider4 = alarmDivider4;
    this.alarmOnOffContainer = alarmOnOffContainer;
    this.alarmRepeatContainer = alarmRepeatContainer;
    this.alarmRepeatLabel = alarmRepeatLabel;
    this.alarmRepeatValue = alarmRepeatValue;
    this.alarmSoundContainer = alarmSoundContainer;
    this.alarmSoundLabel = alarmSoundLabel;
    this.alarmSoundValue = alarmSoundValue;
    this.alarmTimeContainer = alarmTimeContainer;
    this.alarmTimeLabel = alarmTimeLabel;
    this.alarmTimeValue = alarmTimeValue;
    this.alarmToggleButton = alarmToggleButton;
  }

  public ScrollView getRoot() {
    return rootView;
  }

  public static FragmentAlarmBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflates against parent without attaching, so layout params come from parent. A true
    // attachToParent then adds the root as parent's last child, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_alarm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentAlarmBinding bind(View rootView) {
    int id;
    // Lookups run in declaration order and stop at the first null, so the views after an absent
    // one are never searched.
    missingId: {
      id = R.id.alarmAlarmLabel;
      TextView alarmAlarmLabel = ViewBindings.findChildViewById(rootView, id);
      if (alarmAlarmLabel == null) {
        break missingId;
      }

      id = R.id.alarmDivider1;
      View alarmDivider1 = ViewBindings.findChildViewById(rootView, id);
      if (alarmDivider1 == null) {
        break missingId;
      }

      id = R.id.alarmDivider2;
      View alarmDivider2 = ViewBindings.findChildViewById(rootView, id);
      if (alarmDivider2 == null) {
        break missingId;
      }

      id = R.id.alarmDivider3;
      View alarmDivider3 = ViewBindings.findChildViewById(rootView, id);
      if (alarmDivider3 == null) {
        break missingId;
      }

      id = R.id.alarmDivider4;
      View alarmDivider4 = ViewBindings.findChildViewById(rootView, id);
      if (alarmDivider4 == null) {
        break missingId;
      }

      id = R.id.alarmOnOffContainer;
      LinearLayout alarmOnOffContainer = ViewBindings.findChildViewById(rootView, id);
      if (alarmOnOffContainer == null) {
        break missingId;
      }

      id = R.id.alarmRepeatContainer;
      LinearLayout alarmRepeatContainer = ViewBindings.findChildViewById(rootView, id);
      if (alarmRepeatContainer == null) {
        break missingId;
      }

      id = R.id.alarmRepeatLabel;
      TextView alarmRepeatLabel = ViewBindings.findChildViewById(rootView, id);
      if (alarmRepeatLabel == null) {
        break missingId;
      }

      id = R.id.alarmRepeatValue;
      TextView alarmRepeatValue = ViewBindings.findChildViewById(rootView, id);
      if (alarmRepeatValue == null) {
        break missingId;
      }

      id = R.id.alarmSoundContainer;
      LinearLayout alarmSoundContainer = ViewBindings.findChildViewById(rootView, id);
      if (alarmSoundContainer == null) {
        break missingId;
      }

      id = R.id.alarmSoundLabel;
      TextView alarmSoundLabel = ViewBindings.findChildViewById(rootView, id);
      if (alarmSoundLabel == null) {
        break missingId;
      }

      id = R.id.alarmSoundValue;
      TextView alarmSoundValue = ViewBindings.findChildViewById(rootView, id);
      if (alarmSoundValue == null) {
        break missingId;
      }

      id = R.id.alarmTimeContainer;
      LinearLayout alarmTimeContainer = ViewBindings.findChildViewById(rootView, id);
      if (alarmTimeContainer == null) {
        break missingId;
      }

      id = R.id.alarmTimeLabel;
      TextView alarmTimeLabel = ViewBindings.findChildViewById(rootView, id);
      if (alarmTimeLabel == null) {
        break missingId;
      }

      id = R.id.alarmTimeValue;
      TextView alarmTimeValue = ViewBindings.findChildViewById(rootView, id);
      if (alarmTimeValue == null) {
        break missingId;
      }

      id = R.id.alarmToggleButton;
      ColorableSwitch alarmToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (alarmToggleButton == null) {
        break missingId;
      }

      // Every lookup has succeeded at this point. The cast requires the root to be a ScrollView;
      // otherwise ClassCastException is thrown instead of the missing-view exception.
      return new FragmentAlarmBinding((ScrollView) rootView, alarmAlarmLabel, alarmDivider1,
          alarmDivider2, alarmDivider3, alarmDivider4, alarmOnOffContainer, alarmRepeatContainer,
          alarmRepeatLabel, alarmRepeatValue, alarmSoundContainer, alarmSoundLabel, alarmSoundValue,
          alarmTimeContainer, alarmTimeLabel, alarmTimeValue, alarmToggleButton);
    }
    // Reached only through a break, with id still naming the view that failed. For example, if
    // alarmSoundValue is absent, the lookups for the three time views and the toggle never run,
    // and the message reports alarmSoundValue's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
