/*
 * Robolectric tests for small static helpers: time formatting, span rewriting and trimming in
 * RichTextUtils, and parcelling SparseBooleanArrayParcelable. Each test feeds edge inputs, such as
 * hours past a day, blank or null text, negative keys, false values and an empty array, and checks
 * the exact output.
 */
package com.talvetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void formatTimeShowsHoursOnlyOnceReached() {
        // Milliseconds become H:MM:SS once an hour is reached, otherwise a space-padded M:SS.
        // 3725000 ms is 1 h 2 min 5 s, 999 ms truncates to 0:00, and 30 days shows 720 hours
        // because hours never wrap into days.
        assertEquals("1:02:05", Formats.formatTime(3725000));
        assertEquals(" 1:05", Formats.formatTime(65000));
        assertEquals(" 0:00", Formats.formatTime(999));
        assertEquals("720:00:00", Formats.formatTime(30L * 24 * 3600 * 1000));
    }

    @Test
    public void replaceAllTurnsUrlSpansIntoCustomSpansThatReportTheirUrl() {
        SpannableString original = new SpannableString("see here now");
        original.setSpan(new URLSpan("http://example.org/a"), 4, 8, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        List<String> clicked = new ArrayList<>();

        // The result holds a CustomUrlSpan at the URLSpan's exact range 4..8 with the same flags,
        // while the original text keeps its URLSpan untouched.
        Spanned result = RichTextUtils.replaceAll(original, URLSpan.class,
                new RichTextUtils.CustomUrlSpanConverter((widget, url) -> clicked.add(url)));

        assertEquals(0, result.getSpans(0, result.length(), URLSpan.class).length);
        RichTextUtils.CustomUrlSpan[] spans = result.getSpans(0, result.length(), RichTextUtils.CustomUrlSpan.class);
        assertEquals(1, spans.length);
        assertEquals(4, result.getSpanStart(spans[0]));
        assertEquals(8, result.getSpanEnd(spans[0]));
        assertEquals(Spanned.SPAN_EXCLUSIVE_INCLUSIVE, result.getSpanFlags(spans[0]));
        // Clicking passes the span's URL to the listener; a null widget is enough for that.
        spans[0].onClick(null);
        assertEquals(List.of("http://example.org/a"), clicked);
        // the original keeps its span, and a span with no listener ignores a click
        assertEquals(1, original.getSpans(0, original.length(), URLSpan.class).length);
        new RichTextUtils.CustomUrlSpan("x").onClick(null);
    }

    @Test
    public void trimKeepsSpansAndHandlesBlankAndNull() {
        // The text has three leading whitespace characters, so the span at 3..7 covers exactly
        // "bold" and must land at 0..4 after trimming.
        SpannableString text = new SpannableString(" \n bold \t");
        text.setSpan(new ForegroundColorSpan(1), 3, 7, 0);
        CharSequence trimmed = RichTextUtils.trim(text);
        assertEquals("bold", trimmed.toString());
        assertEquals(1, ((Spanned) trimmed).getSpans(0, 4, ForegroundColorSpan.class).length);
        // All-blank input trims to empty text, and null passes through as null rather than
        // throwing.
        assertEquals("", RichTextUtils.trim(" \t ").toString());
        assertEquals("x", RichTextUtils.trim("x").toString());
        assertNull(RichTextUtils.trim(null));
    }

    @Test
    public void stringWithColorColoursTheWholeText() {
        // INCLUSIVE_INCLUSIVE makes the colour also cover text later inserted at either end.
        Spanned text = (Spanned) RichTextUtils.stringWithColor("red", 0xffff0000);
        ForegroundColorSpan[] spans = text.getSpans(0, 3, ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0xffff0000, spans[0].getForegroundColor());
        assertEquals(0, text.getSpanStart(spans[0]));
        assertEquals(3, text.getSpanEnd(spans[0]));
        assertEquals(Spanned.SPAN_INCLUSIVE_INCLUSIVE, text.getSpanFlags(spans[0]));
    }

    @Test
    public void sparseBooleanArrayComesBackFromAParcel() {
        SparseBooleanArrayParcelable array = new SparseBooleanArrayParcelable();
        array.put(40, true);
        array.put(-3, false);
        array.put(7, true);
        Parcel parcel = Parcel.obtain();
        // The two parcelables are written back to back, so after rewinding they must be read in
        // the same order.
        parcel.writeParcelable(array, 0);
        parcel.writeParcelable(new SparseBooleanArrayParcelable(), 0);
        parcel.setDataPosition(0);

        SparseBooleanArrayParcelable back = parcel.readParcelable(getClass().getClassLoader());
        SparseBooleanArrayParcelable empty = parcel.readParcelable(getClass().getClassLoader());
        parcel.recycle();

        assertEquals(3, back.size());
        // Keys come back sorted ascending, as SparseBooleanArray keeps them, so -3 is first even
        // though it was inserted second.
        assertEquals(-3, back.keyAt(0));
        assertTrue(back.get(40));
        assertTrue(back.get(7));
        // Asking with a default of true shows that -3 is stored with the value false rather than
        // missing.
        assertTrue(back.indexOfKey(-3) >= 0 && !back.get(-3, true));
        assertEquals(0, empty.size());
    }
}
