/*
 * Checks two RichTextUtils helpers on spanned HTML. replaceAll swaps each URLSpan for a
 * CustomUrlSpan over the same text, and that span reports its URL to a listener when clicked. trim
 * strips surrounding whitespace while keeping spans aligned with the shortened text, and returns
 * an empty result for blank input.
 */
package com.talvetix.util;

import static org.junit.Assert.assertEquals;

import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RichTextUtilsTest {

    @Test
    public void linksBecomeListenerSpansOnTheSameTextAndTrimmingKeepsThem() {
        List<String> clicked = new ArrayList<>();
        Spanned html = (Spanned) Html.fromHtml("See <a href=\"https://example.fm/a\">this</a> and <a href=\"https://example.fm/b\">that</a>");
        // Each new span gets the converter's listener and calls it with its own URL; here the
        // listener appends to clicked.
        Spanned text = (Spanned) RichTextUtils.replaceAll(html, URLSpan.class,
                new RichTextUtils.CustomUrlSpanConverter((v, url) -> clicked.add(url)));
        RichTextUtils.CustomUrlSpan[] spans = text.getSpans(0, text.length(), RichTextUtils.CustomUrlSpan.class);
        assertEquals(2, spans.length);
        // Two URLSpans are still found, so the custom spans are themselves URLSpans.
        assertEquals(2, text.getSpans(0, text.length(), URLSpan.class).length); // the old spans are gone
        for (RichTextUtils.CustomUrlSpan span : spans) {
            // onClick is called with a null view; the span's covered text is recorded next, so
            // clicked alternates URL and link text in span order.
            span.onClick(null);
            clicked.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        assertEquals(List.of("https://example.fm/a", "this", "https://example.fm/b", "that"), clicked);

        Spanned trimmed = (Spanned) RichTextUtils.trim((Spanned) Html.fromHtml("<p> <b>Bold</b> news </p>"));
        assertEquals("Bold news", trimmed.toString());
        // The first span's end shifts with the removed leading whitespace and lands at 4, the end
        // of "Bold".
        assertEquals(4, trimmed.getSpanEnd(trimmed.getSpans(0, trimmed.length(), Object.class)[0]));
        assertEquals("", RichTextUtils.trim((Spanned) Html.fromHtml("  ")).toString());
    }
}
