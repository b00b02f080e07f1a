/*
 * Holds typed references to the views of the fragment_oauth_loyalty layout, so callers need no
 * per-view lookups. Callers either call inflate, which builds the layout and passes the result to
 * bind, or call bind directly on a view that already holds that layout. bind checks each required
 * child in a fixed order and builds the object only when all eight are present. Otherwise it
 * throws with the resource name of the first missing id. All references are final, so one instance
 * stays tied to one inflated view tree.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class FragmentOauthLoyaltyBinding {
  /**
   * Returned by getRoot. bind casts the view it receives to FrameLayout only after every child
   * lookup succeeds, so the layout's top-level element must be a FrameLayout or bind fails with
   * ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button buttonOauthLoyaltyDebug;

  @NonNull
  public final Button buttonOauthLoyaltyLegal;

  @NonNull
  public final Button buttonOauthLoyaltyLogin;

  @NonNull
  public final Button buttonOauthLoyaltyLogout;

  @NonNull
  public final FrameLayout containerOauthLoyaltyLoading;

  @NonNull
  public final ProgressBar progressOauthLoyaltyLoading;

  @NonNull
  public final TextView textOauthLoyaltyDescription;

  @NonNull
  public final TextView textOauthLoyaltyTitle;

  /**
   * Private, so bind is the only way to build an instance, and every view passed in has already
   * been checked for null.
   */
  private FragmentOauthLoyaltyBinding(@NonNull FrameLayout rootView,
      @NonNull Button buttonOauthLoyaltyDebug, @NonNull Button buttonOauthLoyaltyLegal,
      @NonNull Button buttonOauthLoyaltyLogin, @NonNull Button buttonOauthLoyaltyLogout,
      @NonNull FrameLayout containerOauthLoyaltyLoading,
      @NonNull ProgressBar progressOauthLoyaltyLoading,
      @NonNull TextView textOauthLoyaltyDescription, @NonNull TextView textOauthLoyaltyTitle) {
    this.rootView = rootView;
    this.buttonOauthLoyaltyDebug = buttonOauthLoyaltyDebug;
    this.buttonOauthLoyaltyLegal = buttonOauthLoyaltyLegal;
    this.buttonOauthLoyaltyLogin = buttonOauthLoyaltyLogin;
    this.buttonOauthLoyaltyLogout = buttonOauthLoyaltyLogout;
    this.containerOauthLoyaltyLoading = containerOauthLoyaltyLoading;
    this.progressOauthLoyaltyLoading = progressOauthLoyaltyLoading;
    this.textOauthLoyaltyDescription = textOauthLoyaltyDescription;
    this.textOauthLoyaltyTitle = textOauthLoyaltyTitle;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOauthLoyaltyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attach is false lets the inflater give the view layout params from the
    // parent without adding it, and the adding is done separately below. When attachToParent is
    // true, parent must be non-null or the addView call throws.
    View root = inflater.inflate(R.layout.fragment_oauth_loyalty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOauthLoyaltyBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so a break out of this labeled block leaves id holding
    // the first absent view's id, which the message below turns into a resource name. Lookup order
    // therefore decides which id is reported when several views are absent.
    missingId: {
      id = R.id.button_oauth_loyalty_debug;
      Button buttonOauthLoyaltyDebug = ViewBindings.findChildViewById(rootView, id);
      if (buttonOauthLoyaltyDebug == null) {
        break missingId;
      }

      id = R.id.button_oauth_loyalty_legal;
      Button buttonOauthLoyaltyLegal = ViewBindings.findChildViewById(rootView, id);
      if (buttonOauthLoyaltyLegal == null) {
        break missingId;
      }

      id = R.id.button_oauth_loyalty_login;
      Button buttonOauthLoyaltyLogin = ViewBindings.findChildViewById(rootView, id);
      if (buttonOauthLoyaltyLogin == null) {
        break missingId;
      }

      id = R.id.button_oauth_loyalty_logout;
      Button buttonOauthLoyaltyLogout = ViewBindings.findChildViewById(rootView, id);
      if (buttonOauthLoyaltyLogout == null) {
        break missingId;
      }

      id = R.id.container_oauth_loyalty_loading;
      FrameLayout containerOauthLoyaltyLoading = ViewBindings.findChildViewById(rootView, id);
      if (containerOauthLoyaltyLoading == null) {
        break missingId;
      }

      id = R.id.progress_oauth_loyalty_loading;
      ProgressBar progressOauthLoyaltyLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressOauthLoyaltyLoading == null) {
        break missingId;
      }

      id = R.id.text_oauth_loyalty_description;
      TextView textOauthLoyaltyDescription = ViewBindings.findChildViewById(rootView, id);
      if (textOauthLoyaltyDescription == null) {
        break missingId;
      }

      id = R.id.text_oauth_loyalty_title;
      TextView textOauthLoyaltyTitle = ViewBindings.findChildViewById(rootView, id);
      if (textOauthLoyaltyTitle == null) {
        break missingId;
      }

      return new FragmentOauthLoyaltyBinding((FrameLayout) rootView, buttonOauthLoyaltyDebug,
          buttonOauthLoyaltyLegal, buttonOauthLoyaltyLogin, buttonOauthLoyaltyLogout,
          containerOauthLoyaltyLoading, progressOauthLoyaltyLoading, textOauthLoyaltyDescription,
          textOauthLoyaltyTitle);
    }
    // Reached only through a break. For example, if the login button is present but the logout
    // button is absent, id is R.id.button_oauth_loyalty_logout here and its resource name ends the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
