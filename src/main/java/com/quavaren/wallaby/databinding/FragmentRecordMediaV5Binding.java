/*
 * Wraps a record-media screen layout, whose root is a NestedScrollView, in typed references to its
 * nine child views. inflate builds the view tree and hands it to bind. bind looks up each child by
 * ID in a fixed order and stops at the first one that is absent. A successful bind yields an
 * object whose fields are set once and never change, and callers read those fields and getRoot.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class FragmentRecordMediaV5Binding {
  /**
   * Kept private and reachable only through getRoot. bind casts the view it is given to this type,
   * so the layout's root must be a NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageView backgroundRecordMediaCamera;

  @NonNull
  public final ImageView backgroundRecordMediaGallery;

  @NonNull
  public final ImageView buttonRecordMediaCamera;

  @NonNull
  public final ImageView buttonRecordMediaGallery;

  @NonNull
  public final TextView recordMediaDirections;

  @NonNull
  public final TextView recordMediaDisclaimer;

  @NonNull
  public final RecyclerView recordMediaList;

  @NonNull
  public final Button recordMediaPlayExampleButton;

  @NonNull
  public final TextView recordMediaTitle;

  /**
   * Only bind calls this private constructor, and it does so after every lookup has succeeded, so
   * every field here is non-null.
   */
  private FragmentRecordMediaV5Binding(@NonNull NestedScrollView rootView,
      @NonNull ImageView backgroundRecordMediaCamera,
      @NonNull ImageView backgroundRecordMediaGallery, @NonNull ImageView buttonRecordMediaCamera,
      @NonNull ImageView buttonRecordMediaGallery, @NonNull TextView recordMediaDirections,
      @NonNull TextView recordMediaDisclaimer, @NonNull RecyclerView recordMediaList,
      @NonNull Button recordMediaPlayExampleButton, @NonNull TextView recordMediaTitle) {
    this.rootView = rootView;
    this.backgroundRecordMediaCamera = backgroundRecordMediaCamera;
    this.backgroundRecordMediaGallery = backgroundRecordMediaGallery;
    this.buttonRecordMediaCamera = buttonRecordMediaCamera;
    this.buttonRecordMediaGallery = buttonRecordMediaGallery;
    this.recordMediaDirections = recordMediaDirections;
    this.recordMediaDisclaimer = recordMediaDisclaimer;
    this.recordMediaList = recordMediaList;
    this.recordMediaPlayExampleButton = recordMediaPlayExampleButton;
    this.recordMediaTitle = recordMediaTitle;
  }

  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRecordMediaV5Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always called with false so that it returns the layout's own root rather
    // than the parent. Attaching happens just below, and a null parent with attachToParent true
    // makes addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_record_media_v5, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecordMediaV5Binding bind(@NonNull View rootView) {
    int id;
    // Each step sets id to the view it is about to seek before looking it up, so a break leaves id
    // naming the first missing view for the message below. A full run returns from inside this
    // block and never reaches the code after it.
    missingId: {
      id = R.id.background_record_media_camera;
      // findChildViewById searches the views under rootView, and the result is assigned to the
      // declared type without a check here.
      ImageView backgroundRecordMediaCamera = ViewBindings.findChildViewById(rootView, id);
      if (backgroundRecordMediaCamera == null) {
        break missingId;
      }

      id = R.id.background_record_media_gallery;
      ImageView backgroundRecordMediaGallery = ViewBindings.findChildViewById(rootView, id);
      if (backgroundRecordMediaGallery == null) {
        break missingId;
      }

      id = R.id.button_record_media_camera;
      ImageView buttonRecordMediaCamera = ViewBindings.findChildViewById(rootView, id);
      if (buttonRecordMediaCamera == null) {
        break missingId;
      }

      id = R.id.button_record_media_gallery;
      ImageView buttonRecordMediaGallery = ViewBindings.findChildViewById(rootView, id);
      if (buttonRecordMediaGallery == null) {
        break missingId;
      }

      id = R.id.recordMediaDirections;
      TextView recordMediaDirections = ViewBindings.findChildViewById(rootView, id);
      if (recordMediaDirections == null) {
        break missingId;
      }

      id = R.id.recordMediaDisclaimer;
      TextView recordMediaDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (recordMediaDisclaimer == null) {
        break missingId;
      }

      id = R.id.recordMediaList;
      RecyclerView recordMediaList = ViewBindings.findChildViewById(rootView, id);
      if (recordMediaList == null) {
        break missingId;
      }

      id = R.id.recordMediaPlayExampleButton;
      Button recordMediaPlayExampleButton = ViewBindings.findChildViewById(rootView, id);
      if (recordMediaPlayExampleButton == null) {
        break missingId;
      }

      id = R.id.recordMediaTitle;
      TextView recordMediaTitle = ViewBindings.findChildViewById(rootView, id);
      if (recordMediaTitle == null) {
        break missingId;
      }

      // The cast throws a ClassCastException if the view passed to bind is not a NestedScrollView.
      return new FragmentRecordMediaV5Binding((NestedScrollView) rootView,
          backgroundRecordMediaCamera, backgroundRecordMediaGallery, buttonRecordMediaCamera,
          buttonRecordMediaGallery, recordMediaDirections, recordMediaDisclaimer, recordMediaList,
          recordMediaPlayExampleButton, recordMediaTitle);
    }
    // getResourceName turns the numeric ID into its readable resource name. For example, if
    // recordMediaList is absent, the message ends with the name of that ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
