package com.norriria.clases;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norriria.R;

/**
 * Pone la fuente de la aplicación (el asset que nombra el string fuente) en cada TextView de una
 * vista, botones y campos incluidos.
 */
public class TypefaceHelper {

    public static void typeface(Activity activity) {
        typeface(activity.findViewById(android.R.id.content));
    }

    public static void typeface(View vista) {
        Typeface fuente = Typeface.createFromAsset(vista.getContext().getAssets(),
                vista.getContext().getString(R.string.fuente));
        aplica(vista, fuente);
    }

    private static void aplica(View vista, Typeface fuente) {
        if (vista instanceof TextView) {
            ((TextView) vista).setTypeface(fuente);
        } else if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            for (int i = 0; i < grupo.getChildCount(); i++)
                aplica(grupo.getChildAt(i), fuente);
        }
    }
}
