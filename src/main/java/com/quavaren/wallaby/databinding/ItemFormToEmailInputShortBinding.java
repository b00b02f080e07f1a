/*
 * Holds the root LinearLayout and four children of the item_form_to_email_input_short layout: a
 * plain EditText, a Material TextInputEditText with its TextInputLayout, and a TextView for the
 * required marker. inflate creates the view tree and passes it to bind. bind looks up the children
 * by id in field order and builds the holder only when all four exist; otherwise it throws a
 * NullPointerException with the resource name of the first absent id. Both the plain and the
 * Material input must exist in the layout, or binding fails.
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
public final class ItemFormToEmailInputShortBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText inputFormToEmailShort;

  @NonNull
  public final TextInputEditText inputFormToEmailShortModern;

  @NonNull
  public final TextInputLayout inputLayoutFormToEmailShort;

  @NonNull
  public final TextView textFormToEmailRequired;

  private ItemFormToEmailInputShortBinding(@NonNull LinearLayout rootView,
      @NonNull EditText inputFormToEmailShort,
      @NonNull TextInputEditText inputFormToEmailShortModern,
      @NonNull TextInputLayout inputLayoutFormToEmailShort,
      @NonNull TextView textFormToEmailRequired) {
    this.rootView = rootView;
    this.inputFormToEmailShort = inputFormToEmailShort;
    this.inputFormToEmailShortModern = inputFormToEmailShortModern;
    this.inputLayoutFormToEmailShort = inputLayoutFormToEmailShort;
    this.textFormToEmailRequired = textFormToEmailRequired;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailInputShortBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is sized by parent's layout params but not attached here. With attachToParent true,
    // a null parent makes the addView below throw NullPointerException.
    View root = inflater.inflate(R.layout.item_form_to_email_input_short, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailInputShortBinding bind(@NonNull View rootView) {
    int id;
    // The lookup order fixes which id is reported. If both the modern input and the required text
    // are missing, the message names input_form_to_email_short_modern, because that search runs
    // first and breaks out.
    missingId: {
      id = R.id.input_form_to_email_short;
      EditText inputFormToEmailShort = ViewBindings.findChildViewById(rootView, id);
      if (inputFormToEmailShort == null) {
        break missingId;
      }

      id = R.id.input_form_to_email_short_modern;
      TextInputEditText inputFormToEmailShortModern = ViewBindings.findChildViewById(rootView, id);
      if (inputFormToEmailShortModern == null) {
        break missingId;
      }

      id = R.id.input_layout_form_to_email_short;
      TextInputLayout inputLayoutFormToEmailShort = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutFormToEmailShort == null) {
        break missingId;
      }

      id = R.id.text_form_to_email_required;
      TextView textFormToEmailRequired = ViewBindings.findChildViewById(rootView, id);
      if (textFormToEmailRequired == null) {
        break missingId;
      }

      // Reached only after all four lookups succeed; a root that is not a LinearLayout throws
      // ClassCastException at the cast.
      return new ItemFormToEmailInputShortBinding((LinearLayout) rootView, inputFormToEmailShort,
          inputFormToEmailShortModern, inputLayoutFormToEmailShort, textFormToEmailRequired);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
