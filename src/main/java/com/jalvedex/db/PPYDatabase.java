/*
 * Wraps one SQLite database: an in-memory one when the filename is null, otherwise a private file
 * opened through the entry activity. Either way, the constructor makes sure a key-value table
 * exists. Query and write methods lock the instance, and most of them log SQLite errors and return
 * false, -1 or null instead of throwing. The kv table stores text with a write time in seconds and
 * a lifetime, and reads skip rows whose lifetime has run out. The id and scope are plain labels
 * that callers set after construction.
 */
package com.jalvedex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.io.Closeable;
import java.lang.reflect.Array;

public class PPYDatabase implements Closeable {
    private String _dbId;
    /**
     * Holds one of the Scope constants, and the manager files the database under it; nothing in
     * this class reads it.
     */
    int _scope;
    private boolean _memory;
    private String _dbFilename;
    SQLiteDatabase _db;

    /**
     * The manager compares these numerically (scopes up to Connection get in-memory databases), so
     * the order of the values matters.
     */
    public static final class Scope {
        public static final int Undefined = 0;
        public static final int Page = 1; // page scope
        public static final int Window = 2;
        public static final int Connection = 3;
        public static final int Session = 4;
        public static final int User = 5;
        public static final int Global = 6;
    }

    /**
     * @return dbId
     */
    public String getDbId() {
        return _dbId;
    }

    public void setDbId(String dbId) {
        _dbId = dbId;
    }

    /**
     * @return scope
     */
    public int getScope() {
        return _scope;
    }

    public void setScope(int scope) {
        _scope = scope;
    }

    public boolean isMemory() {
        return _memory;
    }

    public String getDbFilename() {
        return _dbFilename;
    }

    /**
     * createInitialTables is called from here, so a subclass override runs before the subclass
     * constructor body; it may rely only on _db. A file database also requires
     * EntryActivity.instance to be set.
     */
    protected PPYDatabase(String dbFilename) {
        _dbFilename = dbFilename;
        if (dbFilename == null) {
            _db = SQLiteDatabase.create(null);
            _memory = true;
        } else {
            _memory = false;
            _db = EntryActivity.instance.openOrCreateDatabase(dbFilename,
                    Context.MODE_PRIVATE, null);
        }
        createInitialTables();
    }

    protected void createInitialTables() {
        // key is the primary key, so REPLACE in kvSave overwrites a key's row. utime is in seconds
        // and life is in seconds, with -1 meaning the row never expires.
        createTable("create table if not exists kv (key text, value text, utime integer, life integer, primary key(key))");
    }

    public synchronized boolean createTable(String sql) {
        boolean ret = false;
        if (_db != null) {
            try {
                _db.execSQL(sql);
                ret = true;
            } catch (SQLException e) {
                LogUtils.e(e, "Failed to create table with sql %s", sql);
            }
        }
        return ret;
    }

    public synchronized int countForTable(String table) {
        // -1 means there was no handle or the query failed, which keeps it apart from an empty
        // table's 0.
        int count = -1;
        if (_db != null) {
            SQLiteStatement stmt = null;
            try {
                // The table name is spliced into the SQL text because identifiers cannot be bound
                // as arguments.
                stmt = _db.compileStatement("select count(1) from " + table);
                count = (int) stmt.simpleQueryForLong();
            } catch (SQLException e) {
                LogUtils.e(e, "failed to execute countForTable %s", table);
            } finally {
                if (stmt != null) stmt.close();
            }
        }
        return count;
    }

    public void setSynchronousLevel(int level) {
        update("PRAGMA synchronous=" + level);
    }

    public synchronized boolean update(String sql, Object... args) {
        boolean ret = false;
        if (_db != null) {
            try {
                // Android's execSQL with bind arguments rejects a null array. Calling update(sql)
                // gives an empty varargs array, but a caller passing null explicitly (as
                // serverPushedUpdate may) gets one substituted here.
                if (args == null) {
                    args = new Object[0];
                }
                _db.execSQL(sql, args);
                ret = true;
            } catch (SQLException e) {
                LogUtils.e(e, "failed to update %s, args %s", sql, LangUtils.toString(args));
            }
        }
        return ret;
    }

