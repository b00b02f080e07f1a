/*
 * Wraps one inflated activity_video view tree and exposes its twenty-one named child views as
 * typed, final fields. These include the toolbar, several text views, overlay images, control
 * containers, five ColorableImageButtons, a SeekBar, a SurfaceView and a YTPlayerView. Control
 * runs from inflate, which builds the tree from the layout resource and attaches it to a parent if
 * asked, into bind, which looks up each expected id in turn. bind builds the object only when
 * every lookup succeeds, and otherwise throws, naming the first id it could not find. Nothing in
 * the object changes after construction.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.YTPlayerView;
import com.quavaren.wallaby.R;

public final class ActivityVideoBinding {
  /**
   * The tree's top-level view, known to be a LinearLayout only because bind casts it; getRoot
   * returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below is assigned once, from the view bind found under the id of the same
   * name, and is non-null in any built object.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView videoAuthor;

  @NonNull
  public final TextView videoAutoPlay;

  @NonNull
  public final ImageView videoBottomOverlay;

  @NonNull
  public final RelativeLayout videoControlsBottom;

  @NonNull
  public final RelativeLayout videoControlsTop;

  @NonNull
  public final TextView videoDate;

  @NonNull
  public final ColorableImageButton videoFavoriteButton;

  @NonNull
  public final RelativeLayout videoMain;

  @NonNull
  public final ColorableImageButton videoNextButton;

  @NonNull
  public final ColorableImageButton videoPlayButton;

  @NonNull
  public final ColorableImageButton videoPrevButton;

  @NonNull
  public final SeekBar videoSeekBar;

  @NonNull
  public final ColorableImageButton videoShareButton;

  @NonNull
  public final TextView videoSubtitle;

  @NonNull
  public final SurfaceView videoSurface;

  @NonNull
  public final TextView videoTime;

  @NonNull
  public final TextView videoTimeRemaining;

  @NonNull
  public final TextView videoTitle;

  @NonNull
  public final ImageView videoTopOverlay;

  @NonNull
  public final YTPlayerView videoYTPlayer;

  /**
   * Takes the root and all twenty-one views in field order; it is private, so only bind, after
   * checking each view, can create an instance.
   */
  private ActivityVideoBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar,
      @NonNull TextView videoAuthor, @NonNull TextView videoAutoPlay,
      @NonNull ImageView videoBottomOverlay, @NonNull RelativeLayout videoControlsBottom,
      @NonNull RelativeLayout videoControlsTop, @NonNull TextView videoDate,
      @NonNull ColorableImageButton videoFavoriteButton, @NonNull RelativeLayout videoMain,
      @NonNull ColorableImageButton videoNextButton, @NonNull ColorableImageButton videoPlayButton,
      @NonNull ColorableImageButton videoPrevButton, @NonNull SeekBar videoSeekBar,
      @NonNull ColorableImageButton videoShareButton, @NonNull TextView videoSubtitle,
      @NonNull SurfaceView videoSurface, @NonNull TextView videoTime,
      @NonNull TextView videoTimeRemaining, @NonNull TextView videoTitle,
      @NonNull ImageView videoTopOverlay, @NonNull YTPlayerView videoYTPlayer) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.videoAuthor = videoAuthor;
    this.videoAutoPlay = videoAutoPlay;
    this.videoBottomOverlay = videoBottomOverlay;
    this.videoControlsBottom = videoControlsBottom;
    this.videoControlsTop = videoControlsTop;
    this.videoDate = videoDate;
    this.videoFavoriteButton = videoFavoriteButton;
    this.videoMain = videoMain;
    this.videoNextButton = videoNextButton;
    this.videoPlayButton = videoPlayButton;
    this.videoPrevButton = videoPrevButton;
    this.videoSeekBar = videoSeekBar;
    this.videoShareButton = videoShareButton;
    this.videoSubtitle = videoSubtitle;
    this.videoSurface = videoSurface;
    this.videoTime = videoTime;
    this.videoTimeRemaining = videoTimeRemaining;
    this.videoTitle = videoTitle;
    this.videoTopOverlay = videoTopOverlay;
    this.videoYTPlayer = videoYTPlayer;
  }

  /**
   * Returns the same view that was given to bind.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the root gets no layout params from a parent and is not added anywhere; the
   * caller decides where it goes.
   */
  @NonNull
  public static ActivityVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the inflater returns the layout's own root rather than the
    // parent, while still using the parent, if given, to build layout params for it.
    View root = inflater.inflate(R.layout.activity_video, parent, false);
    // Attaching here needs a non-null parent; with attachToParent true and parent null, addView is
    // called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup sets id before searching, so whichever check breaks out leaves id naming the view
   * that was not found. Later ids are not searched after a failure. If videoSeekBar is absent, the
   * twelve lookups before it succeed, the thirteenth returns null, and the eight after it never
   * run.
   */
  @NonNull
  public static ActivityVideoBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // toolbar comes first, so a layout missing it reports toolbar even if other views are
      // missing too.
      id = R.id.toolbar;
      // The result is cast to the local's declared type, so a view of a different class under this
      // id throws ClassCastException rather than breaking out.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.videoAuthor;
      TextView videoAuthor = ViewBindings.findChildViewById(rootView, id);
      if (videoAuthor == null) {
        break missingId;
      }

      id = R.id.videoAutoPlay;
      TextView videoAutoPlay = ViewBindings.findChildViewById(rootView, id);
      if (videoAutoPlay == null) {
        break missingId;
      }

      id = R.id.videoBottomOverlay;
      ImageView videoBottomOverlay = ViewBindings.findChildViewById(rootView, id);
      if (videoBottomOverlay == null) {
        break missingId;
      }

      id = R.id.videoControlsBottom;
      RelativeLayout videoControlsBottom = ViewBindings.findChildViewById(rootView, id);
      if (videoControlsBottom == null) {
        break missingId;
      }

      id = R.id.videoControlsTop;
      RelativeLayout videoControlsTop = ViewBindings.findChildViewById(rootView, id);
      if (videoControlsTop == null) {
        break missingId;
      }

      id = R.id.videoDate;
      TextView videoDate = ViewBindings.findChildViewById(rootView, id);
      if (videoDate == null) {
        break missingId;
      }

      id = R.id.videoFavoriteButton;
      ColorableImageButton videoFavoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (videoFavoriteButton == null) {
        break missingId;
      }

      id = R.id.videoMain;
      RelativeLayout videoMain = ViewBindings.findChildViewById(rootView, id);
      if (videoMain == null) {
        break missingId;
      }

      id = R.id.videoNextButton;
      ColorableImageButton videoNextButton = ViewBindings.findChildViewById(rootView, id);
      if (videoNextButton == null) {
        break missingId;
      }

      id = R.id.videoPlayButton;
      ColorableImageButton videoPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayButton == null) {
        break missingId;
      }

      id = R.id.videoPrevButton;
      ColorableImageButton videoPrevButton = ViewBindings.findChildViewById(rootView, id);
      if (videoPrevButton == null) {
        break missingId;
      }

      id = R.id.videoSeekBar;
      SeekBar videoSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (videoSeekBar == null) {
        break missingId;
      }

      id = R.id.videoShareButton;
      ColorableImageButton videoShareButton = ViewBindings.findChildViewById(rootView, id);
      if (videoShareButton == null) {
        break missingId;
      }

      id = R.id.videoSubtitle;
      TextView videoSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (videoSubtitle == null) {
        break missingId;
      }

      id = R.id.videoSurface;
      SurfaceView videoSurface = ViewBindings.findChildViewById(rootView, id);
      if (videoSurface == null) {
        break missingId;
      }

      id = R.id.videoTime;
      TextView videoTime = ViewBindings.findChildViewById(rootView, id);
      if (videoTime == null) {
        break missingId;
      }

      id = R.id.videoTimeRemaining;
      TextView videoTimeRemaining = ViewBindings.findChildViewById(rootView, id);
      if (videoTimeRemaining == null) {
        break missingId;
      }

      id = R.id.videoTitle;
      TextView videoTitle = ViewBindings.findChildViewById(rootView, id);
      if (videoTitle == null) {
        break missingId;
      }

      id = R.id.videoTopOverlay;
      ImageView videoTopOverlay = ViewBindings.findChildViewById(rootView, id);
      if (videoTopOverlay == null) {
        break missingId;
      }

      // The last lookup; passing this check means all twenty-one views were found.
      id = R.id.videoYTPlayer;
      YTPlayerView videoYTPlayer = ViewBindings.findChildViewById(rootView, id);
      if (videoYTPlayer == null) {
        break missingId;
      }

      // The cast means bind accepts only a root that is a LinearLayout, even when every child was
      // found.
      return new ActivityVideoBinding((LinearLayout) rootView, toolbar, videoAuthor, videoAutoPlay,
          videoBottomOverlay, videoControlsBottom, videoControlsTop, videoDate, videoFavoriteButton,
          videoMain, videoNextButton, videoPlayButton, videoPrevButton, videoSeekBar,
          videoShareButton, videoSubtitle, videoSurface, videoTime, videoTimeRemaining, videoTitle,
          videoTopOverlay, videoYTPlayer);
    }
    // getResourceName gives a string of the form package:id/name for the failed id, and that
    // string is joined to the fixed prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
