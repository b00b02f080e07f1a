/*
 * Wraps the fragment_scrolling_container layout, whose top-level FrameLayout is also exposed as
 * the full container, with a scroll view and nested layouts below it. inflate builds the layout
 * and delegates to bind. bind looks up four children in order and throws naming the first one
 * missing. getRoot and scrollingContainerFull return the same object.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class FragmentScrollingContainerBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Same instance as rootView. bind assigns it by casting the root rather than by searching for an
   * id.
   */
  @NonNull
  public final FrameLayout scrollingContainerFull;

  @NonNull
  public final LinearLayout scrollingContainerItems;

  @NonNull
  public final FrameLayout scrollingContainerMain;

  @NonNull
  public final LinearLayout scrollingContainerScrollContainer;

  @NonNull
  public final ScrollView scrollingContainerScroller;

  private FragmentScrollingContainerBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout scrollingContainerFull, @NonNull LinearLayout scrollingContainerItems,
      @NonNull FrameLayout scrollingContainerMain,
      @NonNull LinearLayout scrollingContainerScrollContainer,
      @NonNull ScrollView scrollingContainerScroller) {
    this.rootView = rootView;
    this.scrollingContainerFull = scrollingContainerFull;
    this.scrollingContainerItems = scrollingContainerItems;
    this.scrollingContainerMain = scrollingContainerMain;
    this.scrollingContainerScrollContainer = scrollingContainerScrollContainer;
    this.scrollingContainerScroller = scrollingContainerScroller;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentScrollingContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching supplies layout params taken from the parent.
    // attachToParent true with a null parent makes addView throw.
    View root = inflater.inflate(R.layout.fragment_scrolling_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentScrollingContainerBinding bind(@NonNull View rootView) {
    int id;
    // The cast of the root runs before any lookup, so a root of the wrong type fails with
    // ClassCastException rather than the missing-view error. id is not set for the root because it
    // is never reported as missing.
    missingId: {
      // The root view itself is the "full" container.
      FrameLayout scrollingContainerFull = (FrameLayout) rootView;

      id = R.id.scrollingContainerItems;
      LinearLayout scrollingContainerItems = ViewBindings.findChildViewById(rootView, id);
      if (scrollingContainerItems == null) {
        break missingId;
      }

      id = R.id.scrollingContainerMain;
      FrameLayout scrollingContainerMain = ViewBindings.findChildViewById(rootView, id);
      if (scrollingContainerMain == null) {
        break missingId;
      }

      id = R.id.scrollingContainerScrollContainer;
      LinearLayout scrollingContainerScrollContainer = ViewBindings.findChildViewById(rootView, id);
      if (scrollingContainerScrollContainer == null) {
        break missingId;
      }

      id = R.id.scrollingContainerScroller;
      ScrollView scrollingContainerScroller = ViewBindings.findChildViewById(rootView, id);
      if (scrollingContainerScroller == null) {
        break missingId;
      }

      return new FragmentScrollingContainerBinding((FrameLayout) rootView, scrollingContainerFull,
          scrollingContainerItems, scrollingContainerMain, scrollingContainerScrollContainer,
          scrollingContainerScroller);
    }
    // id holds whichever of the four lookups failed first, for example R.id.scrollingContainerMain
    // when the items layout was found but the main frame was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
