package com.calsatra.lib.User;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * A clickable part of a TextView's text that calls a listener. clickify marks the first occurrence
 * of a text; running it again on the same view replaces the earlier span.
 */
public class ClickSpan extends ClickableSpan {

	private OnClickListener mListener;

	public ClickSpan(OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View widget) {
		if (mListener != null) mListener.onClick();
	}

	public interface OnClickListener {
		void onClick();
	}

	public static void clickify(TextView view, String clickableText, ClickSpan.OnClickListener listener) {
		CharSequence text = view.getText();
		// Only the first occurrence is marked. If the text is absent, the view is left as it is.
		int start = text.toString().indexOf(clickableText);
		if (start < 0) return;
		int end = start + clickableText.length();

		// Spannable text is changed in place. Other text is copied and set back.
		Spannable s = (text instanceof Spannable) ? (Spannable) text : SpannableString.valueOf(text);
		// getSpans returns spans that overlap the range, so any overlapping earlier ClickSpan goes
		// too.
		for (ClickSpan old : s.getSpans(start, end, ClickSpan.class)) {
			s.removeSpan(old);
		}
		s.setSpan(new ClickSpan(listener), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (s != text) view.setText(s);

		// Clicks reach a ClickableSpan only through LinkMovementMethod.
		if (!(view.getMovementMethod() instanceof LinkMovementMethod)) {
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
}
