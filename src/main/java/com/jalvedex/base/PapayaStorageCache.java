/*
 * Base class for a byte cache stored as files in one directory, with subclasses supplying the
 * key-to-filename mapping and the open and close hooks. initCache must run first. It picks the
 * directory, external storage when mounted writable and app-private storage otherwise, then marks
 * the cache open. It calls doInitCache only if the directory exists. The save and load methods
 * resolve files inside that directory, and close runs doClose before marking the cache closed.
 */
package com.jalvedex.base;

import android.content.Context;
import android.os.Environment;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import java.io.File;

public abstract class PapayaStorageCache {
    protected String  _cacheDirName;
    protected File    _cacheDir;
    /**
     * Starts true, becomes false in initCache even if initialisation fails, and returns to true in
     * close.
     */
    protected boolean _closed = true;
    protected Context _context;
    
    protected PapayaStorageCache(String cacheDirName, Context context) {
        _cacheDirName = cacheDirName;
        _context = context;
    }
    
    public Context getContext() {
        return _context;
    }
    
	public String getCacheDirName() {
        return _cacheDirName;
    }

    public File getCacheDir() {
        return _cacheDir;
    }

    public boolean initCache() {
        prepareCacheDir();
        _closed = false;
        // The && short-circuits, so doInitCache is skipped when the directory is missing and the
        // result is then false.
        return IOUtils.exist(_cacheDir) && doInitCache();
	}

	public boolean clearCache() {
		IOUtils.clearDir(_cacheDir);
		return true;
	}
	
	/**
	 * The key is first mapped by the subclass, while saveBytes takes the stored filename as given.
	 */
	public boolean saveBytesWithKey(String key, byte[] data) {
	    return saveBytes(keyToStoreName(key), data);
	}
	
	public boolean saveBytes(String filename, byte[] data) {
	    // Before initCache, _cacheDir is null and the File resolves from the name alone.
	    File cacheFile = new File(_cacheDir, filename);
	    return IOUtils.writeBytesToFile(cacheFile, data);
	}
	
	public byte[] loadBytesWithKey(String key) {
	    File cacheFile = new File(_cacheDir, keyToStoreName(key));
	    return IOUtils.dataFromFile(cacheFile);
	}
	
	public void close() {
	    doClose();
	    _closed = true;
	}
	
	protected void prepareCacheDir() {
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED selects external storage; a read-only mount falls through to the
        // private directory.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageWriteable = false;
        }
        
        if (mExternalStorageWriteable) {
            _cacheDir = new File(Environment.getExternalStorageDirectory(), _cacheDirName);
            // The mkdir result is ignored; a directory that still does not exist is only logged
            // below.
            _cacheDir.mkdir();
            LogUtils.i("cache dir %s in external storage", _cacheDir);
        } else {
            // Context.getDir creates the directory if it is absent.
            _cacheDir = _context.getDir(_cacheDirName, Context.MODE_PRIVATE);
        }
        
        if (!_cacheDir.exists()) {
            LogUtils.i("cache dir %s, doesn't exist", _cacheDir);
        }
	}
	
	protected abstract String keyToStoreName(String key);
    protected abstract boolean doInitCache();
    protected abstract void doClose();
}
