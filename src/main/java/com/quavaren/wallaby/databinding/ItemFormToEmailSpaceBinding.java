/*
 * Binds the item_form_to_email_space layout: a FrameLayout root holding a Space view and a plain
 * View, both found by id in bind. inflate creates the tree and passes it to bind. bind throws a
 * NullPointerException with the resource name of the first missing id.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

@SuppressWarnings("ALL")
public final class ItemFormToEmailSpaceBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Space spaceFormToEmailClassic;

  @NonNull
  public final View spaceFormToEmailModern;

  private ItemFormToEmailSpaceBinding(@NonNull FrameLayout rootView,
      @NonNull Space spaceFormToEmailClassic, @NonNull View spaceFormToEmailModern) {
    this.rootView = rootView;
    this.spaceFormToEmailClassic = spaceFormToEmailClassic;
    this.spaceFormToEmailModern = spaceFormToEmailModern;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailSpaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses parent only for layout params; attaching is left to the check below, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_form_to_email_space, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailSpaceBinding bind(@NonNull View rootView) {
    int id;
    // The classic Space is searched first, so if both views are missing the error names
    // space_form_to_email_classic.
    missingId: {
      id = R.id.space_form_to_email_classic;
      Space spaceFormToEmailClassic = ViewBindings.findChildViewById(rootView, id);
      if (spaceFormToEmailClassic == null) {
        break missingId;
      }

      id = R.id.space_form_to_email_modern;
      View spaceFormToEmailModern = ViewBindings.findChildViewById(rootView, id);
      if (spaceFormToEmailModern == null) {
        break missingId;
      }

      // Both views were found; the cast throws ClassCastException if the root is not a
      // FrameLayout.
      return new ItemFormToEmailSpaceBinding((FrameLayout) rootView, spaceFormToEmailClassic,
          spaceFormToEmailModern);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
