/*
 * Shows a bar of up to five tab buttons above or below a content area, where each button swaps in
 * the fragment of one Feature from the sorted contents. newInstance packs the TabContainer
 * settings and contents into arguments. onCreateView reads them, lays out and styles the nav,
 * binds each button and records the initial child. onViewCreated then adds that child only when
 * the content slot is empty. Clicks move the selection and replace the child. The host context
 * must implement VolleyProvider, FeatureSupportInterface and EventTrackerInterface.
 */
package com.quavaren.wallaby

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.android.volley.toolbox.ImageLoader
import com.quavaren.volley.VolleyProvider
import com.quavaren.wallaby.databinding.FragmentTabContainerBinding
import com.quavaren.wallaby.databinding.ItemTabButtonBinding
import com.quavaren.wallaby.ext.applyConstraintLayoutParams
import com.quavaren.wallaby.ext.getParcelableArrayListCompat
import com.quavaren.wallaby.ext.getParcelableCompat
import com.quavaren.wallaby.feature.Feature
import com.quavaren.wallaby.feature.FeatureSupportInterface
import com.quavaren.wallaby.feature.FeatureWithNav
import com.quavaren.wallaby.feature.TabContainer

class TabContainerFragment : Fragment(), FeatureWithNav {

    private lateinit var imageLoader: ImageLoader

    private lateinit var eventTracker: EventTrackerInterface

    private lateinit var featureSupport: FeatureSupportInterface

    private lateinit var buttons: List<ItemTabButtonBinding>

    /**
     * Set in onCreateView and read in onViewCreated; stays null when initialChildIndex is past the
     * end of contents.
     */
    private var initialChild: Feature? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Each cast throws ClassCastException if the host does not implement that interface.
        imageLoader = (context as VolleyProvider).imageLoader
        featureSupport = context as FeatureSupportInterface
        eventTracker = context as EventTrackerInterface
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val tabContainer = arguments
            ?.getParcelableCompat(FEATURE, TabContainer::class.java)
            ?: throw IllegalArgumentException("missing args")
        // Indexes used below, such as initialChildIndex, refer to this sorted order, not the order
        // passed to newInstance.
        val contents = (arguments
            ?.getParcelableArrayListCompat(CONTENTS, Feature::class.java)
            ?: throw IllegalArgumentException("missing args")
                ).sorted()

