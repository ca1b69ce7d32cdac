/*
 * A phone-keyboard contact picker: the pattern box starts with the passed "m_pattern" extra, or
 * "+" when none is given. Each edit reruns a background query that matches the pattern anywhere in
 * the phone number among contacts in visible groups. The go button returns the typed text as
 * "phone". Tapping a row returns its position as "id" and its phone as "phone". MessageHandler
 * closes the cursor of each replaced list, and onDestroy closes the last one.
 */
package com.calsatra.lib.Contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.calsatra.lib.R;

import java.lang.ref.WeakReference;

@SuppressLint("Registered")
public class ContactPickerExt extends Activity {

	private ListView m_ContactList;
	private EditText m_pattern_edit;
	private String m_pattern;
	private Cursor m_cursor;
	private MessageHandler messageHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (java.lang.Integer.parseInt(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.HONEYCOMB)
			setTheme(android.R.style.Theme_Holo_Light);
		setContentView(R.layout.contact_picker_ext);

		m_pattern = this.getIntent().getStringExtra("m_pattern");
		m_pattern_edit = (EditText)findViewById(R.id.patternET);
	    // A null or empty extra falls to the "+" branch.
	    if(m_pattern != null && m_pattern.length() > 0) {
	    	m_pattern_edit.setText(m_pattern);
		} else {
			m_pattern_edit.setText("+");
		}
	    // Brings up the phone keypad for the pattern.
	    m_pattern_edit.setInputType(InputType.TYPE_CLASS_PHONE);
		
	    m_pattern_edit.setSelection(m_pattern_edit.getText().length());
	    m_pattern_edit.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void afterTextChanged(Editable s) {
		    	m_pattern = m_pattern_edit.getText().toString();
		    	getContactList();
		    }
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    }); 	 
	    
	    Button m_button = (Button)findViewById(R.id.goBtn);
	    // Places the go icon at the button's left.
	    m_button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_go), null, null, null);
	    m_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				// Returns the raw typed text, which may be just "+".
				resultIntent.putExtra("phone", m_pattern);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
	    });
	    
		m_ContactList = (ListView) this.findViewById(R.id.contactsListView);
		m_ContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onContactSelected(position);
			}
		});
		
		messageHandler = new MessageHandler(this);
		getContactList();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the latest cursor remains open here; earlier ones were closed as their lists were
		// replaced.
		if (m_cursor != null) m_cursor.close();
	}
	

	private static class MessageHandler extends Handler {
		private WeakReference<ContactPickerExt> mEnclosingWeakRef;

		public MessageHandler(ContactPickerExt enclosingActivity) {
			mEnclosingWeakRef = new WeakReference<ContactPickerExt>(enclosingActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				ContactsAdapter adapter = new ContactsAdapter(mEnclosingWeakRef.get().getApplicationContext(), mEnclosingWeakRef.get().m_cursor, false);
				// Captured before setAdapter so its cursor can be closed afterwards.
				CursorAdapter old = (CursorAdapter) mEnclosingWeakRef.get().m_ContactList.getAdapter();
				mEnclosingWeakRef.get().m_ContactList.setAdapter(adapter);
				// The replaced list's cursor is closed, unless a later message already showed it.
				if (old != null && old.getCursor() != adapter.getCursor()) old.changeCursor(null);
			} catch (Exception e) {
				return;
			}
		}
	}
	
	
	private void onContactSelected(int i) {
		Intent resultIntent = new Intent();
		// List position, not a contact id.
		resultIntent.putExtra("id",i);
		// getPhone adds "+" to all-digit numbers of seven or more digits.
		resultIntent.putExtra("phone", ((ContactDetails)m_ContactList.getAdapter().getItem(i)).getPhone());
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	private void getContactList() {
		final ContentResolver cr = this.getContentResolver();
		final String[] projection = new String[] { Phone._ID, Phone.CONTACT_ID,
				Phone.NUMBER, Phone.TYPE, Phone.IN_VISIBLE_GROUP, Phone.DISPLAY_NAME };		
		
		Thread t = new Thread() {
			public void run() {
				String selection; 
				String[] selectionArgs;
				// A pattern counts only if it has a non-space character; otherwise every visible
				// number is listed.
				if ((m_pattern != null) && (m_pattern.replaceAll(" ","").length() >= 1)) {
					// data1 holds the number in phone rows; e.g. pattern "+44" becomes "%+44%",
					// matching it anywhere in the number.
					selection = "in_visible_group= ? AND data1 LIKE ? ";
					selectionArgs = new String[] { "1", "%" + m_pattern + "%" };
				} else {
					selection = "in_visible_group= ?";
					selectionArgs = new String[] { "1" };
				}
				m_cursor = cr.query( Phone.CONTENT_URI,	projection,	selection,
						selectionArgs, Phone.DISPLAY_NAME + " ASC");
				// Posted so the adapter swap runs on the main thread.
				messageHandler.sendMessage(Message.obtain(messageHandler, 0));
			}
		};
		t.start();
	}
}
