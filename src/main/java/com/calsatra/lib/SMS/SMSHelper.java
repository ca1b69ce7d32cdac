package com.calsatra.lib.SMS;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.calsatra.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SMSHelper {
	private static final String TAG = "SMSHelper";

	/**
	 * Values written to the status column: writeSMStoSent stores STATUS_PENDING, and
	 * updateSMSProtocol resets the status to it.
	 */
	public static final int STATUS_PENDING = 64;
	public static final int STATUS_FAILED = 128;
	public static final int STATUS_DELIVERED = 0;
	public static final int STATUS_UNKNOWN = -1;

	public static final String THREAD_ID_URI = "content://mms-sms/threadID";
	public static final String SMS_URI = "content://sms/";
	private static final String THREAD_PARAM = "recipient=";

	public static long getThreadID(Context context, List<String> recipients) {

		String l_thread_uri = THREAD_ID_URI;
		String sep = "?";
		for (String r : recipients) {
			l_thread_uri += sep + THREAD_PARAM + Uri.encode(r);
			sep = "&";
		}
		Uri uri = Uri.parse(l_thread_uri);
		ContentResolver cr = context.getContentResolver();
		Cursor cur_thr_id = cr.query(uri, null, null, null, null);
		// The result is the first column of the first row, or -1 when the cursor is null or empty.
		long result_id = 0;
		if (cur_thr_id != null && cur_thr_id.moveToFirst()) {
			result_id = cur_thr_id.getLong(0);
		}
		else {
			Log.e(TAG, "no thread");
			result_id = -1;
		}
		// The cursor is closed on both paths, including the empty one.
		if (cur_thr_id != null) cur_thr_id.close();
		return result_id;
	}

	public static long getThreadID(Context context, String recipient) {
		List<String> num_list = new ArrayList<String>();
		num_list.add(recipient);
		return getThreadID(context, num_list);
	}
	
	public static void saveDraft(final Context context, final List<String> recipients, final String sms_body) {
		// An empty list returns before any task is started; a null list throws here.
		if (recipients.size()< 1) return;

		// Get thread id for the number
		// will also create thread if necessary
		AsyncTask<Void, Void, Long> task = new AsyncTask<Void, Void, Long> () {
			@Override
			protected Long doInBackground(Void... params) {
				return getThreadID(context, recipients);
			}

			@Override
			protected void onPostExecute(Long threadId) {
				// A -1 from a failed lookup skips the draft, so no toast appears.
				if (threadId >= 0) {
					SMSHelper.saveDraft(context, threadId, sms_body);
				}
			}
		};
		task.execute();
	}
	
	/**
	 * Runs the insert in a second task, so provider work stays off the UI thread even when called
	 * from onPostExecute.
	 */
	private static void saveDraft(final Context context, final long threadId, final String sms_body) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void,Void,Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				ContentValues cv = new ContentValues();

				if (threadId < 0) return false;
				
				cv.put("thread_id", threadId);
				cv.put("body", sms_body);
				cv.put("type", 3);
				Uri uri = Uri.parse(SMS_URI + "draft/");
								
				context.getContentResolver().insert(uri, cv);

				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// The result is true whenever threadId was non-negative; the Uri returned by
				// insert is not consulted.
				if (result) Toast.makeText(context, context.getString(R.string.saved_draft), Toast.LENGTH_LONG).show();
			}
		};
		task.execute();

	}
	
	/**
	 * Single-recipient form that discards the map of new row ids.
	 */
	public static void writeSMStoSent(Context context, String recipient, String sms_body) {
		writeSMStoSent(context, recipient, sms_body, null);
	}
	
	public static HashMap<String, Long> writeSMStoSent(Context context, String recipient, String sms_body, String task_id) {
		List<String> num_list = new ArrayList<String>();
		num_list.add(recipient);
		return writeSMStoSent(context, num_list, sms_body, task_id);
	}

	public static void writeSMStoSent(Context context, List<String> recipients, String sms_body) {
		writeSMStoSent(context, recipients, sms_body, null);
	}
	
	/**
	 * Runs on the calling thread and inserts one sent row (type 2, pending) per recipient. All
	 * rows share the thread id of the whole list and the same ContentValues, with only the address
	 * changed. For ["111", "222"] the result is {111=id1, 222=id2}; a number listed twice keeps
	 * only the id of its last insert.
	 */
	public static HashMap<String, Long> writeSMStoSent(Context context, List<String> recipients, String sms_body, String task_id) {

		long l_thread_id = getThreadID(context, recipients);
		HashMap<String, Long> result = new HashMap<String, Long>();

		// Create ContentValues
		ContentValues cv = new ContentValues();
		cv.put("thread_id", l_thread_id);
		cv.put("type", 2);
		cv.put("body", sms_body);
		cv.put("status", STATUS_PENDING);
		// The protocol column gets task_id when one is given, otherwise 0.
		if (task_id != null)
			cv.put("protocol", task_id);
		else
			cv.put("protocol", 0);
		for (String l_number : recipients) {
			// The same ContentValues is reused, so each pass overwrites only the address.
			cv.put("address", l_number);

			// Write SMS to sent
			Uri uri = Uri.parse(SMS_URI);
			Uri inserted = context.getContentResolver().insert(uri, cv);
			// find id, using inserted URI; a refused insert (null) leaves the number out
			String result_id = inserted != null ? inserted.getLastPathSegment() : null;
			if (result_id != null) {
				try {
					// A last path segment that does not parse as a long is logged, and that number
					// is left out of the map.
					result.put(l_number, Long.parseLong(result_id));
				} catch (Exception e) {
					Log.e(TAG, "could not parse id");
				}
			}
		}

		return result;
	}

	/**
	 * Unlike saveDraft, the lookup and the insert both run on the calling thread, and no toast is
	 * shown.
	 */
	public static void writeSMStoDraft(Context context, List<String> recipients, String sms_body) {

		long l_thread_id = getThreadID(context, recipients);

		// Create ContentValues
		ContentValues cv = new ContentValues();
		cv.put("thread_id", l_thread_id);
		cv.put("type", 3); // SMS_DRAFT
		cv.put("body", sms_body);

		// Write SMS to drafts
		Uri uri = Uri.parse(SMS_URI);
		context.getContentResolver().insert(uri, cv);
	}

	/**
	 * Long.parseLong throws NumberFormatException on a non-numeric id; it is not caught here.
	 */
	public static Uri updateSMSStatus(Context context, String id, int status) {
		return updateSMSStatus(context, Long.parseLong(id), status);
	}

	public static Uri updateSMSProtocol(Context context, String id, String protocol) {
		return updateSMSProtocol(context, Long.parseLong(id), protocol);
	}

	public static Uri updateSMSStatus(Context context, long id, int status) {
		return updateSMSInfo(context, id, status, null);
	}

	/**
	 * Setting the protocol also puts the status back to STATUS_PENDING.
	 */
	public static Uri updateSMSProtocol(Context context, long id, String protocol) {
		return updateSMSInfo(context, id, SMSHelper.STATUS_PENDING, protocol);
	}
	
	private static Uri updateSMSInfo(Context context, long id, int status, String protocol) {

		ContentValues values = new ContentValues(1);
		values.put("status", status);
		if (protocol != null) values.put("protocol", protocol);
		Uri u = ContentUris.withAppendedId(Uri.parse(SMS_URI), id);
		ContentResolver cr = context.getContentResolver();
		try {
			cr.update(u, values, null, null);
		} catch (Exception e) {
			Log.e(TAG, "Unable to mark message as pending");
			u = null;
		}
		return u;
	}

	/**
	 * Joins the numbers with the separator, for example ["1","2","3"] with ";" gives "1;2;3"; an
	 * empty list gives "".
	 */
	public static String phonesArrayToString(List<String> a, String separator) {

		StringBuffer result = new StringBuffer();
		if (a.size() > 0) {
			result.append(a.get(0));
			for (int i = 1; i < a.size(); i++) {
				result.append(separator);
				result.append(a.get(i));
			}
		}
		return result.toString();
	}
}
