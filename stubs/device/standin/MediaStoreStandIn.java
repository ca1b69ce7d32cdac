/*
 * Stand-in (test only) for the phone's media store provider (authority media), which Robolectric
 * does not have. A test registers it with
 *   MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
 * It knows image files by path: addImage (what a gallery holds) and the scan_file call through
 * which Android turns a camera's file:// output into a content Uri. A query on such a Uri gives
 * the file's path in MediaStore.Images.ImageColumns.DATA.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {

	private final List<String> mPaths = new ArrayList<String>();

	/** Adds an image file; returns its content Uri. */
	public synchronized Uri addImage(File file) {
		if (!mPaths.contains(file.getAbsolutePath()))
			mPaths.add(file.getAbsolutePath());
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mPaths.indexOf(file.getAbsolutePath()) + 1);
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method))
			return null;
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, addImage(new File(arg)));
		return out;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Projection, selection and sort order are ignored: the cursor always holds just the DATA
		// column, unlike the real media store.
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
		int index = (int) ContentUris.parseId(uri) - 1;
		if (index >= 0 && index < mPaths.size())
			cursor.addRow(new Object[] { mPaths.get(index) });
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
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
