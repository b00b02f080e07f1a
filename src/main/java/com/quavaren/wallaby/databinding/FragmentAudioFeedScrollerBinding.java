/*
 * Binds the audio feed scroller layout: a FrameLayout root containing a RecyclerView and two
 * ColorableImageButtons. inflate builds the view tree and forwards the root to bind. bind checks
 * the three children in the order next button, previous button, scroller, and builds the binding
 * only if all are found.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.quavaren.view.ColorableImageButton;
import com.quavaren.wallaby.R;

public final class FragmentAudioFeedScrollerBinding {
  /**
   * Private with a getRoot accessor; the root is the FrameLayout itself, not one of the bound
   * children.
   */
  private final FrameLayout rootView;

  public final ColorableImageButton audioFeedScrollerNextButton;

  public final ColorableImageButton audioFeedScrollerPreviousButton;

  public final RecyclerView audioFullScroller;

  private FragmentAudioFeedScrollerBinding(FrameLayout rootView,
      ColorableImageButton audioFeedScrollerNextButton,
      ColorableImageButton audioFeedScrollerPreviousButton,
      RecyclerView audioFullScroller) {
    this.rootView = rootView;
    this.audioFeedScrollerNextButton = audioFeedScrollerNextButton;
    this.audioFeedScrollerPreviousButton = audioFeedScrollerPreviousButton;
    this.audioFullScroller = audioFullScroller;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static FragmentAudioFeedScrollerBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params here. When attachToParent is true it must be non-null,
    // since addView is called on it directly.
    View root = inflater.inflate(R.layout.fragment_audio_feed_scroller, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentAudioFeedScrollerBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.audioFeedScrollerNextButton;
      ColorableImageButton audioFeedScrollerNextButton = ViewBindings.findChildViewById(rootView, id);
      if (audioFeedScrollerNextButton == null) {
        break missingId;
      }

      id = R.id.audioFeedScrollerPreviousButton;
      ColorableImageButton audioFeedScrollerPreviousButton = ViewBindings.findChildViewById(rootView, id);
      if (audioFeedScrollerPreviousButton == null) {
        break missingId;
      }

      id = R.id.audioFullScroller;
      RecyclerView audioFullScroller = ViewBindings.findChildViewById(rootView, id);
      if (audioFullScroller == null) {
        break missingId;
      }

      // The FrameLayout cast is checked only after all three lookups succeed, so a wrong root type
      // surfaces as ClassCastException, not as the missing-view message.
      return new FragmentAudioFeedScrollerBinding((FrameLayout) rootView,
          audioFeedScrollerNextButton, audioFeedScrollerPreviousButton, audioFullScroller);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
