/*
 * Stand-in (test only) for the phone's call log provider (authority call_log), which Robolectric
 * does not have. A test registers it with
 *   CallLogStandIn calls = Robolectric.setupContentProvider(CallLogStandIn.class, CallLog.AUTHORITY);
 * and fills it with addCall. It answers queries on calls (CallLog.Calls.CONTENT_URI), with
 * projection, selection and sort order handled by InMemoryTable.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallLogStandIn extends ContentProvider {

	private static final String[] COLUMNS = { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE,
			CallLog.Calls.CACHED_NAME };

	private final List<Map<String, Object>> mCalls = new ArrayList<Map<String, Object>>();

	/** Adds a call (CallLog.Calls.*_TYPE, date in ms, name the phone cached or null); returns its id. */
	public synchronized long addCall(String number, long date, int type, String cachedName) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put(CallLog.Calls._ID, (long) mCalls.size() + 1);
		row.put(CallLog.Calls.NUMBER, number);
		row.put(CallLog.Calls.DATE, date);
		row.put(CallLog.Calls.DURATION, 0);
		row.put(CallLog.Calls.TYPE, type);
		row.put(CallLog.Calls.CACHED_NAME, cachedName);
		mCalls.add(row);
		return (Long) row.get(CallLog.Calls._ID);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!uri.getPath().equals("/calls"))
			throw new IllegalArgumentException("Unknown URI " + uri);
		return InMemoryTable.query(mCalls, COLUMNS, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("stand-in: use addCall");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
