/*
 * Shows one feature as a full-screen panel with its name, using the feature's colors, and hands a
 * tap on the name to that feature. The feature must arrive in the arguments bundle, which
 * newInstance sets up; onCreateView reads it to build the view and onButtonClick reads it again on
 * each tap. The host activity must implement both FeatureSupportInterface and
 * EventTrackerInterface, because onAttach casts the context to each of them before any click can
 * happen.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.databinding.FragmentEmptyFeatureBinding;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

public class EmptyFeatureFragment extends Fragment {
    /**
     * Assigned in onAttach from the host context and passed to the feature when it is selected.
     */
    private FeatureSupportInterface _featureSupport;
    private EventTrackerInterface _eventTracker;
    private FragmentEmptyFeatureBinding binding;

    public static EmptyFeatureFragment newInstance(Feature data) {
        EmptyFeatureFragment fragment = new EmptyFeatureFragment();
        Bundle args = new Bundle(1);
        // This key must match the one read in onCreateView and onButtonClick.
        args.putParcelable("com.quavaren.wallaby.FEATURE", data);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this no-argument constructor, so state travels
     * only through the arguments.
     */
    public EmptyFeatureFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            _featureSupport = (FeatureSupportInterface) context;
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            // If the context implements only one of the two interfaces, the second cast fails and
            // this message still names both.
            throw new ClassCastException(context.toString() + " must implement " +
                    FeatureSupportInterface.class.getSimpleName() + " and " +
                    EventTrackerInterface.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        binding = FragmentEmptyFeatureBinding.inflate(inflater, container, false);

        View root = binding.getRoot();

        // Consumes every touch so it does not reach views behind the panel, and reports a click on
        // ACTION_UP.
        root.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        } );

        Feature data = null;
        if (getArguments() != null) {
            data = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        }
        // A fragment built without newInstance fails here rather than showing an empty panel.
        if (data == null) {
            throw new RuntimeException("Missing data");
        }

        FeatureColors colors = data.getColors();

        root.setBackgroundColor(FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE));

        binding.emptyFeatureName.setText(data.getName());
        binding.emptyFeatureName.setTextColor(FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK));
        binding.emptyFeatureName.setOnClickListener(v -> onButtonClick());

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view, so the binding is dropped to stop holding the
        // destroyed view hierarchy.
        binding = null;
    }

    public void onButtonClick() {
        Feature feature = null;
        if (getArguments() != null) {
            feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        }
        // Unlike onCreateView, missing arguments here make the click a silent no-op.
        if (feature != null) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.BUTTON_CLICK, feature.getName());
            feature.onSelected(getActivity(), _featureSupport);
        }
    }
}
