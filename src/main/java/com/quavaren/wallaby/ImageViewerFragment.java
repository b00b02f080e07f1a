/*
 * Displays one image, whose Uri comes in the fragment arguments, scaled to fit inside the view.
 * createFullscreenIntent opens it alone in the fullscreen container activity.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

public class ImageViewerFragment extends Fragment {

    public static Intent createFullscreenIntent(Context context, Uri uri) {
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.imageUri", uri);
        return FullscreenFragmentContainerActivity.createIntent(context,
                ImageViewerFragment.class.getName(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_image_viewer, container, false);

        // The Uri is required, and without it the fragment throws instead of showing an empty
        // view.
        Uri imageUri = getArguments() != null ? getArguments().getParcelable("com.quavaren.wallaby.imageUri") : null;

        if (imageUri == null) {
            throw new RuntimeException("Missing data");
        }

        ImageView localImageView = rootView.findViewById(R.id.imageViewerLocalImage);

        // Glide.with(this) ties the load to the fragment's lifecycle. centerInside scales a large
        // image down to fit without cropping and never enlarges a small one.
        Glide.with(this)
                .load(imageUri)
                .centerInside()
                .into(localImageView);

        return rootView;
    }
}
