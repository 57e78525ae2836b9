/*
 * Wraps a readable location that is either a packaged asset path or a File on disk, and each
 * operation branches on the _asset flag to pick the matching route. Asset streams, lengths and
 * listings go through an AssetManager, while asset existence and type checks go through the game
 * cache reached via EntryActivity.instance. writeData, remove, move and mkdir return false for an
 * asset. Failures are logged and reported as null, -1, 0 or false rather than thrown.
 */
package com.jalvedex.utils;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import com.jalvedex.base.EntryActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class PPYFileDescriptor {
  private File _file;
  /**
   * Set by the constructor: true means only _assetName is set, false means only _file is set.
   */
  private boolean _asset;
  private String _assetName;

  public PPYFileDescriptor(String assetName) {
    _assetName = assetName;
    _asset = true;
  }
  
  public PPYFileDescriptor(File file) {
    _file = file;
    _asset = false;
  }
  
  public PPYFileDescriptor(File parent, String name) {
    _file = new File(parent, name);
    _asset = false;
  }
  
  public InputStream openAssetInput(AssetManager manager) {
    if (_asset && _assetName != null) {
      try {
        return manager.open(_assetName);
      } catch (IOException e) {
        LogUtils.w(e, "Failed to openAssetInput %s", _assetName);
      }
    } else {
      LogUtils.w("not an asset fd");
    }
    return null;
  }
  
  public InputStream openFileInput() {
    if (!_asset && _file != null) {
      try {
        return new FileInputStream(_file);
      } catch (FileNotFoundException e) {
        LogUtils.w(e, "failed to open input");
      }
    } else {
      LogUtils.w("not a valid file fd");
    }
    return null;
  }
  
  /**
   * Dispatches on _asset; manager is used only for assets. The stream may be null on failure, and
   * the caller must close a returned stream.
   */
  public InputStream openInput(AssetManager manager) { 
    return _asset ? openAssetInput(manager) : openFileInput();
  }
  
  /**
   * Returns -1 for a non-asset or when openFd fails, for example on an asset stored compressed;
   * the descriptor is closed in finally on both paths.
   */
  public int assetLength(AssetManager manager) {
    if (_asset && _assetName != null) {
      AssetFileDescriptor fd = null;
      try {
        fd = manager.openFd(_assetName);
        return (int) fd.getLength();
      } catch (Exception e) {
        LogUtils.e(e, "Failed to get assetLength %s", _assetName);
      } finally {
        if (fd != null) {
          try {
            fd.close();
          } catch (IOException e) {
            LogUtils.w(e, "Failed to close fd");
          }
        }
      }
    }
    return -1;
  }
  
  /**
   * Uses -1 for a missing file, so callers can tell a missing file from an empty one.
   */
  public int length(AssetManager manager) {
    return _asset ? assetLength(manager) : (_file.exists() ? (int)_file.length() : -1);
  }

  public boolean exist() {
    if (_asset && _assetName != null) {
      return EntryActivity.instance.getGameCache().exist(_assetName);
    } else {
      return _file.exists();
    }
  }
  
  /**
   * Encodes the kind as 2 for a directory, 1 for a file and 0 for missing; an asset that the cache
   * reports as neither gives 0.
   */
  public int isDirectory() {
    if (_asset && _assetName != null) {
      return EntryActivity.instance.getGameCache().isDirectory(_assetName)? 2 : (EntryActivity.instance.getGameCache().isFile(_assetName) ? 1 : 0);
    } else {
      return _file.exists() ? (_file.isDirectory() ? 2 : 1) : 0;
    }
  }
  
  /**
   * Unlike length, never returns -1: missing entries, asset directories and unreadable asset
   * lengths all report 0.
   */
  public int size() {
    int size = 0;
    if (_asset && _assetName != null) {
      if (!EntryActivity.instance.getGameCache().isDirectory(_assetName)) {
        size = assetLength(EntryActivity.instance.getAssets());
        if (size == -1)
          size = 0;
      }
    } else {
      if (_file.exists())
        size = (int)_file.length();
    }
    return size;
  }
  
  public boolean writeData(byte[] data) {
    boolean isFileSaved = false;
    if (!_asset) {
      // Creates the file first; a false from createNewFile, for example when the parent directory
      // is missing, ends the call with false before any write.
      if (!_file.exists()) {
        try {
          if (!_file.createNewFile())
            return false;
        } catch (IOException e) {
          LogUtils.e("create new file %s failed", _file.getAbsolutePath());
          return false;
        } 
      }
      isFileSaved = IOUtils.writeBytesToFile(_file, data);
    }
    return isFileSaved;
  }
  
  public boolean remove() {
    return !_asset ? _file.delete() : false;
  }
  
  /**
   * Renames only between two disk files, and refuses if the target already exists so nothing is
   * overwritten.
   */
  static public boolean move(PPYFileDescriptor src, PPYFileDescriptor tar) {
    return (!src._asset && !tar._asset && !tar._file.exists()) ? src._file.renameTo(tar._file) : false;
  }
  
  static public boolean copy(PPYFileDescriptor src, PPYFileDescriptor tar) {
    // Reads the whole source, asset or file, into memory through IOUtils.dataFromStream and then
    // writes it with writeData.
    return !tar._asset ? tar.writeData(IOUtils.dataFromStream(src.openInput(EntryActivity.instance.getAssets()))) : false;
  }
  
  public boolean mkdir(int mode) {
    // A positive mode also creates missing parent directories; an existing path gives false.
    return !_asset ? (_file.exists() ? false : (mode > 0 ? _file.mkdirs() : _file.mkdir())) : false;
  }
  
  /**
   * Returns a raw Vector of new descriptors of the same kind; asset children are joined with "/",
   * so "music" and "a.ogg" give "music/a.ogg".
   */
  public Vector subFiles() {
    Vector ret = new Vector();
    String subs[];
    if (!_asset) {
      subs = _file.list();
      // File.list returns null when the path is not a readable directory, which leaves the result
      // empty.
      if (subs != null) {
        for (int i = 0; i < subs.length; i++) {
          ret.add(new PPYFileDescriptor(_file, subs[i]));
        }
      }
    } else {
      try {
        subs = EntryActivity.instance.getAssets().list(_assetName);
        if (subs != null) {
          for (int i = 0; i < subs.length; i++) {
            ret.add(new PPYFileDescriptor(_assetName + "/" + subs[i]));
          }
        }
      } catch (IOException e) {
        // unreadable asset folder: return what was collected
      }
    }
    return ret;
  }
  
  public boolean setMediaDataSource(MediaPlayer mp, AssetManager manager) {
    boolean succ = true;
    if (!_asset) {
      InputStream inStream = openInput(EntryActivity.instance.getAssets());
      if (inStream == null) return false;
      try {
        // The cast holds because openInput on a non-asset returns a FileInputStream; the player
        // keeps its own copy of the descriptor, so the stream is closed once it is set.
        mp.setDataSource(((FileInputStream) inStream).getFD());
      } catch (IllegalArgumentException e) {
        succ = false;
        LogUtils.e("failed to set media player data source");
      } catch (IllegalStateException e) {
        succ = false;
        LogUtils.e("failed to set media player data source");
      } catch (IOException e) {
        succ = false;
        LogUtils.e("failed to set media player data source");
      } finally {
        IOUtils.close(inStream);
      }
    } else {
      // An asset may sit inside the app package, so the player gets the package descriptor plus
      // the asset's start offset and length rather than a whole file.
      AssetFileDescriptor fd = null;
      try {
        fd = manager.openFd(_assetName);
        mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      } catch (Exception e) {
        succ = false;
        LogUtils.e(e, "Failed to get asset filedescriptor %s", _assetName);
      } finally {
        if (fd != null) {
          try {
            fd.close();
          } catch (IOException e) {
            LogUtils.w(e, "Failed to close fd");
          }
        }
      }
    }
    return succ;

  }
}
