/*
 * Binds the feed_title_image_center layout, whose root bind casts to ConstraintLayout, and exposes
 * its title TextView and NetworkImageView as final fields. inflate builds the tree, attaches it to
 * the parent only when asked, and passes the root to bind. bind requires both ids and throws,
 * naming the first missing one, if either is absent.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.R;

public final class FeedTitleImageCenterBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView rssFeedTitle;

  @NonNull
  public final NetworkImageView rssFeedTitleImage;

  private FeedTitleImageCenterBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView rssFeedTitle, @NonNull NetworkImageView rssFeedTitleImage) {
    this.rootView = rootView;
    this.rssFeedTitle = rssFeedTitle;
    this.rssFeedTitleImage = rssFeedTitleImage;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The only inflate overload here, so callers always pass a parent argument, which may be null
   * when attachToParent is false.
   */
  @NonNull
  public static FeedTitleImageCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.feed_title_image_center, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedTitleImageCenterBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // rssFeedTitle is checked before rssFeedTitleImage, so if both are missing the error names
    // rssFeedTitle.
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

      // Needs both views and a ConstraintLayout root; a root of any other class throws
      // ClassCastException.
      return new FeedTitleImageCenterBinding((ConstraintLayout) rootView, rssFeedTitle,
          rssFeedTitleImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
