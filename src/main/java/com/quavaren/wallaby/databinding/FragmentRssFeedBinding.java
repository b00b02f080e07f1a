/*
 * Binds the five required child views of an RSS feed fragment layout to final fields through a
 * single static bind method. The constructor is private and no inflate method is declared here, so
 * callers must inflate the layout themselves and pass its root to bind. bind checks the children
 * in declaration order and throws on the first one absent.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class FragmentRssFeedBinding {
  /**
   * Cast from the view passed to bind only after all five children are found, so the layout's
   * top-level element must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button rssFeedAllButton;

  @NonNull
  public final Button rssFeedButton2;

  @NonNull
  public final Button rssFeedButton3;

  @NonNull
  public final LinearLayout rssFeedButtonContainer;

  @NonNull
  public final TextView rssFeedTitle;

  private FragmentRssFeedBinding(@NonNull LinearLayout rootView, @NonNull Button rssFeedAllButton,
      @NonNull Button rssFeedButton2, @NonNull Button rssFeedButton3,
      @NonNull LinearLayout rssFeedButtonContainer, @NonNull TextView rssFeedTitle) {
    this.rootView = rootView;
    this.rssFeedAllButton = rssFeedAllButton;
    this.rssFeedButton2 = rssFeedButton2;
    this.rssFeedButton3 = rssFeedButton3;
    this.rssFeedButtonContainer = rssFeedButtonContainer;
    this.rssFeedTitle = rssFeedTitle;
  }

  @NonNull
  public static FragmentRssFeedBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup so that, on a break, it names the missing view. For
    // example, a layout lacking rssFeedButton3 stops after two successful lookups and reports that
    // id.
    missingId: {
      id = R.id.rssFeedAllButton;
      Button rssFeedAllButton = ViewBindings.findChildViewById(rootView, id);
      if (rssFeedAllButton == null) {
        break missingId;
      }

      id = R.id.rssFeedButton2;
      Button rssFeedButton2 = ViewBindings.findChildViewById(rootView, id);
      if (rssFeedButton2 == null) {
        break missingId;
      }

      id = R.id.rssFeedButton3;
      Button rssFeedButton3 = ViewBindings.findChildViewById(rootView, id);
      if (rssFeedButton3 == null) {
        break missingId;
      }

      id = R.id.rssFeedButtonContainer;
      LinearLayout rssFeedButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (rssFeedButtonContainer == null) {
        break missingId;
      }

      id = R.id.rssFeedTitle;
      TextView rssFeedTitle = ViewBindings.findChildViewById(rootView, id);
      if (rssFeedTitle == null) {
        break missingId;
      }

      return new FragmentRssFeedBinding((LinearLayout) rootView, rssFeedAllButton, rssFeedButton2,
          rssFeedButton3, rssFeedButtonContainer, rssFeedTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
