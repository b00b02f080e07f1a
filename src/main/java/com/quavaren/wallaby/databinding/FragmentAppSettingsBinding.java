/*
 * Binds the app settings screen: a ConstraintLayout root over a logo ImageView, title, version and
 * created-by TextViews, a divider view and a ListView. inflate creates the layout and calls bind.
 * bind looks up the six children in a fixed order, stops at the first absent one, and otherwise
 * returns a binding exposing them as public fields.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class FragmentAppSettingsBinding {
  private final ConstraintLayout rootView;

  public final TextView appSettingsCreatedBy;

  public final View appSettingsDivider;

  public final ListView appSettingsList;

  public final ImageView appSettingsLogo;

  public final TextView appSettingsTitle;

  public final TextView appSettingsVersion;

  private FragmentAppSettingsBinding(ConstraintLayout rootView,
      TextView appSettingsCreatedBy, View appSettingsDivider,
      ListView appSettingsList, ImageView appSettingsLogo,
      TextView appSettingsTitle, TextView appSettingsVersion) {
    this.rootView = rootView;
    this.appSettingsCreatedBy = appSettingsCreatedBy;
    this.appSettingsDivider = appSettingsDivider;
    this.appSettingsList = appSettingsList;
    this.appSettingsLogo = appSettingsLogo;
    this.appSettingsTitle = appSettingsTitle;
    this.appSettingsVersion = appSettingsVersion;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static FragmentAppSettingsBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but attachToRoot false gives the root parent-based layout params. The
    // manual addView below performs the attach only when asked.
    View root = inflater.inflate(R.layout.fragment_app_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentAppSettingsBinding bind(View rootView) {
    int id;
    // The labeled block lets each failed lookup jump past the constructor to the exception, with
    // id already pointing at the view that was not found. The String declared afterward reuses the
    // label's name, which Java allows because labels live in their own namespace.
    missingId: {
      id = R.id.appSettingsCreatedBy;
      TextView appSettingsCreatedBy = ViewBindings.findChildViewById(rootView, id);
      if (appSettingsCreatedBy == null) {
        break missingId;
      }

      id = R.id.appSettingsDivider;
      View appSettingsDivider = ViewBindings.findChildViewById(rootView, id);
      if (appSettingsDivider == null) {
        break missingId;
      }

      id = R.id.appSettingsList;
      ListView appSettingsList = ViewBindings.findChildViewById(rootView, id);
      if (appSettingsList == null) {
        break missingId;
      }

      id = R.id.appSettingsLogo;
      ImageView appSettingsLogo = ViewBindings.findChildViewById(rootView, id);
      if (appSettingsLogo == null) {
        break missingId;
      }

      id = R.id.appSettingsTitle;
      TextView appSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (appSettingsTitle == null) {
        break missingId;
      }

      id = R.id.appSettingsVersion;
      TextView appSettingsVersion = ViewBindings.findChildViewById(rootView, id);
      if (appSettingsVersion == null) {
        break missingId;
      }

      return new FragmentAppSettingsBinding((ConstraintLayout) rootView, appSettingsCreatedBy,
          appSettingsDivider, appSettingsList, appSettingsLogo, appSettingsTitle, appSettingsVersion);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name. A missing
    // appSettingsList therefore reports that entry name rather than an opaque integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
