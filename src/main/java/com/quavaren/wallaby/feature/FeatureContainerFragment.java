/*
 * Base fragment for features that host content in child fragments, keeping a deque of detail
 * display types beside the child back stack. pushDisplayType records a type at the front, goBack
 * and clearBackStack pop the child stack and drop deque entries with it, and peekDisplayType
 * reports the most recent remaining type.
 */
package com.quavaren.wallaby.feature;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayDeque;

public abstract class FeatureContainerFragment extends Fragment implements FeatureWithNav {

    /**
     * Newest type sits at the front, in the same order as the child back stack.
     */
    private ArrayDeque<Feature.DetailDisplayType> _displayDeque;

    public FeatureContainerFragment() {
        _displayDeque = new ArrayDeque<>();
    }

    public abstract void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType detailDisplayType);
    public abstract int getContentAreaHeight();

    public boolean goBack() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        if (childFragmentManager.getBackStackEntryCount() > 0) {
            childFragmentManager.popBackStack();
            // The deque can hold fewer entries than the back stack, so removal is guarded;
            // ArrayDeque.removeFirst throws NoSuchElementException when empty.
            if (!_displayDeque.isEmpty())
                _displayDeque.removeFirst();
            return true;
        }
        return false;
    }

    public void clearBackStack() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        if (childFragmentManager.getBackStackEntryCount() > 0) {
            // Popping inclusively back to the first entry's id empties the whole child back stack
            // in one pop, which the fragment manager runs asynchronously.
            int firstId = childFragmentManager.getBackStackEntryAt(0).getId();
            childFragmentManager.popBackStack(firstId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        _displayDeque.clear();
    }

    protected void pushDisplayType(Feature.DetailDisplayType detailDisplayType) {
        _displayDeque.addFirst(detailDisplayType);
    }

    /**
     * Null when nothing has been pushed or every entry has been removed.
     */
    @Nullable
    protected Feature.DetailDisplayType peekDisplayType() {
        return _displayDeque.peekFirst();
    }
}
