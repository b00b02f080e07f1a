/*
 * Loads the edit field's fonts from app assets according to the style currently in effect, with
 * paths provided by a subclass. Whenever the two-argument setTypeface runs, the parent applies the
 * request, the resulting style is read back, and a cached asset font for that style is set in its
 * place. The cache is a static four-slot array per concrete subclass; a null bold, italic or
 * bold-italic path makes that slot reuse the normal font.
 */
package com.quavaren.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

import androidx.appcompat.widget.AppCompatEditText;

public abstract class CustomFontEditText extends AppCompatEditText {

    /**
     * Reassigned on each initialization to the array of the subclass being initialized; indices
     * follow Typeface.NORMAL 0, BOLD 1, ITALIC 2, BOLD_ITALIC 3.
     */
    private static Typeface[] _typefaces = new Typeface[]{null, null, null, null};

    /**
     * Concrete subclass to its four fonts; lets every instance of a subclass share one load of
     * each asset.
     */
    private static final Map<Class<?>, Typeface[]> _typefacesByClass = new HashMap<>();

    @SuppressWarnings("unused")
    protected CustomFontEditText() {
        super(null, null);
    }

    protected CustomFontEditText(Context context) {
        super(context);
    }

    protected CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected CustomFontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * For example,
     * <br>
     * For normal text: return "fonts/OpenSans-Regular.ttf";
     * <br>
     * For bold text: return "fonts/OpenSans-Bold.ttf";
     *
     * @return normal {@link Typeface} path
     */
    protected abstract String getFontPathName();

    /**
     * @return bold {@link Typeface} path
     */
    @SuppressWarnings("EmptyMethod")
    protected String getBoldFontPathName() {
        return null;
    }

    /**
     * @return italic {@link Typeface} path
     */
    @SuppressWarnings("EmptyMethod")
    protected String getItalicFontPathName() {
        return null;
    }

    /**
     * @return bold italic {@link Typeface} path
     */
    @SuppressWarnings("EmptyMethod")
    protected String getBoldItalicFontPathName() {
        return null;
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Applied first because the style chosen below comes from getTypeface() after this call.
        super.setTypeface(tf, style);
        initializeCustomFontEditText();
    }

    private void initializeCustomFontEditText() {
        //Ignore calls when showing the control in the UI Designer
        if (isInEditMode()) {
            // Keeps the parent's typeface in the layout editor instead of opening assets.
            return;
        }

        // The shared field is pointed at this subclass's array here, before getNormalTypeface or
        // any slot access uses it.
        Typeface[] cached = _typefacesByClass.get(getClass());
        if (cached == null) {
            cached = new Typeface[]{null, null, null, null};
            _typefacesByClass.put(getClass(), cached);
        }
        _typefaces = cached;

        Typeface typeface;
        Typeface contextTypeface = getTypeface();
        // Style NORMAL when there is no current typeface.
        int style = contextTypeface == null ? Typeface.NORMAL : contextTypeface.getStyle();

        switch (style) {
            case Typeface.NORMAL:
            // Also taken for styles outside the four constants.
            default:
                if (_typefaces[Typeface.NORMAL] == null) {
                    _typefaces[Typeface.NORMAL] = getNormalTypeface();
                }
                typeface = _typefaces[Typeface.NORMAL];
                break;
            case Typeface.BOLD:
                if (_typefaces[Typeface.BOLD] == null) {
                    String boldFontPathName = getBoldFontPathName();
                    Typeface boldTypetype = boldFontPathName != null ? Typeface.createFromAsset(getContext().getAssets(), boldFontPathName) : getNormalTypeface();
                    _typefaces[Typeface.BOLD] = boldTypetype;
                }
                typeface = _typefaces[Typeface.BOLD];
                break;
            case Typeface.ITALIC:
                if (_typefaces[Typeface.ITALIC] == null) {
                    String italicFontPathName = getItalicFontPathName();
                    // Example: style ITALIC (2) with getItalicFontPathName left at null stores the
                    // normal font in slot 2, and every later italic request returns it directly.
                    Typeface italicTypetype = italicFontPathName != null ? Typeface.createFromAsset(getContext().getAssets(), italicFontPathName) : getNormalTypeface();
                    _typefaces[Typeface.ITALIC] = italicTypetype;
                }
                typeface = _typefaces[Typeface.ITALIC];
                break;
            case Typeface.BOLD_ITALIC:
                if (_typefaces[Typeface.BOLD_ITALIC] == null) {
                    String boldItalicFontPathName = getBoldItalicFontPathName();
                    Typeface boldItalicTypetype = boldItalicFontPathName != null ? Typeface.createFromAsset(getContext().getAssets(), boldItalicFontPathName) : getNormalTypeface();
                    _typefaces[Typeface.BOLD_ITALIC] = boldItalicTypetype;
                }
                typeface = _typefaces[Typeface.BOLD_ITALIC];
                break;

        }
        // Uses the parent method so this override is not re-entered; passing style lets TextView
        // fake bold or italic when the chosen font lacks it.
        super.setTypeface(typeface, style);
    }

    private Typeface getNormalTypeface() {
        if (_typefaces[Typeface.NORMAL] == null) {
            // Loaded at most once per subclass; getFontPathName must point to a real asset because
            // this slot has nothing to fall back on.
            _typefaces[Typeface.NORMAL] = Typeface.createFromAsset(getContext().getAssets(), getFontPathName());
        }
        return _typefaces[Typeface.NORMAL];
    }
}
