/*
 * Binds a ConstraintLayout-rooted tab container layout: five included tab buttons, a content
 * frame, two guidelines and a navigation background view. Each tab button is located by id and
 * then wrapped by ItemTabButtonBinding.bind, so each of those fields exposes a nested binding
 * rather than a raw view. inflate creates the layout and defers to bind. bind verifies the nine
 * ids in order and throws naming the first one absent, and the object is built only when all nine
 * are found.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class FragmentTabContainerBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Nested bindings over the included views. The included view's own id is looked up here, while
   * the views inside it are resolved by ItemTabButtonBinding.
   */
  @NonNull
  public final ItemTabButtonBinding tabContainerButton1;

  @NonNull
  public final ItemTabButtonBinding tabContainerButton2;

  @NonNull
  public final ItemTabButtonBinding tabContainerButton3;

  @NonNull
  public final ItemTabButtonBinding tabContainerButton4;

  @NonNull
  public final ItemTabButtonBinding tabContainerButton5;

  @NonNull
  public final FrameLayout tabContainerContent;

  @NonNull
  public final Guideline tabContainerGuidelineBottom;

  @NonNull
  public final Guideline tabContainerGuidelineTop;

  /**
   * Typed as plain View, so a view of any class with this id in the layout satisfies the lookup.
   */
  @NonNull
  public final View tabContainerNavBackground;

  private FragmentTabContainerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ItemTabButtonBinding tabContainerButton1,
      @NonNull ItemTabButtonBinding tabContainerButton2,
      @NonNull ItemTabButtonBinding tabContainerButton3,
      @NonNull ItemTabButtonBinding tabContainerButton4,
      @NonNull ItemTabButtonBinding tabContainerButton5, @NonNull FrameLayout tabContainerContent,
      @NonNull Guideline tabContainerGuidelineBottom, @NonNull Guideline tabContainerGuidelineTop,
      @NonNull View tabContainerNavBackground) {
    this.rootView = rootView;
    this.tabContainerButton1 = tabContainerButton1;
    this.tabContainerButton2 = tabContainerButton2;
    this.tabContainerButton3 = tabContainerButton3;
    this.tabContainerButton4 = tabContainerButton4;
    this.tabContainerButton5 = tabContainerButton5;
    this.tabContainerContent = tabContainerContent;
    this.tabContainerGuidelineBottom = tabContainerGuidelineBottom;
    this.tabContainerGuidelineTop = tabContainerGuidelineTop;
    this.tabContainerNavBackground = tabContainerNavBackground;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTabContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can supply layout params. Attaching happens below and
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_tab_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTabContainerBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup writes id first, so a break leaves the failing id behind for the message after
    // the block.
    missingId: {
      id = R.id.tabContainerButton1;
      View tabContainerButton1 = ViewBindings.findChildViewById(rootView, id);
      if (tabContainerButton1 == null) {
        break missingId;
      }
      // Runs right after its lookup, before later ids are checked, so an exception from the nested
      // bind propagates out of this method before buttons 2 to 5 or the other views are checked.
      ItemTabButtonBinding binding_tabContainerButton1 = ItemTabButtonBinding.bind(tabContainerButton1);

      id = R.id.tabContainerButton2;
      View tabContainerButton2 = ViewBindings.findChildViewById(rootView, id);
      if (tabContainerButton2 == null) {
        break missingId;
      }
      ItemTabButtonBinding binding_tabContainerButton2 = ItemTabButtonBinding.bind(tabContainerButton2);

      id = R.id.tabContainerButton3;
      View tabContainerButton3 = ViewBindings.findChildViewById(rootView, id);
      if (tabContainerButton3 == null) {
        break missingId;
      }
      ItemTabButtonBinding binding_tabContainerButton3 = ItemTabButtonBinding.bind(tabContainerButton3);

      id = R.id.tabContainerButton4;
      View tabContainerButton4 = ViewBindings.findChildViewById(rootView, id);
      if (tabContainerButton4 == null) {
        break missingId;
      }
      ItemTabButtonBinding binding_tabContainerButton4 = ItemTabButtonBinding.bind(tabContainerButton4);

      id = R.id.tabContainerButton5;
      View tabContainerButton5 = ViewBindings.findChildViewById(rootView, id);
      if (tabContainerButton5 == null) {
        break missingId;
      }
      // Once button 5 is bound, all five nested bindings exist, and the remaining lookups cover
      // the plain views.
      ItemTabButtonBinding binding_tabContainerButton5 = ItemTabButtonBinding.bind(tabContainerButton5);

      id = R.id.tabContainerContent;
      FrameLayout tabContainerContent = ViewBindings.findChildViewById(rootView, id);
      if (tabContainerContent == null) {
        break missingId;
      }

      id = R.id.tabContainerGuidelineBottom;
      Guideline tabContainerGuidelineBottom = ViewBindings.findChildViewById(rootView, id);
      if (tabContainerGuidelineBottom == null) {
        break missingId;
      }

      id = R.id.tabContainerGuidelineTop;
      Guideline tabContainerGuidelineTop = ViewBindings.findChildViewById(rootView, id);
      if (tabContainerGuidelineTop == null) {
        break missingId;
      }

      id = R.id.tabContainerNavBackground;
      View tabContainerNavBackground = ViewBindings.findChildViewById(rootView, id);
      if (tabContainerNavBackground == null) {
        break missingId;
      }

      // The root is cast only here, after all nine lookups succeed, so a root that is not a
      // ConstraintLayout throws ClassCastException instead of the missing-view error.
      return new FragmentTabContainerBinding((ConstraintLayout) rootView,
          binding_tabContainerButton1, binding_tabContainerButton2, binding_tabContainerButton3,
          binding_tabContainerButton4, binding_tabContainerButton5, tabContainerContent,
          tabContainerGuidelineBottom, tabContainerGuidelineTop, tabContainerNavBackground);
    }
    // For example, if tabContainerGuidelineTop is absent, id is R.id.tabContainerGuidelineTop and
    // its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
