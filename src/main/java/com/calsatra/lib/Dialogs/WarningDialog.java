/*
 * Shows a titleless warning: the message has a warning icon at its start, and one button dismisses
 * the dialog and then calls extraAction. The four constructors take text or a resource id, with or
 * without a theme, and all end in setView.
 */
package com.calsatra.lib.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calsatra.lib.R;

public class WarningDialog extends Dialog {
	
	public WarningDialog(Context context, final int detailsId) {
		// The resource id is resolved to text before delegating.
		this(context, context.getString(detailsId));
	}
	
	public WarningDialog(Context context, final String details) {
		super(context);
		
		setView(context, details);
	}
	
	public WarningDialog(Context context, int theme, final int detailsId) {
		this(context, theme, context.getString(detailsId));
	}
	
	public WarningDialog(Context context, int theme, final String details) {
		super(context, theme);
		
		setView(context, details);
	}
	
	private void setView(Context context, String details) {
		// Android requires this before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dialog_common);
		// A transparent window background leaves only what the layout itself draws.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		TextView dialog_message = (TextView) findViewById(R.id.dialog_message);
		dialog_message.setText(details);
		
		dialog_message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.m_warning, 0, 0, 0);
		
		findViewById(R.id.dialog_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				// Runs after dismiss, so subclasses act once the dialog is closing.
				extraAction();
			}
		});
	}
	
	/**
	 * Hook for subclasses, called on every button press. It does nothing here.
	 */
	protected void extraAction() {
		//Empty implementation. Open for extending.
	}
}
