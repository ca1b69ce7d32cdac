/*
 * Stand-in (test only) for the phone's SMS store, which Robolectric does not have. It answers what
 * SMSHelper asks of it: content://mms-sms/threadID?recipient=...&recipient=... gives (creating it
 * when new) the id of the thread for that set of numbers; content://sms/ and content://sms/draft/
 * take inserts (a draft row gets type 3) and answer with content://sms/<id>; content://sms/<id>
 * takes updates of its columns. content://sms/ and content://sms/<id> can be queried to read the
 * rows back. Rows are kept in memory. Register it with
 * Robolectric.setupContentProvider(SmsStandIn.class, "sms;mms-sms").
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SmsStandIn extends ContentProvider {

	public static final String[] COLUMNS = { "_id", "thread_id", "address", "body", "type", "status", "protocol" };

	private final List<ContentValues> rows = new ArrayList<ContentValues>();
	private final Map<String, Long> threads = new LinkedHashMap<String, Long>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if ("mms-sms".equals(uri.getAuthority())) {
			List<String> recipients = new ArrayList<String>(uri.getQueryParameters("recipient"));
			Collections.sort(recipients);
			String key = recipients.toString();
			if (!threads.containsKey(key))
				threads.put(key, (long) threads.size() + 1);
			MatrixCursor thread = new MatrixCursor(new String[] { "_id" });
			thread.addRow(new Object[] { threads.get(key) });
			return thread;
		}
		// Selection, its arguments and sort order are ignored here; the real SMS provider applies
		// them.
		String[] cols = projection != null ? projection : COLUMNS;
		MatrixCursor cursor = new MatrixCursor(cols);
		for (ContentValues row : rows)
			if (!isId(uri) || row.getAsLong("_id") == ContentUris.parseId(uri)) {
				Object[] values = new Object[cols.length];
				for (int i = 0; i < cols.length; i++)
					values[i] = row.get(cols[i]);
				cursor.addRow(values);
			}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		if (uri.getPathSegments().contains("draft"))
			row.put("type", 3);
		long id = rows.size() + 1;
		row.put("_id", id);
		rows.add(row);
		return ContentUris.withAppendedId(Uri.parse("content://sms/"), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		for (ContentValues row : rows)
			if (isId(uri) && row.getAsLong("_id") == ContentUris.parseId(uri)) {
				row.putAll(values);
				count++;
			}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deleting is refused here, though the real SMS provider deletes rows.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static boolean isId(Uri uri) {
		return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
	}
}
