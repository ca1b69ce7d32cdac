/*
 * Abstract dialog with no title and a transparent background that shows a number with a
 * new-contact button and an add-to-existing button. Subclasses override newContact and addContact,
 * whose base versions only dismiss the dialog, and read the number from m_sc_number.
 */
package com.calsatra.lib.Contacts;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calsatra.lib.R;

public abstract class SaveContactDialog extends Dialog {
	
	protected String m_sc_number;

	public SaveContactDialog(Context context, String number) {
		super(context);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_save_contact);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		m_sc_number = number;
		((TextView)findViewById(R.id.scdNumber)).setText(number);
		findViewById(R.id.scdNewBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newContact();
			}
		});
		findViewById(R.id.scdAddBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addContact();
			}
		});
	}
	
	/**
	 * An override that does not call this leaves the dialog open.
	 */
	protected void newContact(){
		dismiss();
	}
	
	protected void addContact() {
		dismiss();
	}
}
