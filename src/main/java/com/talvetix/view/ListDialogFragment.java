/*
 * Builds an AlertDialog that offers a list of strings either as plain items, where a tap reports
 * one index to a ListDialogFragmentListener, or as checkable items, where OK reports every checked
 * index to a ListDialogFragmentMultiChoiceListener. The factories put the title, items, optional
 * checked array and cancel flag in the arguments bundle, and onCreateDialog reads them back;
 * whether the checked array is present alone picks the mode. Listeners are plain fields, not
 * arguments, so a fragment that the system recreates starts with both null until they are set
 * again, and picks made meanwhile are dropped.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of choices: one is picked with a tap, or several are checked and confirmed with OK.
 */
public class ListDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_CHECKED = "checked";
    private static final String ARG_HAS_CANCEL = "hasCancel";

    private ListDialogFragmentListener _listener;
    private ListDialogFragmentMultiChoiceListener _multiChoiceListener;

    public interface ListDialogFragmentListener {
        void onListItemSelected(ListDialogFragment dialogFragment, int selected);
    }

    public interface ListDialogFragmentMultiChoiceListener {
        /** @param selected the indexes of the checked items */
        void onListItemsSelected(ListDialogFragment dialogFragment, List<Integer> selected);
    }

    public static ListDialogFragment newInstance(@StringRes int title, String[] items, boolean hasCancel) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putStringArray(ARG_ITEMS, items);
        args.putBoolean(ARG_HAS_CANCEL, hasCancel);
        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reuses newInstance, then adds the checked array to the same bundle; entry i gives the first
     * checked state of items[i].
     */
    public static ListDialogFragment newMultiChoiceInstance(@StringRes int title, String[] items, boolean[] checked,
                                                            boolean hasCancel) {
        ListDialogFragment fragment = newInstance(title, items, hasCancel);
        // requireArguments succeeds here because newInstance has already called setArguments.
        fragment.requireArguments().putBooleanArray(ARG_CHECKED, checked);
        return fragment;
    }

    public void setListDialogFragmentListener(ListDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setListDialogFragmentMultiChoiceListener(ListDialogFragmentMultiChoiceListener listener) {
        _multiChoiceListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getInt(ARG_TITLE));
        String[] items = args.getStringArray(ARG_ITEMS);
        boolean[] checked = args.getBooleanArray(ARG_CHECKED);

        // A null checked array, as newInstance leaves it, selects the single-tap list below.
        if (checked != null) {
            // The list view keeps the checked states, also across a configuration change.
            builder.setMultiChoiceItems(items, checked, null);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // Positions that were never touched read false from get(i), so only checked items
                // are kept; with items {"a", "b", "c"} and b and c checked, selected becomes [1,
                // 2].
                SparseBooleanArray positions = ((AlertDialog) dialog).getListView().getCheckedItemPositions();
                List<Integer> selected = new ArrayList<>(items.length);
                for (int i = 0; i < items.length; i++) {
                    if (positions.get(i)) {
                        selected.add(i);
                    }
                }
                if (_multiChoiceListener != null) {
                    _multiChoiceListener.onListItemsSelected(this, selected);
                }
            });
        } else {
            // A tap dismisses the dialog and passes the tapped position as which, so the first
            // item reports 0.
            builder.setItems(items, (dialog, which) -> {
                if (_listener != null) {
                    _listener.onListItemSelected(this, which);
                }
            });
        }

        if (args.getBoolean(ARG_HAS_CANCEL)) {
            // The null click listener makes Cancel only dismiss the dialog, with no call to either
            // listener.
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        return builder.create();
    }
}
