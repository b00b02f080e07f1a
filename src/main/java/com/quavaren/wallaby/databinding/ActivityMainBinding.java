/*
 * Wraps one inflated activity_main view tree and holds a typed reference to each of its fourteen
 * named child views, so callers read fields instead of looking up ids themselves. The inflate
 * methods build the tree from the layout resource, attach it to a parent if asked, and pass the
 * root to bind. bind can also be called directly on a tree inflated elsewhere. It looks up every
 * expected id in a fixed order and builds the object only when all of them are found; otherwise it
 * throws, naming the first id that is missing. Once built, the root and every field stay the same
 * for the life of the object.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBindings;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.wallaby.R;

public final class ActivityMainBinding {
  /**
   * The top-level view of the tree, typed LinearLayout by the cast in bind and handed out by
   * getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field below is final and holds the view that bind found under the id of the same
   * name, so none is null in a built object.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ListView leftDrawer;

  @NonNull
  public final LinearLayout leftDrawerContainer;

  @NonNull
  public final FrameLayout mainBottomNav;

  @NonNull
  public final FrameLayout mainFullscreenContent;

  @NonNull
  public final RelativeLayout menuPlayerContainer;

  @NonNull
  public final FrameLayout menuWeatherContainer;

  @NonNull
  public final TextView nowPlayingDescription;

  @NonNull
  public final ImageView nowPlayingDivider;

  @NonNull
  public final NetworkImageView nowPlayingImage;

  @NonNull
  public final ColorableImageButton nowPlayingPlayButton;

  @NonNull
  public final TextView nowPlayingSleepTimer;

  @NonNull
  public final TextView nowPlayingTitle;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances come only from bind, which has already checked that each argument was
   * found.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull DrawerLayout drawerLayout,
      @NonNull ListView leftDrawer, @NonNull LinearLayout leftDrawerContainer,
      @NonNull FrameLayout mainBottomNav, @NonNull FrameLayout mainFullscreenContent,
      @NonNull RelativeLayout menuPlayerContainer, @NonNull FrameLayout menuWeatherContainer,
      @NonNull TextView nowPlayingDescription, @NonNull ImageView nowPlayingDivider,
      @NonNull NetworkImageView nowPlayingImage, @NonNull ColorableImageButton nowPlayingPlayButton,
      @NonNull TextView nowPlayingSleepTimer, @NonNull TextView nowPlayingTitle,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.leftDrawer = leftDrawer;
    this.leftDrawerContainer = leftDrawerContainer;
    this.mainBottomNav = mainBottomNav;
    this.mainFullscreenContent = mainFullscreenContent;
    this.menuPlayerContainer = menuPlayerContainer;
    this.menuWeatherContainer = menuWeatherContainer;
    this.nowPlayingDescription = nowPlayingDescription;
    this.nowPlayingDivider = nowPlayingDivider;
    this.nowPlayingImage = nowPlayingImage;
    this.nowPlayingPlayButton = nowPlayingPlayButton;
    this.nowPlayingSleepTimer = nowPlayingSleepTimer;
    this.nowPlayingTitle = nowPlayingTitle;
    this.toolbar = toolbar;
  }

  /**
   * Returns the very view given to bind, not a new tree.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root takes no layout params from one and is left unattached.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the inflater take layout params from it
    // without adding the view, and makes it return the layout's own root rather than the parent,
    // which is what bind needs.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the ids one by one in the order below, and the first lookup that fails stops the
   * search: if both leftDrawer and toolbar are absent, only leftDrawer is reported. Each
   * assignment casts to the declared type, so a view of another class under an expected id throws
   * ClassCastException instead.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.drawerLayout;
      // A null result from findChildViewById is the only sign of a missing view here.
      DrawerLayout drawerLayout = ViewBindings.findChildViewById(rootView, id);
      if (drawerLayout == null) {
        break missingId;
      }

      id = R.id.leftDrawer;
      ListView leftDrawer = ViewBindings.findChildViewById(rootView, id);
      if (leftDrawer == null) {
        break missingId;
      }

      id = R.id.leftDrawerContainer;
      LinearLayout leftDrawerContainer = ViewBindings.findChildViewById(rootView, id);
      if (leftDrawerContainer == null) {
        break missingId;
      }

      id = R.id.mainBottomNav;
      FrameLayout mainBottomNav = ViewBindings.findChildViewById(rootView, id);
      if (mainBottomNav == null) {
        break missingId;
      }

      id = R.id.mainFullscreenContent;
      FrameLayout mainFullscreenContent = ViewBindings.findChildViewById(rootView, id);
      if (mainFullscreenContent == null) {
        break missingId;
      }

      id = R.id.menuPlayerContainer;
      RelativeLayout menuPlayerContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuPlayerContainer == null) {
        break missingId;
      }

      id = R.id.menuWeatherContainer;
      FrameLayout menuWeatherContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuWeatherContainer == null) {
        break missingId;
      }

      id = R.id.nowPlayingDescription;
      TextView nowPlayingDescription = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingDescription == null) {
        break missingId;
      }

      id = R.id.nowPlayingDivider;
      ImageView nowPlayingDivider = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingDivider == null) {
        break missingId;
      }

      id = R.id.nowPlayingImage;
      NetworkImageView nowPlayingImage = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingImage == null) {
        break missingId;
      }

      id = R.id.nowPlayingPlayButton;
      ColorableImageButton nowPlayingPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingPlayButton == null) {
        break missingId;
      }

      id = R.id.nowPlayingSleepTimer;
      TextView nowPlayingSleepTimer = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingSleepTimer == null) {
        break missingId;
      }

      id = R.id.nowPlayingTitle;
      TextView nowPlayingTitle = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingTitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeeded; the cast also requires the root itself
      // to be a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, drawerLayout, leftDrawer,
          leftDrawerContainer, mainBottomNav, mainFullscreenContent, menuPlayerContainer,
          menuWeatherContainer, nowPlayingDescription, nowPlayingDivider, nowPlayingImage,
          nowPlayingPlayButton, nowPlayingSleepTimer, nowPlayingTitle, toolbar);
    }
    // Reached only through a break, with id still holding the lookup that failed. getResourceName
    // turns it into text of the form package:id/name, so an absent toolbar gives a message ending
    // in id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
