/*
 * Wraps the item_form_to_email_heading layout, whose root is a single TextView that serves both as
 * the root and as the heading field; inflate builds that view and bind wraps an existing one.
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
public final class ItemFormToEmailHeadingBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView textFormToEmailHeading;

  private ItemFormToEmailHeadingBinding(@NonNull TextView rootView,
      @NonNull TextView textFormToEmailHeading) {
    this.rootView = rootView;
    this.textFormToEmailHeading = textFormToEmailHeading;
  }

  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailHeadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_form_to_email_heading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailHeadingBinding bind(@NonNull View rootView) {
    // This explicit check makes a null argument fail with the message rootView, despite the
    // NonNull annotation.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root view is the heading text itself.
    TextView textFormToEmailHeading = (TextView) rootView;

    // Both constructor arguments are the one cast view, so getRoot and textFormToEmailHeading
    // return the same object. A root of any other type fails at the cast with ClassCastException.
    return new ItemFormToEmailHeadingBinding(textFormToEmailHeading, textFormToEmailHeading);
  }
}
