/*
 * Holds the root LinearLayout and four children of the item_form_to_email_input_long layout: a
 * plain EditText, a Material TextInputEditText with its TextInputLayout, and a TextView for the
 * required marker. inflate creates the tree and delegates to bind, which resolves the children by
 * id in field order and builds the holder only when every one is present. Otherwise bind throws a
 * NullPointerException naming the first id not found. Both the plain and the Material input are
 * required, so the layout must contain both.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quavaren.wallaby.R;

@SuppressWarnings("ALL")
public final class ItemFormToEmailInputLongBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText inputFormToEmailLong;

  @NonNull
  public final TextInputEditText inputFormToEmailLongModern;

  @NonNull
  public final TextInputLayout inputLayoutFormToEmailLong;

  @NonNull
  public final TextView textFormToEmailRequired;

  private ItemFormToEmailInputLongBinding(@NonNull LinearLayout rootView,
      @NonNull EditText inputFormToEmailLong,
      @NonNull TextInputEditText inputFormToEmailLongModern,
      @NonNull TextInputLayout inputLayoutFormToEmailLong,
      @NonNull TextView textFormToEmailRequired) {
    this.rootView = rootView;
    this.inputFormToEmailLong = inputFormToEmailLong;
    this.inputFormToEmailLongModern = inputFormToEmailLongModern;
    this.inputLayoutFormToEmailLong = inputLayoutFormToEmailLong;
    this.textFormToEmailRequired = textFormToEmailRequired;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailInputLongBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params derived from parent.
    // When attachToParent is true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.item_form_to_email_input_long, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailInputLongBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup, so breaking out leaves it holding the id that failed.
    // When all four views are present the block returns, and the code after it never runs.
    missingId: {
      id = R.id.input_form_to_email_long;
      EditText inputFormToEmailLong = ViewBindings.findChildViewById(rootView, id);
      if (inputFormToEmailLong == null) {
        break missingId;
      }

      id = R.id.input_form_to_email_long_modern;
      TextInputEditText inputFormToEmailLongModern = ViewBindings.findChildViewById(rootView, id);
      if (inputFormToEmailLongModern == null) {
        break missingId;
      }

      id = R.id.input_layout_form_to_email_long;
      TextInputLayout inputLayoutFormToEmailLong = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutFormToEmailLong == null) {
        break missingId;
      }

      id = R.id.text_form_to_email_required;
      TextView textFormToEmailRequired = ViewBindings.findChildViewById(rootView, id);
      if (textFormToEmailRequired == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout and throws ClassCastException otherwise.
      return new ItemFormToEmailInputLongBinding((LinearLayout) rootView, inputFormToEmailLong,
          inputFormToEmailLongModern, inputLayoutFormToEmailLong, textFormToEmailRequired);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