    /**
     * Returns a rows by columns array with every cell read as a string, or null when there is no
     * handle or rawQuery throws.
     */
    public synchronized Object[][] newQueryResult(String sql, Object[] args) {
        Object[][] ret = null;
        if (_db != null) {
            Cursor cursor = null;
            try {
                cursor = _db.rawQuery(sql, convertBindArgs(args));
            } catch (Exception e) {
                LogUtils.e(e, "Failed to rawQuery %s: %s", sql, LangUtils.toString(args));
            }
            if (cursor != null) {
                try {
                    int columnCount = cursor.getColumnCount();
                    // The array is sized from getCount before iterating, so each row index written
                    // in the loop has a slot.
                    ret = (Object[][]) Array.newInstance(Object.class, cursor.getCount(), columnCount);
                    int row = 0;
                    while (cursor.moveToNext()) {
                        for (int i = 0; i < columnCount; i++) {
                            // getString turns integers and reals into text, and SQL NULL cells
                            // stay null.
                            ret[row][i] = cursor.getString(i);
                        }
                        row++;
                    }
                } catch (Exception e) {
                    // If reading fails partway, the partly filled array is still returned, with
                    // untouched cells left null.
                    LogUtils.e(e, "Failed to execute newQueryResult");
                } finally {
                    cursor.close();
                }
            }
        }
        return ret;
    }

    /**
     * Errors are logged, not thrown, so callers cannot tell whether the write happened.
     */
    public synchronized void kvSave(String key, String value, long modifyTime, int life) {
        if (_db != null) {
            try {
                _db.execSQL("REPLACE INTO kv (key, value, utime, life) VALUES (?, ?, ?, ?)",
                        new Object[] {
                                key, value, modifyTime, life
                        });
            } catch (Exception e) {
                LogUtils.e("Failed to kvSave (%s, %s), %d, %d", key, value, modifyTime, life);
            }
        }
    }
    
    public void kvSave(String key, String value) {
        // A life of -1 is never treated as expired by newKV.
        kvSave(key, value, System.currentTimeMillis()/1000, -1);
    }
    
    public void kvSave(String key, String value, int life) {
        kvSave(key, value, System.currentTimeMillis()/1000, life);
    }
    
    public void kvSaveInt(String key, int value, int life) {
        kvSave(key, String.valueOf(value), System.currentTimeMillis()/1000, life);
    }

    /**
     * Returns the value only if the row never expires or utime+life is still after now. For
     * example, with utime 1000 and life 60, the value reads back while now is below 1060 and gives
     * null from 1060 on; the row itself is not deleted.
     */
    public synchronized String newKV(String key) {
        if (key == null) {
            return null;
        }
        String ret = null;
        if(_db != null) {
            Cursor cursor = null;
            try {
                // The current time in seconds is formatted into the SQL text, while the key is
                // bound.
                String sql = LangUtils.format("SELECT value FROM kv WHERE key=? AND ( life = -1 OR (utime +life) > %d)", System.currentTimeMillis()/1000);
                cursor = _db.rawQuery(sql, new String[]{key});
                if(cursor != null && cursor.moveToNext()) {
                    ret = cursor.getString(0);
                }
            } catch (Exception e) {
                LogUtils.e(e, "Failed to execute newKV %s", key);
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
        return ret;
    }

    public int kvInt(String key, int defaultValue) {
        // newKV yields null for missing or expired keys, and that result goes to
        // LangUtils.intValue together with the default.
        return LangUtils.intValue(newKV(key), defaultValue);
    }

    @Override
    public void close() {
        if (_db != null) {
            _db.close();
        }
    }

    /**
     * A null array stays null, which rawQuery accepts as no arguments. A null element becomes an
     * empty string, so that argument compares against '' rather than SQL NULL.
     */
    public static String[] convertBindArgs(Object[] args) {
        String[] ret;
        if (args == null) {
            ret = null;
        } else {
            ret = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if (arg == null) {
                    LogUtils.w("null binding is not supported on Android, %s", LangUtils.toString(args));
                    ret[i] = "";
                } else {
                    ret[i] = arg.toString();
                }
            }
        }
        return ret;
    }

    public static PPYDatabase openMemoryDatabase() {
        return new PPYDatabase(null);
    }

    public static PPYDatabase openFileDatabase(String filename) {
        return new PPYDatabase(filename);
    }
}
