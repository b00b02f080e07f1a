/*
 * Holds direct references to the eight views of the fragment_web_link layout: a LinearLayout root,
 * back, forward and share image buttons, a navigation container with its background view, a
 * progress bar and the web view. Instances come only from the two static factories. inflate builds
 * the view tree and hands it to bind, which finds each child by id and either builds the holder or
 * throws, naming the first id it could not find. All fields are final, so a holder stays tied to
 * the one view tree it was built from.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.quavaren.view.NoZoomControlWebView;
import com.quavaren.wallaby.R;

@SuppressWarnings("ALL")
public final class FragmentWebLinkBinding {
  /**
   * Private and exposed only through getRoot; it is the same object bind received, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton webLinkBackButton;

  @NonNull
  public final ImageButton webLinkForwardButton;

  @NonNull
  public final View webLinkNavigationBackground;

  @NonNull
  public final ConstraintLayout webLinkNavigationContainer;

  @NonNull
  public final ProgressBar webLinkProgress;

  @NonNull
  public final ImageButton webLinkShareButton;

  @NonNull
  public final NoZoomControlWebView webLinkWebView;

  private FragmentWebLinkBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton webLinkBackButton, @NonNull ImageButton webLinkForwardButton,
      @NonNull View webLinkNavigationBackground,
      @NonNull ConstraintLayout webLinkNavigationContainer, @NonNull ProgressBar webLinkProgress,
      @NonNull ImageButton webLinkShareButton, @NonNull NoZoomControlWebView webLinkWebView) {
    this.rootView = rootView;
    this.webLinkBackButton = webLinkBackButton;
    this.webLinkForwardButton = webLinkForwardButton;
    this.webLinkNavigationBackground = webLinkNavigationBackground;
    this.webLinkNavigationContainer = webLinkNavigationContainer;
    this.webLinkProgress = webLinkProgress;
    this.webLinkShareButton = webLinkShareButton;
    this.webLinkWebView = webLinkWebView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWebLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToParent false lets the inflater give the root layout params from
    // parent without adding it. Attaching happens just below, so when attachToParent is true
    // parent must be non-null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_web_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebLinkBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each search, so the first null lookup breaks out with id still naming that
    // view. For example, if the forward button is absent, the search stops there and the message
    // carries the resource name of webLinkForwardButton, even if later views are missing too.
    missingId: {
      id = R.id.webLinkBackButton;
      ImageButton webLinkBackButton = ViewBindings.findChildViewById(rootView, id);
      if (webLinkBackButton == null) {
        break missingId;
      }

      id = R.id.webLinkForwardButton;
      ImageButton webLinkForwardButton = ViewBindings.findChildViewById(rootView, id);
      if (webLinkForwardButton == null) {
        break missingId;
      }

      id = R.id.webLinkNavigationBackground;
      View webLinkNavigationBackground = ViewBindings.findChildViewById(rootView, id);
      if (webLinkNavigationBackground == null) {
        break missingId;
      }

      id = R.id.webLinkNavigationContainer;
      ConstraintLayout webLinkNavigationContainer = ViewBindings.findChildViewById(rootView, id);
      if (webLinkNavigationContainer == null) {
        break missingId;
      }

      id = R.id.webLinkProgress;
      ProgressBar webLinkProgress = ViewBindings.findChildViewById(rootView, id);
      if (webLinkProgress == null) {
        break missingId;
      }

      id = R.id.webLinkShareButton;
      ImageButton webLinkShareButton = ViewBindings.findChildViewById(rootView, id);
      if (webLinkShareButton == null) {
        break missingId;
      }

      id = R.id.webLinkWebView;
      NoZoomControlWebView webLinkWebView = ViewBindings.findChildViewById(rootView, id);
      if (webLinkWebView == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed; the cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new FragmentWebLinkBinding((LinearLayout) rootView, webLinkBackButton,
          webLinkForwardButton, webLinkNavigationBackground, webLinkNavigationContainer,
          webLinkProgress, webLinkShareButton, webLinkWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
