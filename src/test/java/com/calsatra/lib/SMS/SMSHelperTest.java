/*
 * Exercises SMSHelper against the SmsStandIn provider registered for both the "sms" and "mms-sms"
 * authorities. Covered are writing one sent row per recipient, updating status and protocol,
 * saving drafts in their threads, and handling inserts the store refuses. row reads six columns of
 * one message into a pipe-joined string, so each check is one string comparison.
 */
package com.calsatra.lib.SMS;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.calsatra.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.SmsStandIn;

@RunWith(RobolectricTestRunner.class)
public class SMSHelperTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Android separates several authorities with ';', so both sms and mms-sms URIs, including
		// the thread id lookups, reach this provider.
		Robolectric.setupContentProvider(SmsStandIn.class, "sms;mms-sms");
	}

	/** An SMS store that refuses every write and keeps the last cursor it gave out. */
	public static class RefusingStore extends SmsStandIn {
		/**
		 * Keeps the last cursor handed out, so a test can check afterwards that SMSHelper closed
		 * it.
		 */
		Cursor given;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return given = super.query(uri, projection, selection, selectionArgs, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returning null from insert is how this store refuses every write.
			return null;
		}
	}

	/** The row of the SMS store with this id, as a column -> value string. */
	private String row(long id) {
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms/" + id), new String[] { "thread_id", "address", "body", "type", "status", "protocol" }, null, null, null);
		c.moveToFirst();
		// Column order is thread_id|address|body|type|status|protocol. A null column turns into
		// the text "null" through string concatenation.
		String row = c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + "|" + c.getString(5);
		c.close();
		return row;
	}

	@Test
	public void sentMessagesAreWrittenAndTheirStatusAndProtocolUpdated() {
		List<String> to = Arrays.asList("+15550100", "+15550101");
		// The returned map links each recipient address to the id of its new row.
		HashMap<String, Long> ids = SMSHelper.writeSMStoSent(app, to, "Hello", "task7");
		long thread = SMSHelper.getThreadID(app, to);
		// Both recipients share one thread. Each row has type 2 and status 64, and the task id is
		// stored in the protocol column.
		assertEquals(thread + "|+15550100|Hello|2|64|task7", row(ids.get("+15550100")));
		assertEquals(thread + "|+15550101|Hello|2|64|task7", row(ids.get("+15550101")));
		// Without a task id the protocol is 0; one recipient gets its own thread.
		long single = SMSHelper.writeSMStoSent(app, "+15550100", "Again", null).get("+15550100");
		assertEquals(SMSHelper.getThreadID(app, "+15550100") + "|+15550100|Again|2|64|0", row(single));

		// The String-id overload returns the row's URI. STATUS_DELIVERED leaves status 0 and
		// protocol 0.
		assertEquals(Uri.parse("content://sms/" + single), SMSHelper.updateSMSStatus(app, String.valueOf(single), SMSHelper.STATUS_DELIVERED));
		assertTrue(row(single).endsWith("|0|0"));
		SMSHelper.updateSMSProtocol(app, String.valueOf(single), "uid-9");
		assertTrue(row(single).endsWith("|64|uid-9"));
		// The long-id overload sets status 128 for STATUS_FAILED and leaves the protocol written
		// just before.
		SMSHelper.updateSMSStatus(app, single, SMSHelper.STATUS_FAILED);
		assertTrue(row(single).endsWith("|128|uid-9"));
		// Joins with the separator between items only, with no trailing separator.
		assertEquals("+15550100;+15550101", SMSHelper.phonesArrayToString(to, ";"));
	}

	@Test
	public void refusedWritesAreLeftOutAndTheThreadCursorIsClosed() {
		// Registering again under the same authorities makes this store answer for the rest of the
		// test.
		RefusingStore store = Robolectric.setupContentProvider(RefusingStore.class, "sms;mms-sms");
		assertTrue(SMSHelper.writeSMStoSent(app, Arrays.asList("+15550100", "+15550101"), "Hello", null).isEmpty());
		// The cursor from the thread lookup must be closed even though every insert was refused.
		assertTrue(store.given.isClosed());
	}

	@Test
	public void draftsAreSavedInTheirThread() throws Exception {
		List<String> to = Arrays.asList("+15550100");
		SMSHelper.saveDraft(app, to, "Later");
		// saveDraft finishes off the main thread and reports with a toast. The loop idles the main
		// looper up to 300 times with 10 ms sleeps, about 3 s, until a toast appears.
		for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(app.getString(R.string.saved_draft), ShadowToast.getTextOfLatestToast());
		long thread = SMSHelper.getThreadID(app, to);
		// Drafts have type 3 and no address, status or protocol. Id 1 follows from the store
		// registered fresh in setUp.
		assertEquals(thread + "|null|Later|3|null|null", row(1));

		SMSHelper.writeSMStoDraft(app, Arrays.asList("+15550199"), "Note");
		assertEquals(SMSHelper.getThreadID(app, "+15550199") + "|null|Note|3|null|null", row(2));
		// A different recipient list gets a different thread.
		assertTrue(SMSHelper.getThreadID(app, "+15550199") != thread);
		// An empty recipient list saves nothing.
		SMSHelper.saveDraft(app, Arrays.<String>asList(), "x");
		shadowOf(getMainLooper()).idle();
		Cursor all = app.getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);
		// Still only the two drafts, so the empty-recipient call wrote nothing.
		assertEquals(2, all.getCount());
		all.close();
	}
}
