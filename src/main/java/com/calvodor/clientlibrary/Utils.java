package com.calvodor.clientlibrary;

import android.content.Context;
import android.util.TypedValue;

import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
    /**
     * This is the circumference at the equator, in metres.
     */
    private static final double EQUATOR_LENGTH_METERS = 40075016.686;

    /**
     * Returns the date pattern without any of the given pattern letters.
     */
    public static String stripCharactersFromPattern(String pattern, char[] characters) {
        // Every occurrence of a listed letter is removed, but separators stay: "M/d/yy" without
        // 'y' gives "M/d/".
        StringBuilder sb = new StringBuilder(pattern.length());
        for (char c : pattern.toCharArray()) {
            boolean strip = false;
            for (char s : characters) {
                strip |= c == s;
            }
            if (!strip) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Formats the date and leaves out the given field together with the separator that joins it
     * to the field before it, or to the field after it when it comes first: "12/5/26, 3:04 PM"
     * without the year is "12/5, 3:04 PM".
     */
    public static String stripFieldFromPattern(SimpleDateFormat format, Date date, DateFormat.Field field) {
        AttributedCharacterIterator it = format.formatToCharacterIterator(date);
        StringBuilder text = new StringBuilder();
        int start = -1;
        int end = -1;
        for (char c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
            // Only the first run of the field is removed.
            if (start < 0 && it.getAttributes().containsKey(field)) {
                start = it.getRunStart(field);
                end = it.getRunLimit(field);
            }
            text.append(c);
        }
        if (start < 0) {
            return text.toString();
        }
        int before = start;
        while (before > 0 && !Character.isLetterOrDigit(text.charAt(before - 1))) {
            before--;
        }
        int after = end;
        while (after < text.length() && !Character.isLetterOrDigit(text.charAt(after))) {
            after++;
        }
        // When the field is not first, the separator before it goes through the field's end. When
        // it is first, the field and the separator after it go, so "2026-05-12" without the year
        // gives "05-12".
        if (before > 0) {
            text.delete(before, end);
        } else {
            text.delete(start, after);
        }
        return text.toString();
    }

    public static float dipToPixels(Context context, float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    /**
     * The map zoom level at which a circle of radiusMeters just fits in sizeDp (the whole world
     * is 256 dp wide at zoom 0 and doubles with each level).
     */
    public static double calculateZoomLevel(double sizeDp, double radiusMeters) {
        // This is about 156543 metres per dp at zoom 0. For 256 dp and a 1000 m radius: log2(256 ×
        // 156543 / 2000) is about 14.29. The result may be fractional, and a radius of 0 gives
        // infinity.
        double metersPerDpAtZoom0 = EQUATOR_LENGTH_METERS / 256;
        return Math.log(sizeDp * metersPerDpAtZoom0 / (2 * radiusMeters)) / Math.log(2);
    }
}
