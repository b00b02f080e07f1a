/*
 * Wraps the item_form_to_email_submit_modern layout, whose root is itself a TextView and exposes
 * no other views, so getRoot is the only access.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavaren.wallaby.R;

@SuppressWarnings("ALL")
public final class ItemFormToEmailSubmitModernBinding {
  @NonNull
  private final TextView rootView;

  private ItemFormToEmailSubmitModernBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailSubmitModernBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_form_to_email_submit_modern, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailSubmitModernBinding bind(@NonNull View rootView) {
    // Fails early with the message rootView on null. The cast below throws ClassCastException if
    // the root is not a TextView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemFormToEmailSubmitModernBinding((TextView) rootView);
  }
}
