/*
 * Helpers for styled text: swapping one span type for another across a Spanned, a clickable span
 * that hands its URL to a listener, whitespace trimming for any CharSequence, and single-color
 * text. Used together, replaceAll and CustomUrlSpanConverter turn every URLSpan in a text into a
 * CustomUrlSpan whose clicks all go to one shared listener.
 */
package com.talvetix.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;

public class RichTextUtils {
    public static <A extends CharacterStyle, B extends CharacterStyle> Spannable replaceAll(Spanned original,
                                                                                            Class<A> sourceType,
                                                                                            SpanConverter<A, B> converter) {
        // Works on a copy, so the caller's Spanned keeps its spans. Each matched span is removed
        // and its replacement is set at the same start, end and flags, so ranges and edge behavior
        // carry over.
        SpannableString result = new SpannableString(original);
        A[] spans = result.getSpans(0, result.length(), sourceType);

        for (A span : spans) {
            int start = result.getSpanStart(span);
            int end = result.getSpanEnd(span);
            int flags = result.getSpanFlags(span);

            result.removeSpan(span);
            result.setSpan(converter.convert(span), start, end, flags);
        }

        return result;
    }

    public static class CustomUrlSpan extends ClickableSpan {
        public interface OnCustomUrlSpanClickListener {
            void onClick(View widget, String url);
        }

        private final String _url;
        private OnCustomUrlSpanClickListener _listener;

        public CustomUrlSpan(String url) {
            _url = url;
        }

        public CustomUrlSpan(String url, OnCustomUrlSpanClickListener listener) {
            _url = url;
            _listener = listener;
        }

        public CustomUrlSpan setOnClickListener(OnCustomUrlSpanClickListener listener) {
            _listener = listener;
            return this;
        }

        @Override
        public void onClick(View widget) {
            // With no listener set, a click does nothing.
            if (_listener != null) {
                _listener.onClick(widget, _url);
            }
        }
    }

    /**
     * Gives every converted span the same listener. That listener may be null, in which case the
     * resulting spans ignore clicks.
     */
    public static class CustomUrlSpanConverter implements SpanConverter<URLSpan, CustomUrlSpan> {
        private final CustomUrlSpan.OnCustomUrlSpanClickListener _listener;

        public CustomUrlSpanConverter(CustomUrlSpan.OnCustomUrlSpanClickListener listener) {
            _listener = listener;
        }

        @Override
        public CustomUrlSpan convert(URLSpan span) {
            return new CustomUrlSpan(span.getURL())
                    .setOnClickListener(_listener);
        }
    }

    public interface SpanConverter<A extends CharacterStyle, B extends CharacterStyle> {
        B convert(A source);
    }

    /**
     * Returns null for null input, and an empty subsequence when the text is all whitespace. For "
     * ab " the end scan stops at index 3 ('b') and the start scan at index 2 ('a'), giving
     * subSequence(2, 4) = "ab".
     */
    public static CharSequence trim(CharSequence input) {
        if (input == null)
            return null;

        int start = -1;
        int end = input.length();

        while (--end >= 0 && Character.isWhitespace(input.charAt(end))) {
        }

        if (end < 0) return input.subSequence(0, 0);

        while (++start < end && Character.isWhitespace(input.charAt(start))) {
        }

        // end is the index of the last non-whitespace character
        return input.subSequence(start, end + 1);
    }

    public static CharSequence stringWithColor(String text, int color) {
        Spannable spannable = new SpannableString(text);
        // SPAN_INCLUSIVE_INCLUSIVE makes text inserted at either edge take the color too.
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return spannable;
    }
}
