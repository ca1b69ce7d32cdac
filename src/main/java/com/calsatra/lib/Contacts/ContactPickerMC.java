/*
 * Lists the device's phone numbers, filtered by the text in an edit field, and returns the checked
 * entries to the caller as serialized ContactDetails. Each text change starts a background thread
 * that queries the contacts provider and stores the cursor in m_cursor. That thread then messages
 * MessageHandler, which on the UI thread wraps the cursor in a ContactsAdapter and swaps it into
 * the list. The result is built from the list's checked positions, either on a single-choice tap
 * or from the OK button.
 */
package com.calsatra.lib.Contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.calsatra.lib.R;

import java.lang.ref.WeakReference;

@SuppressLint("Registered")
public class ContactPickerMC extends Activity {

	private Cursor m_cursor;
	private ListView m_ContactList;
	private EditText m_pattern_edit;
	/**
	 * Current filter text, seeded from the "m_pattern" intent extra, replaced on every edit and
	 * read by the query thread.
	 */
	private String m_pattern;
	private MessageHandler messageHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			setTheme(android.R.style.Theme_Holo_Light);
		}

		setContentView(R.layout.contact_picker_mc);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		m_pattern = getIntent().getStringExtra("m_pattern");
		m_pattern_edit = (EditText) findViewById(R.id.patternET);
		// The initial text is set before the watcher is attached, so it cannot trigger a query
		// before messageHandler exists.
		if (m_pattern != null)
			m_pattern_edit.setText(m_pattern);
		m_pattern_edit.setSelection(m_pattern_edit.getText().length());
		m_pattern_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editableMessage) {
				m_pattern = m_pattern_edit.getText().toString();
				getContactList();
			}
		});

		m_ContactList = (ListView) findViewById(R.id.contactsListView);
		m_ContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In multi-choice mode a tap only toggles the row's check, and the result is sent
				// only by OK.
				if (m_ContactList.getChoiceMode() == ListView.CHOICE_MODE_SINGLE)
					onContactSelected(position);
			}
		});
		
		findViewById(R.id.contact_btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onContactSelected(0);
			}
		});
		findViewById(R.id.contact_btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Created on the UI thread, so its messages are handled there; it must exist before the
		// first getContactList call below.
		messageHandler = new MessageHandler(this);
		getContactList();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (m_cursor != null) m_cursor.close();
	}
	
	private void onContactSelected(int position) {
		Intent resultIntent = new Intent();
		Bundle resultBundle = new Bundle();
		// Each checked row becomes an extra keyed "contact" plus the bundle's current size, so
		// checked rows 2 and 5 give the keys contact0 and contact1, in list order.
		SparseBooleanArray checked = m_ContactList.getCheckedItemPositions();
		for (int i = 0; i < m_ContactList.getAdapter().getCount(); i++)
			if (checked.get(i)) {
				resultBundle.putSerializable("contact"+resultBundle.size(), (ContactDetails) m_ContactList.getAdapter().getItem(i));
			}
		resultIntent.putExtras(resultBundle);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
	
	/**
	 * Runs the provider query off the UI thread, and each edit starts its own thread; results come
	 * back only through message 0 to messageHandler.
	 */
	private void getContactList() {
		ContentResolver cr = getContentResolver();
		String[] PROJECTION = new String[] { Phone._ID, Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL, ContactsContract.Contacts.IN_VISIBLE_GROUP, ContactsContract.Contacts.DISPLAY_NAME };
		Thread t = new Thread() {
			@Override
			public void run() {
				// Only spaces are stripped, so a pattern made of blanks lists every number, sorted
				// by name.
				if (m_pattern == null || m_pattern.replaceAll(" ", "").length() < 1){
					try {
						// Appends a GROUP BY clause so each number is listed once
						String WHERE = "? ) GROUP BY (" + Phone.NUMBER;
						// The "?" bound to "1" makes the selection always true; if the provider
						// rejects the appended clause, the catch repeats the query with no
						// selection.
						String[] WHERE_PARAMS = new String[] { "1" };
						m_cursor = cr.query(Phone.CONTENT_URI, PROJECTION, WHERE, WHERE_PARAMS, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
					} catch (Exception e) {
						m_cursor = cr.query(Phone.CONTENT_URI, PROJECTION, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
					}
				} else {
					// A non-blank pattern is URL-encoded as a path segment of the phone filter
					// URI, so the provider does the matching.
					Uri baseUri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(m_pattern));
					m_cursor = cr.query(baseUri, PROJECTION, "1", null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
				}
				messageHandler.sendMessage(Message.obtain(messageHandler, 0));
			}
		};
		t.start();

	}

	/**
	 * Static and holding the activity only weakly, so queued messages do not keep a finished
	 * activity alive; a failure while rebuilding the list, including a cleared reference, is
	 * caught and ignored.
	 */
	private static class MessageHandler extends Handler {

		private WeakReference<ContactPickerMC> mEnclosingWeakRef;

		public MessageHandler(ContactPickerMC enclosingActivity) {
			mEnclosingWeakRef = new WeakReference<ContactPickerMC>(enclosingActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				// The last argument turns on multi-choice, so rows use the checkable layout and
				// are never collapsed per contact.
				ContactsAdapter adapter = new ContactsAdapter(mEnclosingWeakRef.get().getApplicationContext(), mEnclosingWeakRef.get().m_cursor, true);
				CursorAdapter old = (CursorAdapter) mEnclosingWeakRef.get().m_ContactList.getAdapter();
				mEnclosingWeakRef.get().m_ContactList.setAdapter(adapter);
				// The replaced list's cursor is closed, unless a later message already showed it.
				if (old != null && old.getCursor() != adapter.getCursor()) old.changeCursor(null);
			} catch (Exception e) {
			}
		}
	}
}
