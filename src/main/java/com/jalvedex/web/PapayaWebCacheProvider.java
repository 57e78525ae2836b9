/*
 * Serves the web cache directory's files, read only, to anything that opens such a content URI;
 * openFile finds the cache through the live EntryActivity and throws FileNotFoundException for
 * anything it will not serve. The other provider operations all return null or 0, so openFile is
 * the only way to get data out.
 */
package com.jalvedex.web;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jalvedex.base.EntryActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves the web cache's files to the pages: PapayaWebCache rewrites cached page resources to
 * content://<meta-data webcache>/cache/<file name in the cache dir>. Read only.
 */
public class PapayaWebCacheProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // While no EntryActivity instance exists there is no cache to read from, so every open
        // fails.
        PapayaWebCache webCache = EntryActivity.instance != null ? EntryActivity.instance.getWebCache() : null;
        // Exactly two segments are accepted; for example, /cache/a.png gives ["cache", "a.png"],
        // while /cache/x/a.png gives three segments and fails.
        if (webCache == null || webCache.getCacheDir() == null || segments.size() != 2 || !"cache".equals(segments.get(0))) {
            throw new FileNotFoundException(uri.toString());
        }
        // A decoded segment may hold a '/', so only a plain name inside the cache dir is served.
        String name = segments.get(1);
        if (name.indexOf('/') != -1 || name.equals(".") || name.equals("..")) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(webCache.getCacheDir(), name);
        // A directory or a missing file fails here, since isFile is false for both.
        if (!file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        // The requested mode is ignored, so even a write mode gets a read-only descriptor.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
