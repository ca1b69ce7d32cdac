package com.calsatra.lib.Contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calsatra.lib.R;

/*
	ContactCheckableLayout is a RelativeLayout which can have its checked state changed.
	When checked, its ImageView child indicates its checked state by showing a tick or an empty box image
*/

public class ContactCheckableLayout extends RelativeLayout implements Checkable {
	
	private ImageView m_imageView = null;
	private boolean m_isChecked = false;
	
	public ContactCheckableLayout(Context context) {
		super(context);
	}

	public ContactCheckableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return m_isChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		if (checked)
			getImageView().setImageResource(R.drawable.icon_cbs_tick);
		else
			getImageView().setImageResource(R.drawable.icon_cbs_empty);
		
		m_isChecked = checked;
		// Lets drawables that depend on the checked state redraw.
		refreshDrawableState();
	}

	@Override
	public void toggle() {
		setChecked(!m_isChecked);
	}
	
	/**
	 * The check mark view is looked up once, on first use, and cached.
	 */
	private ImageView getImageView() {
		if (m_imageView == null) {
			m_imageView = (ImageView) findViewById(R.id.contact_check_mark);
		}
			
		return m_imageView;
	}
}
