/*
 * Lists phone contacts filtered by a pattern typed into an edit box, with the starting text taken
 * from the "m_pattern" extra. Each text change starts a new background thread. The thread stores
 * its cursor in m_cursor and posts a message, and MessageHandler on the main thread wraps m_cursor
 * in a ContactsAdapter for the list. Tapping a row returns the adapter's ContactDetails as the
 * serializable "contact0" extra with RESULT_OK.
 */
package com.calsatra.lib.Contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.calsatra.lib.R;

import java.lang.ref.WeakReference;

@SuppressLint("Registered")
public class ContactPicker extends Activity {

	private ListView m_ContactList;
	private EditText m_pattern_edit;
	private String m_pattern;
	private Cursor m_cursor;
	private MessageHandler messageHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Use the Holo theme where available
		if (java.lang.Integer.parseInt(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.HONEYCOMB)
			setTheme(android.R.style.Theme_Holo_Light);
		setContentView(R.layout.contact_picker);
		
		// The keyboard stays hidden on entry, and the window pans rather than resizes when it
		// opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		m_pattern = this.getIntent().getStringExtra("m_pattern");
		m_pattern_edit = (EditText)findViewById(R.id.patternET);
	    if(m_pattern != null) {
	    	m_pattern_edit.setText(m_pattern);
	    }
	    // Puts the cursor after any prefilled text.
	    m_pattern_edit.setSelection(m_pattern_edit.getText().length());
	    m_pattern_edit.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void afterTextChanged(Editable s) {
		    	m_pattern = m_pattern_edit.getText().toString();
		    	// Every edit starts another query thread, and each one ends by posting to the
		    	// handler.
		    	getContactList();
		    }
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    }); 
	    
		m_ContactList = (ListView) this.findViewById(R.id.contactsListView);
		m_ContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onContactSelected(position);
			}
		});
		
		// Must exist before getContactList, because the query thread posts to it.
		messageHandler = new MessageHandler(this);
		getContactList();
	}
	

	private static class MessageHandler extends Handler {
		/**
		 * Held weakly so a queued message does not keep a finished activity alive; if get()
		 * returns null, the exception is caught and the message dropped.
		 */
		private WeakReference<ContactPicker> mEnclosingWeakRef;

		public MessageHandler(ContactPicker enclosingActivity) {
			mEnclosingWeakRef = new WeakReference<ContactPicker>(	enclosingActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				ContactsAdapter adapter = new ContactsAdapter(mEnclosingWeakRef.get().getApplicationContext(), mEnclosingWeakRef.get().m_cursor, false);
				mEnclosingWeakRef.get().m_ContactList.setAdapter(adapter);
			} catch (Exception e) {
				return;
			}
		}
	}

	
	
	private void onContactSelected(int i) {
		Intent resultIntent = new Intent();
		Bundle resultBundle = new Bundle();
		// The adapter's item is cast to ContactDetails so it can be put in the bundle.
		ContactDetails cd = (ContactDetails) m_ContactList.getAdapter().getItem(i);
		resultBundle.putSerializable("contact0", cd);
		resultIntent.putExtras(resultBundle);
		setResult(RESULT_OK, resultIntent);
		finish();
	}
	

	private void getContactList() {
		final ContentResolver cr = this.getContentResolver();
		
		final String[] projection = new String[] { Phone._ID,
				Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL, Phone.IN_VISIBLE_GROUP, Phone.DISPLAY_NAME };
		
		Thread t = new Thread() {
			public void run() {
				// Only a pattern with a non-space character filters; "  " takes the unfiltered
				// branch.
				if ((m_pattern != null) && (m_pattern.replaceAll(" ", "").length() >= 1)) {
					Uri uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(m_pattern));
					// The pattern travels in the filter URI, so the selection is just the
					// always-true "1".
					m_cursor = cr.query(uri, projection, "1",	null, Phone.DISPLAY_NAME + " ASC" );
					
					// Ties the cursor's lifecycle to the activity.
					startManagingCursor(m_cursor);
				} else {
					try {
						// With the argument "1" this becomes WHERE ( 1 ) GROUP BY (number), giving
						// one row per number; if the provider rejects it, the plain query below is
						// used.
						String selection = " ? ) GROUP BY (" + Phone.NUMBER;
						String[] selectionArgs = new String[] { "1" };
						
						m_cursor = cr.query(Phone.CONTENT_URI, projection, selection, selectionArgs, Phone.DISPLAY_NAME + " ASC");
					} catch (Exception e) {
						m_cursor = cr.query(Phone.CONTENT_URI, projection, null, null, Phone.DISPLAY_NAME + " ASC");
					}
					
					startManagingCursor(m_cursor);
				}
				// Message 0 makes the handler rebuild the adapter from m_cursor on the main
				// thread.
				messageHandler.sendMessage(Message.obtain(messageHandler, 0));
			}
		};
		t.start();
	}
}
