/*
 * Binds a LinearLayout root containing a RecyclerView list and a title TextView. inflate creates
 * the layout and passes it to bind, which requires both children before returning a binding.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class FragmentFormToEmailBinding {
  private final LinearLayout rootView;

  public final RecyclerView listFormToEmail;

  public final TextView textFormToEmailTitle;

  private FragmentFormToEmailBinding(LinearLayout rootView,
      RecyclerView listFormToEmail, TextView textFormToEmailTitle) {
    this.rootView = rootView;
    this.listFormToEmail = listFormToEmail;
    this.textFormToEmailTitle = textFormToEmailTitle;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static FragmentFormToEmailBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_form_to_email, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind does the lookups even for freshly inflated roots, so inflate and bind fail the same
    // way.
    return bind(root);
  }

  public static FragmentFormToEmailBinding bind(View rootView) {
    int id;
    missingId: {
      // The resource IDs here use underscores while the fields are camelCase, so a failure message
      // shows list_form_to_email, not the field name.
      id = R.id.list_form_to_email;
      RecyclerView listFormToEmail = ViewBindings.findChildViewById(rootView, id);
      if (listFormToEmail == null) {
        break missingId;
      }

      id = R.id.text_form_to_email_title;
      TextView textFormToEmailTitle = ViewBindings.findChildViewById(rootView, id);
      if (textFormToEmailTitle == null) {
        break missingId;
      }

      // Reached only when both lookups return non-null. The root must be a LinearLayout or the
      // cast throws ClassCastException.
      return new FragmentFormToEmailBinding((LinearLayout) rootView, listFormToEmail,
          textFormToEmailTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
