/*
 * Applies a fixed Typeface to the TextPaint both when measuring and when drawing, so text width
 * and rendering use the same font.
 */
package com.norriria.clases;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * TypefaceSpan que dibuja y mide con la fuente que recibe.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    /**
     * The family string passed to super is not consulted by either override; only this font is
     * applied.
     */
    private final Typeface fuente;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        fuente = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTypeface(fuente);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(fuente);
    }
}
