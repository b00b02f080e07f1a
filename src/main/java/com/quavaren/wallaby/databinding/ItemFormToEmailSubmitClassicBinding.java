/*
 * Binds the item_form_to_email_submit_classic layout: a FrameLayout root holding one
 * MaterialButton. inflate builds the tree and bind finds the button by id, throwing a
 * NullPointerException with its resource name if it is absent.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.quavaren.wallaby.R;

@SuppressWarnings("ALL")
public final class ItemFormToEmailSubmitClassicBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton buttonFormToEmailItemClassic;

  private ItemFormToEmailSubmitClassicBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton buttonFormToEmailItemClassic) {
    this.rootView = rootView;
    this.buttonFormToEmailItemClassic = buttonFormToEmailItemClassic;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailSubmitClassicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root gets layout params from parent but is added only below, so attachToParent true with
    // a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.item_form_to_email_submit_classic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailSubmitClassicBinding bind(@NonNull View rootView) {
    int id;
    // With a single lookup, any failure reports button_form_to_email_item_classic. On success the
    // root must be a FrameLayout, or the cast throws ClassCastException.
    missingId: {
      id = R.id.button_form_to_email_item_classic;
      MaterialButton buttonFormToEmailItemClassic = ViewBindings.findChildViewById(rootView, id);
      if (buttonFormToEmailItemClassic == null) {
        break missingId;
      }

      return new ItemFormToEmailSubmitClassicBinding((FrameLayout) rootView,
          buttonFormToEmailItemClassic);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
