/*
 * Applies a typeface to the TextView with the given id inside a view; the id must name a TextView.
 */
package com.calsatra.lib.fragments;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

public class Helper
{

	public static void applyTypefaceToTextView(View rootView, int textViewId,
            Typeface typeface)
    {
        TextView tv = (TextView) rootView.findViewById(textViewId);
        tv.setTypeface(typeface);
    }
	
}
