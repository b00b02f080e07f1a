/*
 * Wraps the views of the yes/no email form item layout: a root LinearLayout holding a RadioGroup
 * with "yes" and "no" MaterialRadioButtons. Callers either inflate the layout through inflate,
 * which hands its result to bind, or pass an existing view to bind directly. bind looks up each
 * required child by id and returns a holder with all three views, or throws if any one is absent.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.quavaren.wallaby.R;

@SuppressWarnings("ALL")
public final class ItemFormToEmailInputYesNoBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialRadioButton radioFormToEmailItemNo;

  @NonNull
  public final MaterialRadioButton radioFormToEmailItemYes;

  @NonNull
  public final RadioGroup radioGroupFormToEmailItem;

  private ItemFormToEmailInputYesNoBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialRadioButton radioFormToEmailItemNo,
      @NonNull MaterialRadioButton radioFormToEmailItemYes,
      @NonNull RadioGroup radioGroupFormToEmailItem) {
    this.rootView = rootView;
    this.radioFormToEmailItemNo = radioFormToEmailItemNo;
    this.radioFormToEmailItemYes = radioFormToEmailItemYes;
    this.radioGroupFormToEmailItem = radioGroupFormToEmailItem;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailInputYesNoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToParent false and added by hand afterwards. Passing true
    // would make the inflater return the parent instead of the new layout root, and bind needs
    // that root.
    View root = inflater.inflate(R.layout.item_form_to_email_input_yes_no, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailInputYesNoBinding bind(@NonNull View rootView) {
    // Holds the id of the latest lookup, so after a break it names exactly the view that was not
    // found.
    int id;
    // Every failed lookup breaks out of this block to the throw below; the only return happens
    // once all three views are found.
    missingId: {
      id = R.id.radio_form_to_email_item_no;
      MaterialRadioButton radioFormToEmailItemNo = ViewBindings.findChildViewById(rootView, id);
      if (radioFormToEmailItemNo == null) {
        break missingId;
      }

      id = R.id.radio_form_to_email_item_yes;
      MaterialRadioButton radioFormToEmailItemYes = ViewBindings.findChildViewById(rootView, id);
      if (radioFormToEmailItemYes == null) {
        break missingId;
      }

      id = R.id.radio_group_form_to_email_item;
      RadioGroup radioGroupFormToEmailItem = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupFormToEmailItem == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ItemFormToEmailInputYesNoBinding((LinearLayout) rootView,
          radioFormToEmailItemNo, radioFormToEmailItemYes, radioGroupFormToEmailItem);
    }
    // Turns the numeric id into its full resource name, so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
