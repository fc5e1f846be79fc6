/*
 * Stand-in for the maker's lorrevel.core library (not served by any registry): only the members this
 * project calls, written from its callers.
 */
package lorrevel.core;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Sets a font family, by name, on text views.
 */
public class AndroidFonts {

    public static void setViewFont(View view, String font) {
        if (view instanceof TextView)
            ((TextView) view).setTypeface(Typeface.create(font, Typeface.NORMAL));
    }

    public static void setViewFontRecursive(View view, String font) {
        setViewFont(view, font);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                setViewFontRecursive(group.getChildAt(i), font);
        }
    }
}
