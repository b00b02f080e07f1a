/*
 * Gives typed access to a ConstraintLayout root holding a title TextView and a Volley
 * NetworkImageView. inflate creates the view tree and forwards its root to bind, which resolves
 * both children once and fails before building the binding if either is absent.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.R;

public final class FeedTitleImageStartBinding {
  private final ConstraintLayout rootView;

  public final TextView rssFeedTitle;

  public final NetworkImageView rssFeedTitleImage;

  private FeedTitleImageStartBinding(ConstraintLayout rootView,
      TextView rssFeedTitle, NetworkImageView rssFeedTitleImage) {
    this.rootView = rootView;
    this.rssFeedTitle = rssFeedTitle;
    this.rssFeedTitleImage = rssFeedTitleImage;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static FeedTitleImageStartBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but attachToRoot false gives the root layout params from parent
    // without adding it. The addView call below does the attach only when asked, and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.feed_title_image_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FeedTitleImageStartBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.rssFeedTitle;
      TextView rssFeedTitle = ViewBindings.findChildViewById(rootView, id);
      if (rssFeedTitle == null) {
        break missingId;
      }

      id = R.id.rssFeedTitleImage;
      NetworkImageView rssFeedTitleImage = ViewBindings.findChildViewById(rootView, id);
      if (rssFeedTitleImage == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a ConstraintLayout. Any other root type
      // throws ClassCastException after both children were found, not the missing-view exception.
      return new FeedTitleImageStartBinding((ConstraintLayout) rootView, rssFeedTitle,
          rssFeedTitleImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