        val binding = FragmentTabContainerBinding.inflate(inflater, container, false)
        with(binding) {
            // Five fixed slots; contents beyond five, after any hidden offset, get no button.
            buttons = listOf(tabContainerButton1,
                tabContainerButton2,
                tabContainerButton3,
                tabContainerButton4,
                tabContainerButton5)

            // Converts dp to px and truncates; for example, 56 at density 2.0 gives 112.
            var navHeightPx = (tabContainer.navHeight * resources.displayMetrics.density).toInt()
            if (tabContainer.isNavAtTop) {
                // With the nav on top, the bottom guideline drops to the edge so content fills the
                // bottom. guideEnd is read before it is zeroed, so a height of 0 falls back to the
                // layout's bottom nav height.
                tabContainerGuidelineBottom.applyConstraintLayoutParams {
                    // Without a configured height, reuse the layout's bottom nav height
                    if (navHeightPx == 0) {
                        navHeightPx = guideEnd
                    }
                    guideEnd = 0
                }
                // The top guideline reserves the nav height that the content sits below.
                tabContainerGuidelineTop.applyConstraintLayoutParams {
                    guideBegin = navHeightPx
                }
                // Buttons and background are re-anchored from below the bottom guideline to
                // between the parent top and the top guideline.
                buttons.forEach {
                    it.root.applyConstraintLayoutParams(SWITCH_NAV_TO_TOP)
                }
                tabContainerNavBackground.applyConstraintLayoutParams(SWITCH_NAV_TO_TOP)
            } else if (navHeightPx > 0) {
                tabContainerGuidelineBottom.applyConstraintLayoutParams {
                    guideEnd = navHeightPx
                }
            }
            tabContainerNavBackground.setBackgroundColor(tabContainer.navBackgroundColor)

            // The arrow points toward the content: down for a top nav, up for a bottom one.
            val buttonBackgroundRes = when {
                tabContainer.isArrowStyle ->
                    if (tabContainer.isNavAtTop) R.drawable.background_tab_arrow_down
                    else R.drawable.background_tab_arrow_up
                tabContainer.isOutlineStyle -> R.drawable.background_tab_outline
                tabContainer.isBackgroundStyle -> R.drawable.background_tab_solid
                else -> R.drawable.background_tab_none
            }

            // A single color for every state, so the drawable's selected state, not the tint,
            // makes a selection visible.
            val selectionTint = ColorStateList.valueOf(tabContainer.navSelectionColor)
            buttons.forEach {
                with(it.root) {
                    setBackgroundResource(buttonBackgroundRes)
                    backgroundTintList = selectionTint
                }
            }

            if (tabContainer.isImageShown) {
                val scaleType = if (tabContainer.isImageScaleFill) {
                    ImageView.ScaleType.CENTER_CROP
                } else {
                    ImageView.ScaleType.FIT_CENTER
                }
                buttons.forEach { it.imageItemTabButton.scaleType = scaleType }
            } else {
                buttons.forEach { it.imageItemTabButton.visibility = View.GONE }
            }

            if (tabContainer.isTextShown) {
                val textColor = tabContainer.colors.buttonText
                buttons.forEach { it.textItemTabButton.setTextColor(textColor) }
            } else {
                buttons.forEach { it.textItemTabButton.visibility = View.GONE }
            }

            // 0 = initial, 1 has initial hidden
            // 0 -> 1, 1 -> 2 (0 is hidden)
            if (contents.size > tabContainer.initialChildIndex) {
                initialChild = contents[tabContainer.initialChildIndex]
            }

            // Shifts button i to contents[i + 1] when the first child is hidden. Example: four
            // contents with the first hidden fill buttons 0 to 2 with contents 1 to 3, and buttons
            // 3 and 4 are gone.
            val hiddenOffset = if (tabContainer.isFirstChildHidden) 1 else 0
            for (i in 4 downTo 0) {
                if (contents.size > (i + hiddenOffset)) {
                    updateButton(tabContainer, i, contents[i + hiddenOffset])
                    // Compares content indexes, so a hidden initial child at 0 leaves no button
                    // selected.
                    if (tabContainer.initialChildIndex == i + hiddenOffset) {
                        buttons[i].root.isSelected = true
                    }
                } else {
                    buttons[i].root.visibility = View.GONE
                }
            }
        }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // After recreation the FragmentManager restores the previous child, so adding one again
        // would stack a second fragment.
        if (childFragmentManager.findFragmentById(R.id.tabContainerContent) == null) {
            initialChild?.let { child ->
                val fragment = child.fragmentForContainer(requireContext(), featureSupport, false)!!
                childFragmentManager.beginTransaction().add(R.id.tabContainerContent, fragment).apply {
                    // Making it the primary navigation fragment lets back navigation be delegated
                    // to the child's own stack.
                    if (fragment is FeatureWithNav) {
                        setPrimaryNavigationFragment(fragment)
                    }
                }.commit()
            }
        }
    }

    private fun updateButton(tabContainer: TabContainer,
                             index: Int, child: Feature) {
        if (tabContainer.isImageShown) {
            buttons[index].imageItemTabButton.setImageUrl(child.image, imageLoader)
            buttons[index].imageItemTabButton.contentDescription = child.name
        }

        if (tabContainer.isTextShown) {
            buttons[index].textItemTabButton.text = child.name
        }

        // A click on the already selected button does nothing. Otherwise exactly this button
        // becomes selected before the content switches.
        buttons[index].root.setOnClickListener { b ->
            if (!b.isSelected) {
                buttons.forEachIndexed{ i, button -> button.root.isSelected = i == index }
               showChildFeature(child)
            }
        }
    }

    private fun showChildFeature(child: Feature) {
        // While not resumed the click only changes selection, and the content stays as it was.
        if (isResumed) {
            val fragment = child.fragmentForContainer(requireContext(), featureSupport, false)!!
            // replace removes whatever child currently fills the content slot.
            childFragmentManager.beginTransaction().replace(R.id.tabContainerContent, fragment).apply {
                if (fragment is FeatureWithNav) {
                    setPrimaryNavigationFragment(fragment)
                }
            }.commit()
        }
    }

    companion object {
        private const val FEATURE = "com.quavaren.wallaby.FEATURE"
        private const val CONTENTS = "com.quavaren.wallaby.CONTENTS"

        /**
         * topToTop = 0 is PARENT_ID, so the view hangs from the parent top and ends at the top
         * guideline.
         */
        private val SWITCH_NAV_TO_TOP: ConstraintLayout.LayoutParams.() -> Unit = {
            topToBottom = ConstraintLayout.LayoutParams.UNSET
            topToTop = 0
            bottomToTop = R.id.tabContainerGuidelineTop
        }

        @JvmStatic
        fun newInstance(feature: TabContainer, contents: List<Feature>) =
            TabContainerFragment().apply {
                // Contents are copied into an ArrayList because putParcelableArrayList takes that
                // type.
                arguments = Bundle(2).apply {
                    putParcelable(FEATURE, feature)
                    putParcelableArrayList(CONTENTS, ArrayList(contents))
                }
            }
    }
}
