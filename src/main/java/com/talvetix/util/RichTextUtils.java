package com.talvetix.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;

public class RichTextUtils {

    /**
     * Replaces every span of one type in a text with the span that a converter makes of it.
     *
     * @param original   the text
     * @param sourceType the type of the spans to replace
     * @param converter  makes the new span for each old one
     * @return a copy of the text with the spans replaced
     */
    public static <A extends CharacterStyle, B extends CharacterStyle> CharSequence replaceAll(
            Spanned original, Class<A> sourceType, SpanConverter<A, B> converter) {
        SpannableString result = new SpannableString(original);
        for (A span : result.getSpans(0, result.length(), sourceType)) {
            int start = result.getSpanStart(span);
            int end = result.getSpanEnd(span);
            int flags = result.getSpanFlags(span);
            result.removeSpan(span);
            result.setSpan(converter.convert(span), start, end, flags);
        }
        return result;
    }

    public static CharSequence stringWithColor(String text, int color) {
        SpannableString result = new SpannableString(text);
        result.setSpan(new ForegroundColorSpan(color), 0, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * Removes the white space (such as the trailing new lines of Html.fromHtml) from both ends of a text.
     *
     * @param text the text
     * @return the text without leading and trailing white space, with its spans
     */
    public static CharSequence trim(Spanned text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    public interface SpanConverter<A extends CharacterStyle, B extends CharacterStyle> {
        B convert(A span);
    }

    /** A link whose clicks go to a listener instead of starting an activity. */
    public static class CustomUrlSpan extends URLSpan {
        private final OnCustomUrlSpanClickListener _listener;

        public CustomUrlSpan(String url, OnCustomUrlSpanClickListener listener) {
            super(url);
            _listener = listener;
        }

        @Override
        public void onClick(@NonNull View widget) {
            _listener.onClick(widget, getURL());
        }

        public interface OnCustomUrlSpanClickListener {
            void onClick(View v, String url);
        }
    }

    /** Converts URLSpans into CustomUrlSpans that report to the listener. */
    public static class CustomUrlSpanConverter implements SpanConverter<URLSpan, CustomUrlSpan> {
        private final CustomUrlSpan.OnCustomUrlSpanClickListener _listener;

        public CustomUrlSpanConverter(CustomUrlSpan.OnCustomUrlSpanClickListener listener) {
            _listener = listener;
        }

        @Override
        public CustomUrlSpan convert(URLSpan span) {
            return new CustomUrlSpan(span.getURL(), _listener);
        }
    }
}
