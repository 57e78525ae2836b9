/*
 * A page database that adds a page table next to the inherited key-value table, holding each
 * page's content, type and version keyed by name, plus an overall version number stored under a
 * fixed kv key.
 */
package com.jalvedex.db;

import android.database.Cursor;

import com.jalvedex.utils.LogUtils;

public class PPYWebPageDatabase extends PPYDatabase {
    public PPYWebPageDatabase(String dbFilename) {
        super(dbFilename);
    }

    @Override
    protected void createInitialTables() {
        super.createInitialTables();
        createPageTable();
    }

    protected void createPageTable() {
        createTable("create table if not exists page (name TEXT, content TEXT, type INTEGER, version INTEGER, PRIMARY KEY(name))");
    }

    /**
     * Exceptions from rawQuery itself reach the caller, and only reading the cursor is guarded.
     * Returns null when no row has that name.
     */
    public synchronized String newPageContent(String name) {
        String ret = null;
        if (_db != null) {
            Cursor cursor = _db.rawQuery("SELECT content FROM page WHERE name=?",
                    new String[] {
                        name
                    });
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        ret = cursor.getString(0);
                    }
                } catch (Exception e) {
                    LogUtils.w(e, "Failed to newPageContent %s", name);
                } finally {
                    cursor.close();
                }
            }
        }
        return ret;
    }

    public void savePage(String name, String content, int type, int version) {
        update("REPLACE INTO page (name, content, type, version) VALUES (?, ?, ?, ?)", name,
                content, type, version);
    }
    
    public int getVersion() {
        // Gives 0 for a database whose version was never set.
        return kvInt("k_version", 0);
    }

    public void setVersion(int version) {
        kvSaveInt("k_version",  version, -1);
    }
}
