/*
 * Binds the item_form_to_email_text layout: a LinearLayout root with one TextView child found by
 * id. inflate builds the view tree and passes it to bind, which throws a NullPointerException
 * naming text_form_to_email_item if that child is absent.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

@SuppressWarnings("ALL")
public final class ItemFormToEmailTextBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textFormToEmailItem;

  private ItemFormToEmailTextBinding(@NonNull LinearLayout rootView,
      @NonNull TextView textFormToEmailItem) {
    this.rootView = rootView;
    this.textFormToEmailItem = textFormToEmailItem;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent, but attachment happens only below, so attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.item_form_to_email_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailTextBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.text_form_to_email_item;
      TextView textFormToEmailItem = ViewBindings.findChildViewById(rootView, id);
      if (textFormToEmailItem == null) {
        break missingId;
      }

      // Reached once the text view is found; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new ItemFormToEmailTextBinding((LinearLayout) rootView, textFormToEmailItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
