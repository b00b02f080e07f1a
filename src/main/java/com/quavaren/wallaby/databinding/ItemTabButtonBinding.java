/*
 * Holds the root LinearLayout of a tab button item plus its Volley NetworkImageView and its
 * TextView. This binding has no inflate method, so callers must pass an already inflated view to
 * bind.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.R;

@SuppressWarnings("ALL")
public final class ItemTabButtonBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final NetworkImageView imageItemTabButton;

  @NonNull
  public final TextView textItemTabButton;

  private ItemTabButtonBinding(@NonNull LinearLayout rootView,
      @NonNull NetworkImageView imageItemTabButton, @NonNull TextView textItemTabButton) {
    this.rootView = rootView;
    this.imageItemTabButton = imageItemTabButton;
    this.textItemTabButton = textItemTabButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTabButtonBinding bind(@NonNull View rootView) {
    int id;
    // The image is searched before the text, so if both are missing the message names
    // image_item_tab_button. When both are found, the root must be a LinearLayout or the cast
    // below throws ClassCastException.
    missingId: {
      id = R.id.image_item_tab_button;
      NetworkImageView imageItemTabButton = ViewBindings.findChildViewById(rootView, id);
      if (imageItemTabButton == null) {
        break missingId;
      }

      id = R.id.text_item_tab_button;
      TextView textItemTabButton = ViewBindings.findChildViewById(rootView, id);
      if (textItemTabButton == null) {
        break missingId;
      }

      return new ItemTabButtonBinding((LinearLayout) rootView, imageItemTabButton,
          textItemTabButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
