/*
 * Shows a configurable form as a scrolling list and sends the filled-in answers by email.
 * `newInstance` stores the `FormToEmail` in the arguments, and `onAttach` reads it back, so
 * `onAttach` must run before `onCreateView` uses it. `FormAdapter` wraps each `FormItem` in a
 * `FormItemAndValue` whose value is first loaded from private preferences. View holders attach
 * text watchers and radio listeners that write each edit straight back into that shared object.
 * `onSubmitClicked` later reads the same objects to check minimum lengths, save the values and
 * build the email body.
 */
package com.quavaren.wallaby

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.quavaren.wallaby.databinding.FragmentFormToEmailBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailHeadingBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailInputLongBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailInputShortBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailInputYesNoBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailSpaceBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailSubmitClassicBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailSubmitModernBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailTextBinding
import com.quavaren.wallaby.ext.getParcelableCompat
import com.quavaren.wallaby.feature.FormToEmail
import com.talvetix.view.AlertDialogFragment

/**
 * Screen for [FormToEmail] feature
 */
class FormToEmailFragment : Fragment() {

    /**
     * Backed by the "saved_forms" preferences file, keyed by each input item's key. The adapter
     * reads it when it is built, and `onSubmitClicked` writes it.
     */
    private lateinit var sharedPreferences: SharedPreferences
    private var eventTracker: EventTrackerInterface? = null

    /**
     * Set in `onAttach` and never replaced. Every view holder reads its colors and `isModernStyle`
     * when it is created or bound.
     */
    private lateinit var feature: FormToEmail
    /**
     * Created in `onCreateView`. The submit button that calls `onSubmitClicked` lives inside this
     * adapter's list, so the property is always set before it is read.
     */
    private lateinit var formAdapter: FormAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        sharedPreferences = context.getSharedPreferences("saved_forms", Context.MODE_PRIVATE)
        // The host context must implement `EventTrackerInterface`, or this cast throws
        // `ClassCastException` during attach.
        eventTracker = (context as EventTrackerInterface)

        // The key must match the one `newInstance` uses. Without a parcelable under it, attaching
        // fails with `IllegalArgumentException`.
        feature = arguments?.getParcelableCompat("com.quavaren.wallaby.FEATURE", FormToEmail::class.java)
            ?: throw IllegalArgumentException("missing args")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentFormToEmailBinding.inflate(inflater, container, false)
        binding.root.setBackgroundColor(feature.colors.background)

        if (feature.showTitle()) {
            binding.textFormToEmailTitle.let { title ->
                title.setBackgroundColor(feature.colors.titleBackground)
                title.setTextColor(feature.colors.titleText)
                title.text = feature.name

                // Bottom gravity is always kept. Only the horizontal part changes: start-aligned
                // when `titleAlignStart()` is true, otherwise centered.
                var gravity = Gravity.BOTTOM
                gravity = if (feature.titleAlignStart()) {
                    gravity or Gravity.START
                } else {
                    gravity or Gravity.CENTER_HORIZONTAL
                }
                title.gravity = gravity
            }
        } else {
            // `GONE` rather than `INVISIBLE`, so a hidden title takes up no layout space.
            binding.textFormToEmailTitle.visibility = View.GONE
        }

        // A new adapter is built each time the view is created. Its values come from preferences
        // again, so text typed since the last submit is not carried into a recreated view.
        formAdapter = FormAdapter(feature.items)
        binding.listFormToEmail.apply {
            // The row count is `items.size + 1` and never changes while the adapter lives.
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
            adapter = formAdapter
        }

