/*
 * Binds the views of a status list item to typed fields, so callers can reach each child view
 * without repeated lookups. The static bind method looks up ten child views of the given root by
 * resource id, one after another. Only when all of them are found does it call the private
 * constructor, which stores them in final fields. The first id with no matching view ends the
 * search and makes bind throw, so a returned object never holds a null field.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.wallaby.R;

/**
 * Instances only hold references to views that already exist. They do not inflate or change those
 * views, and the fields stay fixed for the life of the object.
 */
public final class TwitterStatusListItemBinding {
  /**
   * The root passed to bind. It is stored as a RelativeLayout because bind casts it, so a root of
   * any other view type fails with ClassCastException before any instance is built.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout twitterItemButtonContainer;

  @NonNull
  public final TextView twitterItemDate;

  @NonNull
  public final ColorableImageButton twitterItemFavoriteButton;

  @NonNull
  public final TextView twitterItemFullName;

  @NonNull
  public final NetworkImageView twitterItemImage;

  @NonNull
  public final ColorableImageButton twitterItemReplyButton;

  @NonNull
  public final ColorableImageButton twitterItemRetweetButton;

  @NonNull
  public final TextView twitterItemScreenName;

  @NonNull
  public final TextView twitterItemStatus;

  @NonNull
  public final ColorableImageButton twitterItemTwitterButton;

  /**
   * Private, so bind is the only way to get an instance and its null checks cannot be skipped.
   */
  private TwitterStatusListItemBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout twitterItemButtonContainer, @NonNull TextView twitterItemDate,
      @NonNull ColorableImageButton twitterItemFavoriteButton,
      @NonNull TextView twitterItemFullName, @NonNull NetworkImageView twitterItemImage,
      @NonNull ColorableImageButton twitterItemReplyButton,
      @NonNull ColorableImageButton twitterItemRetweetButton,
      @NonNull TextView twitterItemScreenName, @NonNull TextView twitterItemStatus,
      @NonNull ColorableImageButton twitterItemTwitterButton) {
    this.rootView = rootView;
    this.twitterItemButtonContainer = twitterItemButtonContainer;
    this.twitterItemDate = twitterItemDate;
    this.twitterItemFavoriteButton = twitterItemFavoriteButton;
    this.twitterItemFullName = twitterItemFullName;
    this.twitterItemImage = twitterItemImage;
    this.twitterItemReplyButton = twitterItemReplyButton;
    this.twitterItemRetweetButton = twitterItemRetweetButton;
    this.twitterItemScreenName = twitterItemScreenName;
    this.twitterItemStatus = twitterItemStatus;
    this.twitterItemTwitterButton = twitterItemTwitterButton;
  }

  @NonNull
  public static TwitterStatusListItemBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block gives every missing view one shared exit. Each break leaves id holding the
    // id just looked up, and the code after the block uses it to build the message.
    missingId: {
      id = R.id.twitterItemButtonContainer;
      LinearLayout twitterItemButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemButtonContainer == null) {
        break missingId;
      }

      id = R.id.twitterItemDate;
      TextView twitterItemDate = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemDate == null) {
        break missingId;
      }

      id = R.id.twitterItemFavoriteButton;
      ColorableImageButton twitterItemFavoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemFavoriteButton == null) {
        break missingId;
      }

      id = R.id.twitterItemFullName;
      TextView twitterItemFullName = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemFullName == null) {
        break missingId;
      }

      id = R.id.twitterItemImage;
      NetworkImageView twitterItemImage = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemImage == null) {
        break missingId;
      }

      id = R.id.twitterItemReplyButton;
      ColorableImageButton twitterItemReplyButton = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemReplyButton == null) {
        break missingId;
      }

      id = R.id.twitterItemRetweetButton;
      ColorableImageButton twitterItemRetweetButton = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemRetweetButton == null) {
        break missingId;
      }

      id = R.id.twitterItemScreenName;
      TextView twitterItemScreenName = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemScreenName == null) {
        break missingId;
      }

      id = R.id.twitterItemStatus;
      TextView twitterItemStatus = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemStatus == null) {
        break missingId;
      }

      id = R.id.twitterItemTwitterButton;
      ColorableImageButton twitterItemTwitterButton = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemTwitterButton == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded. The cast requires the root to be a
      // RelativeLayout.
      return new TwitterStatusListItemBinding((RelativeLayout) rootView,
          twitterItemButtonContainer, twitterItemDate, twitterItemFavoriteButton, twitterItemFullName,
          twitterItemImage, twitterItemReplyButton, twitterItemRetweetButton, twitterItemScreenName,
          twitterItemStatus, twitterItemTwitterButton);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the exception
    // message shows the readable name instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
