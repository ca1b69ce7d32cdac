/*
 * Supplies a dropdown of phone contacts for an autocomplete field. runQueryOnBackgroundThread gets
 * a cursor from newCursor, which calls getSelection to build both the SQL filter and the highlight
 * regex. bindView then reads that regex to wrap the first match in each name and number in an
 * orange font tag. The regex fields are rewritten on every query and read on every row, so rows
 * are highlighted with the latest constraint.
 */
package com.calsatra.lib.Contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.calsatra.lib.R;

import java.util.regex.Pattern;

public class AutoComplete extends CursorAdapter {

	public static final String TAG = "AutoComplete";
	/**
	 * Constraints shorter than this run unfiltered; public and mutable, so a change applies to
	 * every instance.
	 */
	public static int THRESHOLD = 2;
	/**
	 * Static: after one grouped query throws, every instance uses the ungrouped query from then
	 * on.
	 */
	private static boolean _failFlag = false;
	
	/**
	 * Static, so all instances query through the context passed to the most recent constructor.
	 */
	protected static Context m_context;
	
	protected String m_regexStr = "";
	
	protected String m_regexNum = "";
	
	
	
	public AutoComplete(Context context,Cursor c) {
		super(context, c, true);
		m_context=context;
	}

	
	
	@Override
	public final View newView(Context context, Cursor cur,
			ViewGroup parent) {
		LayoutInflater l_Inflater = LayoutInflater.from(context);
		View view = l_Inflater.inflate(R.layout.dropdown_contact, parent, false);
		// Resource id 0 clears the inflated row's background.
		view.setBackgroundResource(0);
		return view;
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {
		TextView nameView = (TextView) v.findViewById(R.id.nameView);
		TextView numberView = (TextView) v.findViewById(R.id.numberView);
		
		String name = c.getString(c.getColumnIndexOrThrow(Phone.DISPLAY_NAME));
		String number = c.getString(c.getColumnIndexOrThrow(Phone.NUMBER));
		
		if(m_regexStr != null)  number = number.replaceFirst(m_regexStr, "<font color='#ff4500'>$0</font>");
		
		if(name != null && m_regexStr != null) {
			// A leading space anchors the match to the start of a later word, and the space goes
			// inside the tag; e.g. constraint "jo" turns "Mary Jones" into "Mary<font ...>
			// Jo</font>nes".
			name = name.replaceFirst(" "+m_regexStr, "<font color='#ff4500'>$0</font>");
			// A match at the very start has no leading space, so it is handled here; "John Smith"
			// gets its "Jo" wrapped.
			if(name.matches(m_regexStr+".*")) name = name.replaceFirst(m_regexStr, "<font color='#ff4500'>$0</font>");
		}
		if(name == null) name = number;
		nameView.setText(Html.fromHtml(name));
		numberView.setText(Html.fromHtml(number));
	}
	
	@Override
	public long getItemId(int position) {
		// Row position, not the contact's _ID.
		return position;
	}

	public Cursor newCursor(CharSequence constraint) {
		String l_constraint = constraint != null ? constraint.toString() : "";

		String[] projection = new String[] {Phone._ID, Phone.NUMBER, Phone.TYPE, Phone.DISPLAY_NAME, "times_contacted" };
		SelectionParams selParams = getSelection(l_constraint);
		
		if(_failFlag == false) try {
			// The selection closes the parenthesis the provider wraps around it and appends GROUP
			// BY number, giving one row per distinct number; "1" is an always-true filter.
			return m_context.getContentResolver().query(Phone.CONTENT_URI, projection,
					  ((selParams.sel != null) ? selParams.sel : "1")	+ ") GROUP BY (" + Phone.NUMBER,
					  selParams.selArgs,
					  Phone.DISPLAY_NAME + " ASC");
		} catch(SQLiteException se) {
			Log.e(TAG, "Unable to use default query, trying another one");
			_failFlag = true;
		}
			
		// Try without groupby
		return m_context.getContentResolver().query(Phone.CONTENT_URI, projection,
				  ((selParams.sel != null) ? selParams.sel : "1"),
				  selParams.selArgs,
				  Phone.DISPLAY_NAME + " ASC");
		
		
	}

	public Intent saveContact(String phoneNumber, boolean hasContact) { return null; }

	protected class SelectionParams {
		public String sel, selArgs[];
	}

	/**
	 * Below THRESHOLD, returns a null selection and clears both regexes. Otherwise it matches
	 * names starting with the constraint, names with a later word starting with it, or numbers
	 * containing it. Example: "a1+" gives the regex [aA][1]\Q+\E.
	 */
	private SelectionParams getSelection(String constraint) {
		SelectionParams sp = new SelectionParams();
		// Below the threshold no filter is applied
		if(constraint.length() < THRESHOLD) {
			
			sp.sel = null;
			sp.selArgs = null;
			
			m_regexStr = "";
			m_regexNum = "";
			
			return sp;
		} else {
			// Build a highlight regex matching the constraint character by character, letters case-insensitive
			this.m_regexNum = "";
			for(int i = 0;i < constraint.length();i++) {
				String c = constraint.substring(i, i + 1);
				if (c.matches("[\\w]")) {
					if (c.matches("[\\D]")) {
						this.m_regexNum += "[" + c.toLowerCase() + c.toUpperCase() + "]";
					} else {
						this.m_regexNum += "[" + c + "]";
					}
				} else {
					// A non-word character is quoted, so "]", "\\", "^" or "[" match literally.
					this.m_regexNum += Pattern.quote(c);
				}
			}
			
			
			
			m_regexStr = this.m_regexNum;
			
			sp.sel = String.format("%1$s LIKE ? or %1$s LIKE ? or %2$s LIKE ?", Phone.DISPLAY_NAME, Phone.NUMBER);
			sp.selArgs = new String[] { constraint + "%",  "% " + constraint + "%", "%" + constraint + "%"  };
			
			
			return sp;
		}
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		String l_constraint = constraint != null ? constraint.toString() : "";
		return getFilterQueryProvider() != null ? getFilterQueryProvider().runQuery(l_constraint) : newCursor(l_constraint);
	}

	@Override
	public String convertToString(Cursor cursor) {
		try {
			// Any exception, such as one from a missing column, yields an empty string.
			return cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		} catch(Exception e) {
			return "";
		}
	}

}