        return binding.root
    }

    /**
     * Runs when the submit row is clicked. It validates, then persists, then composes and launches
     * the email, stopping early if validation fails.
     */
    private fun onSubmitClicked() {
        // Only long and short text inputs with a positive `minLength` are checked, so yes/no
        // inputs never block submit. A null value counts as length 0. For example, with
        // `minLength` 3, "ab" gives 2 < 3 and blocks the submit, while "abc" passes.
        val minLengthMissing = formAdapter.items.any { item ->
            val itemValue = item.value
            item.item.isInput &&
                (item.item.isLongInput || item.item.isShortInput) &&
                item.item.minLength > 0 &&
                (itemValue?.length ?: 0) < item.item.minLength
        }

        // The alert is shown and the method returns before anything is saved or sent.
        if (minLengthMissing) {
            AlertDialogFragment.newInstance(
                R.string.feature_form_to_email_missing_title,
                R.string.feature_form_to_email_missing_message,
                false
            ).show(childFragmentManager, "ALERT")
            return
        }

        // The body is built in list order. Each input adds "key: value" and a newline. Non-input
        // items add a line only when `isIncludedInMessage` is true.
        val message = StringBuilder()
        val editor = sharedPreferences.edit()
        formAdapter.items.forEach { item ->
            if (item.item.isInput) {
                message.append(item.item.key).append(": ").append(item.value).append('\n')

                val itemValue = item.value
                // Non-empty values are saved, and empty or null ones are removed. Either way, the
                // next adapter load sees exactly what was submitted, with null for cleared fields.
                if (itemValue != null && itemValue.isNotEmpty()) {
                    editor.putString(item.item.key, itemValue)
                } else {
                    editor.remove(item.item.key)
                }
            } else {
                if (item.item.isIncludedInMessage) {
                    // A spacer adds only the newline, giving a blank line in the body. A heading
                    // or text item with `displayText` "Contact" adds "Contact" and a newline.
                    if (!item.item.isSpacer) {
                        message.append(item.item.displayText)
                    }
                    message.append('\n')
                }
            }
        }
        // Values are committed before the chooser opens, so they persist even if the user cancels
        // the email.
        editor.apply()

        // The body is empty only when there are no input items and no included non-input items. In
        // that case no email is started.
        if (message.isNotEmpty()) {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                // `ACTION_SENDTO` with a bare "mailto:" URI limits the chooser to apps that handle
                // mailto links.
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, feature.emailAddresses.split(",").toTypedArray())
                putExtra(Intent.EXTRA_SUBJECT, feature.emailSubject)
                putExtra(Intent.EXTRA_TEXT, message.toString())
            }
            startActivity(Intent.createChooser(intent, getString(R.string.feature_send_email_choose)))
        }
    }

    /**
     * Positions 0 to `items.size` - 1 show form items, and the single extra last position shows
     * the submit button.
     */
    inner class FormAdapter(items: List<FormToEmail.FormItem>) : RecyclerView.Adapter<FormItemViewHolder>() {

        /**
         * List of zero or more [FormToEmail.FormItem] fields, and optionally a user submitted [String] value.
         */
        val items = items.map { item ->
            FormItemAndValue(
                item = item,
                // load existing value only for input field keys
                value = if (item.isInput) {
                    sharedPreferences.getString(item.key, null)
                } else {
                    null
                }
            )
        }

        /**
         * `viewType` is the layout resource id returned by `getItemViewType`. Any id not listed
         * here falls back to a spacer row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormItemViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                R.layout.item_form_to_email_heading -> {
                    HeadingViewHolder(ItemFormToEmailHeadingBinding.inflate(layoutInflater, parent, false))
                }
                R.layout.item_form_to_email_input_long -> {
                    InputLongViewHolder(ItemFormToEmailInputLongBinding.inflate(layoutInflater, parent, false))
                }
                R.layout.item_form_to_email_input_short -> {
                    InputShortViewHolder(ItemFormToEmailInputShortBinding.inflate(layoutInflater, parent, false))
                }
                R.layout.item_form_to_email_input_yes_no -> {
                    InputYesNoViewHolder(ItemFormToEmailInputYesNoBinding.inflate(layoutInflater, parent, false))
                }
                R.layout.item_form_to_email_submit_classic -> {
                    SubmitClassicViewHolder(ItemFormToEmailSubmitClassicBinding.inflate(layoutInflater, parent, false))
                }
                R.layout.item_form_to_email_submit_modern -> {
                    SubmitModernViewHolder(ItemFormToEmailSubmitModernBinding.inflate(layoutInflater, parent, false))
                }
                R.layout.item_form_to_email_text -> {
                    TextViewHolder(ItemFormToEmailTextBinding.inflate(layoutInflater, parent, false))
                }
                else -> {
                    SpaceViewHolder(ItemFormToEmailSpaceBinding.inflate(layoutInflater, parent, false))
                }
            }
        }

        override fun onBindViewHolder(holder: FormItemViewHolder, position: Int) {
            // The submit position has no backing item, so it is skipped here. Submit holders also
            // ignore `bind`.
            if (position < items.size) {
                holder.bind(items[position])
            }
        }

        /**
         * For example, 4 form items give 5 rows, and position 4 is the submit button.
         */
        override fun getItemCount(): Int = items.size + 1 // +1 for submit button

        override fun getItemViewType(position: Int): Int {
            // The last row picks the modern or classic submit layout from the fragment-wide style.
            return if (position == items.size) {
                if (feature.isModernStyle) {
                    R.layout.item_form_to_email_submit_modern
                } else {
                    R.layout.item_form_to_email_submit_classic
                }
            } else {
                val item = items[position].item
                // Checks run in this order, so an item flagged as both heading and input shows as
                // a heading. An input that is neither long nor short is treated as yes/no. An item
                // matching no flag becomes a spacer.
                when {
                    item.isHeading -> R.layout.item_form_to_email_heading
                    item.isSpacer -> R.layout.item_form_to_email_space
                    item.isText -> R.layout.item_form_to_email_text
                    item.isInput -> {
                        when {
                            item.isLongInput -> R.layout.item_form_to_email_input_long
                            item.isShortInput -> R.layout.item_form_to_email_input_short
                            else -> R.layout.item_form_to_email_input_yes_no
                        }
                    }
                    else -> R.layout.item_form_to_email_space
                }
            }
        }

    }

    /**
     * The value is mutable and shared. The adapter's list, the attached watcher or listener, and
     * `onSubmitClicked` all see the same instance.
     */
    data class FormItemAndValue(val item: FormToEmail.FormItem, var value: String?)

    class FormTextWatcher(private val itemAndValue: FormItemAndValue) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        /**
         * Copies the whole current text into the shared value after every edit. Clearing the field
         * leaves an empty string, not null.
         */
        override fun afterTextChanged(s: Editable?) {
            itemAndValue.value = s?.toString()
        }
    }

    class FormYesNoListener(
        private val itemAndValue: FormItemAndValue,
        private val yesValue: String,
        private val noValue: String
    ) : RadioGroup.OnCheckedChangeListener {
        /**
         * The checked radio id maps to the label text captured at bind time. Any other id, such as
         * -1 when the group is cleared, stores null.
         */
        override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
            when (checkedId) {
                R.id.radio_form_to_email_item_yes -> itemAndValue.value = yesValue
                R.id.radio_form_to_email_item_no -> itemAndValue.value = noValue
                else -> itemAndValue.value = null
            }
        }
    }

    abstract class FormItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(itemAndValue: FormItemAndValue)
    }

    inner class InputYesNoViewHolder(private val binding: ItemFormToEmailInputYesNoBinding) : FormItemViewHolder(binding.root) {
        init {
            val colorStateList = ColorStateList.valueOf(feature.colors.foreground)
            binding.radioFormToEmailItemYes.let { radio ->
                radio.setTextColor(feature.colors.foreground)
                radio.buttonTintList = colorStateList
            }
            binding.radioFormToEmailItemNo.let { radio ->
                radio.setTextColor(feature.colors.foreground)
                radio.buttonTintList = colorStateList
            }
        }
        /**
         * The value is compared with the "No" label text. A match checks No, and anything else,
         * including null, checks Yes. The listener is removed before `check` so that re-checking a
         * recycled row does not write into the previously bound item. A null value is then set to
         * the Yes label, so an untouched question submits as Yes.
         */
        override fun bind(itemAndValue: FormItemAndValue) {
            val noText = binding.radioFormToEmailItemNo.text.toString()
            binding.radioGroupFormToEmailItem.run {
                setOnCheckedChangeListener(null)
                check(if (noText == itemAndValue.value) R.id.radio_form_to_email_item_no else R.id.radio_form_to_email_item_yes)
                if (itemAndValue.value == null) itemAndValue.value = binding.radioFormToEmailItemYes.text.toString()
                setOnCheckedChangeListener(FormYesNoListener(itemAndValue, binding.radioFormToEmailItemYes.text.toString(), noText))
            }
        }
    }

    /**
     * Registers itself as the input's focus listener in `init`, replacing any listener from an
     * earlier bind. The input view holds the only reference to it, so no field is needed.
     */
    class LengthFocusListener(
        private val input: TextView,
        private val indicator: TextView,
        private val minLength: Int,
        private val normalColor: Int,
        private val highlightColor: Int
    ) : View.OnFocusChangeListener {
        init {
            input.onFocusChangeListener = this
            // `INVISIBLE` rather than `GONE` keeps the indicator's space, so inputs with and
            // without a minimum line up.
            indicator.visibility = if (minLength > 0) View.VISIBLE else View.INVISIBLE
        }

        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            // The color is recomputed only when focus leaves the field. For example, with
            // `minLength` 5 and "abc" typed, 3 < 5 shows the highlight color, and 5 or more
            // characters restores the normal color.
            if (!hasFocus && minLength > 0) {
                indicator.setTextColor(if (input.length() < minLength) highlightColor else normalColor)
            }
        }

    }

    /**
     * The layout holds a plain input and an outlined modern input. `init` shows one of them once,
     * based on the fragment-wide style, and `bind` always works on that same one.
     */
    inner class InputShortViewHolder(private val binding: ItemFormToEmailInputShortBinding) : FormItemViewHolder(binding.root) {
        private var textWatcher: FormTextWatcher? = null
        init {
            binding.textFormToEmailRequired.setTextColor(feature.colors.foreground)
            if (feature.isModernStyle) {
                binding.inputFormToEmailShort.visibility = View.GONE
                binding.inputLayoutFormToEmailShort.visibility = View.VISIBLE
                binding.inputFormToEmailShortModern.setTextColor(feature.colors.foreground)
                binding.inputLayoutFormToEmailShort.setBoxStrokeColorStateList(
                    modernFocusColorStateList(feature.colors.foreground))
                // Alpha 0x99 is 153 of 255, so the hint uses about 60% of the foreground color's
                // opacity.
                binding.inputLayoutFormToEmailShort.defaultHintTextColor =
                    ColorStateList.valueOf(ColorUtils.setAlphaComponent(feature.colors.foreground, 0x99))
            } else {
                binding.inputFormToEmailShort.visibility = View.VISIBLE
                binding.inputLayoutFormToEmailShort.visibility = View.GONE
            }
        }
        override fun bind(itemAndValue: FormItemAndValue) {
            // The required indicator shows only for items with a positive minimum. `INVISIBLE`
            // keeps its space otherwise.
            binding.textFormToEmailRequired.visibility =
                if (itemAndValue.item.minLength > 0) View.VISIBLE else View.INVISIBLE
            if (feature.isModernStyle) {
                binding.inputLayoutFormToEmailShort.hint = itemAndValue.item.displayText
                LengthFocusListener(
                    input = binding.inputFormToEmailShortModern,
                    indicator = binding.textFormToEmailRequired,
                    minLength = itemAndValue.item.minLength,
                    normalColor = feature.colors.foreground,
                    highlightColor = feature.colors.highlight
                )
            } else {
                binding.inputFormToEmailShort.hint = itemAndValue.item.displayText
                LengthFocusListener(
                    input = binding.inputFormToEmailShort,
                    indicator = binding.textFormToEmailRequired,
                    minLength = itemAndValue.item.minLength,
                    normalColor = feature.colors.foreground,
                    highlightColor = feature.colors.highlight
                )
            }
            (if (feature.isModernStyle) {
                binding.inputFormToEmailShortModern
            } else {
                binding.inputFormToEmailShort
            }).apply {
                // The old watcher is removed before setting text, so neither the new text nor
                // later typing updates the previously bound item. A null value sets null text,
                // which clears the field. The new watcher is attached only after the text is set.
                this@InputShortViewHolder.textWatcher?.let { this.removeTextChangedListener(it) }
                this.text = itemAndValue.value?.let { SpannableStringBuilder(it) }
                this@InputShortViewHolder.textWatcher = FormTextWatcher(itemAndValue).also {
                    this.addTextChangedListener(it)
                }
            }
        }
    }

    /**
     * Mirrors `InputShortViewHolder` for multi-line input. Here the required indicator's
     * visibility is set only by `LengthFocusListener`'s `init`.
     */
    inner class InputLongViewHolder(
        private val binding: ItemFormToEmailInputLongBinding
    ) : FormItemViewHolder(binding.root) {
        private var textWatcher: FormTextWatcher? = null
        init {
            binding.textFormToEmailRequired.setTextColor(feature.colors.foreground)
            if (feature.isModernStyle) {
                binding.inputFormToEmailLong.visibility = View.GONE
                binding.inputLayoutFormToEmailLong.visibility = View.VISIBLE
                binding.inputFormToEmailLongModern.setTextColor(feature.colors.foreground)
                binding.inputLayoutFormToEmailLong.setBoxStrokeColorStateList(
                    modernFocusColorStateList(feature.colors.foreground))
                binding.inputLayoutFormToEmailLong.defaultHintTextColor =
                    ColorStateList.valueOf(ColorUtils.setAlphaComponent(feature.colors.foreground, 0x99))
            } else {
                binding.inputFormToEmailLong.visibility = View.VISIBLE
                binding.inputLayoutFormToEmailLong.visibility = View.GONE
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            if (feature.isModernStyle) {
                binding.inputLayoutFormToEmailLong.hint = itemAndValue.item.displayText
                LengthFocusListener(
                    input = binding.inputFormToEmailLongModern,
                    indicator = binding.textFormToEmailRequired,
                    minLength = itemAndValue.item.minLength,
                    normalColor = feature.colors.foreground,
                    highlightColor = feature.colors.highlight
                )
            } else {
                binding.inputFormToEmailLong.hint = itemAndValue.item.displayText
                LengthFocusListener(
                    input = binding.inputFormToEmailLong,
                    indicator = binding.textFormToEmailRequired,
                    minLength = itemAndValue.item.minLength,
                    normalColor = feature.colors.foreground,
                    highlightColor = feature.colors.highlight
                )
            }
            (if (feature.isModernStyle) {
                binding.inputFormToEmailLongModern
            } else {
                binding.inputFormToEmailLong
            }).apply {
                // Same rebinding order as the short input: detach, set text, then attach a fresh
                // watcher tied to the new item.
                this@InputLongViewHolder.textWatcher?.let { this.removeTextChangedListener(it) }
                this.text = itemAndValue.value?.let { SpannableStringBuilder(it) }
                this@InputLongViewHolder.textWatcher = FormTextWatcher(itemAndValue).also {
                    this.addTextChangedListener(it)
                }
            }
        }
    }

    /**
     * Heading styling depends only on the fragment-wide style: modern is all caps in a normal
     * weight, classic is bold in mixed case. It is therefore applied once per holder, not on every
     * bind.
     */
    inner class HeadingViewHolder(private val binding: ItemFormToEmailHeadingBinding) : FormItemViewHolder(binding.root) {
        init {
            binding.textFormToEmailHeading.let { heading ->
                if (feature.isModernStyle) {
                    heading.isAllCaps = true
                    heading.setTypeface(null, Typeface.NORMAL)
                } else {
                    heading.isAllCaps = false
                    heading.setTypeface(null, Typeface.BOLD)
                }
                heading.setTextColor(feature.colors.foreground)
            }
        }
        override fun bind(itemAndValue: FormItemAndValue) {
            binding.textFormToEmailHeading.let { heading ->
                val gravity =
                    if (itemAndValue.item.isAlignStart) Gravity.START else if (itemAndValue.item.isAlignCenter) Gravity.CENTER else if (itemAndValue.item.isAlignEnd) Gravity.END else Gravity.START
                heading.gravity = gravity
                heading.text = itemAndValue.item.displayText
            }
        }
    }

    inner class TextViewHolder(private val binding: ItemFormToEmailTextBinding) : FormItemViewHolder(binding.root) {
        init {
            binding.textFormToEmailItem.setTextColor(feature.colors.foreground)
        }
        override fun bind(itemAndValue: FormItemAndValue) {
            binding.textFormToEmailItem.let { itemText ->
                val gravity =
                    if (itemAndValue.item.isAlignStart) Gravity.START else if (itemAndValue.item.isAlignCenter) Gravity.CENTER else if (itemAndValue.item.isAlignEnd) Gravity.END else Gravity.START
                itemText.gravity = gravity
                itemText.text = itemAndValue.item.displayText
            }
        }
    }

    /**
     * Holds no per-item state, so all spacer rows look the same. The modern style shows a divider
     * filled with the foreground color.
     */
    inner class SpaceViewHolder(binding: ItemFormToEmailSpaceBinding) : FormItemViewHolder(binding.root) {
        init {
            if (feature.isModernStyle) {
                binding.spaceFormToEmailClassic.visibility = View.GONE
                binding.spaceFormToEmailModern.visibility = View.VISIBLE
                binding.spaceFormToEmailModern.setBackgroundColor(feature.colors.foreground)
            } else {
                binding.spaceFormToEmailClassic.visibility = View.VISIBLE
                binding.spaceFormToEmailModern.visibility = View.GONE
            }
        }
        override fun bind(itemAndValue: FormItemAndValue) {
            /* no-op */
        }
    }

    /**
     * The holder is created once for the last row. Its click listener is set in `init` and calls
     * the fragment's `onSubmitClicked`.
     */
    inner class SubmitClassicViewHolder(binding: ItemFormToEmailSubmitClassicBinding) : FormItemViewHolder(binding.root) {
        init {
            binding.buttonFormToEmailItemClassic.setTextColor(feature.colors.buttonText)
            binding.buttonFormToEmailItemClassic.backgroundTintList = feature.colors.buttonBackground
            binding.buttonFormToEmailItemClassic.text = feature.submitTitle
            binding.buttonFormToEmailItemClassic.setOnClickListener {
                onSubmitClicked()
            }
        }
        override fun bind(itemAndValue: FormItemAndValue) {
            /* no-op */
        }
    }

    /**
     * The root view of this layout is itself the button, so its text, background and click
     * handling are set directly on `binding.root`.
     */
    inner class SubmitModernViewHolder(binding: ItemFormToEmailSubmitModernBinding) : FormItemViewHolder(binding.root) {
        init {
            binding.root.apply {
                setTextColor(feature.colors.buttonText)
                background = feature.colors.buttonBackgroundDrawable
                text = feature.submitTitle
                setOnClickListener {
                    onSubmitClicked()
                }
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            /* no-op */
        }
    }

    companion object {
        /**
         * The focused state gets the full color, and every other state gets 80% alpha, which is
         * (255 * 0.8).toInt() = 204. The empty state array matches any state, so it must stay
         * last, or the focused entry would never be reached.
         */
        private fun modernFocusColorStateList(@ColorInt color: Int): ColorStateList {
            return ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf()
                ),
                intArrayOf(
                    color,
                    ColorUtils.setAlphaComponent(color, (255 * 0.8).toInt())
                )
            )
        }

        @JvmStatic
        fun newInstance(feature: FormToEmail): FormToEmailFragment {
            return FormToEmailFragment().apply {
                arguments = bundleOf("com.quavaren.wallaby.FEATURE" to feature)
            }
        }
    }
}
