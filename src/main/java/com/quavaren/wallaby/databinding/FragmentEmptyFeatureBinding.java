/*
 * Wraps a FrameLayout root holding one TextView, which bind checks and exposes as a public field.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class FragmentEmptyFeatureBinding {
  private final FrameLayout rootView;

  public final TextView emptyFeatureName;

  private FragmentEmptyFeatureBinding(FrameLayout rootView,
      TextView emptyFeatureName) {
    this.rootView = rootView;
    this.emptyFeatureName = emptyFeatureName;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static FragmentEmptyFeatureBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so parent only supplies layout params. attachToParent then adds
    // the root manually, which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_empty_feature, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentEmptyFeatureBinding bind(View rootView) {
    int id;
    // With a single view the labeled block has one exit path: a null emptyFeatureName breaks out,
    // and the exception below reports its resource name.
    missingId: {
      id = R.id.emptyFeatureName;
      TextView emptyFeatureName = ViewBindings.findChildViewById(rootView, id);
      if (emptyFeatureName == null) {
        break missingId;
      }

      return new FragmentEmptyFeatureBinding((FrameLayout) rootView, emptyFeatureName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
