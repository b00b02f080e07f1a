/*
 * Binds the title and button text views of a Twitter post list layout whose root is a
 * LinearLayout. Only bind is provided, so the caller supplies an already inflated view.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class FragmentTwitterPostListBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView twitterPostsButton;

  @NonNull
  public final TextView twitterPostsTitle;

  private FragmentTwitterPostListBinding(@NonNull LinearLayout rootView,
      @NonNull TextView twitterPostsButton, @NonNull TextView twitterPostsTitle) {
    this.rootView = rootView;
    this.twitterPostsButton = twitterPostsButton;
    this.twitterPostsTitle = twitterPostsTitle;
  }

  @NonNull
  public static FragmentTwitterPostListBinding bind(@NonNull View rootView) {
    int id;
    // The two lookups run in order, and the first absent view breaks out with id still set to its
    // id. The root is cast to LinearLayout only after both lookups succeed.
    missingId: {
      id = R.id.twitterPostsButton;
      TextView twitterPostsButton = ViewBindings.findChildViewById(rootView, id);
      if (twitterPostsButton == null) {
        break missingId;
      }

      id = R.id.twitterPostsTitle;
      TextView twitterPostsTitle = ViewBindings.findChildViewById(rootView, id);
      if (twitterPostsTitle == null) {
        break missingId;
      }

      return new FragmentTwitterPostListBinding((LinearLayout) rootView, twitterPostsButton,
          twitterPostsTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
