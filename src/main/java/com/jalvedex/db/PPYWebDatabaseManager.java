package com.jalvedex.db;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PPYConnectionDelegate;
import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

public class PPYWebDatabaseManager implements Clearable, PPYConnectionDelegate {
    private static PPYWebDatabaseManager ourInstance = null;
    private HashMap<Integer, HashMap<String, PPYDatabase>> _scopeMap;

    public static synchronized PPYWebDatabaseManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new PPYWebDatabaseManager();
        }
        return ourInstance;
    }

    private PPYWebDatabaseManager() {
        _scopeMap = new HashMap<Integer, HashMap<String, PPYDatabase>>();
        // remove session db files
        String prefix = PPYDatabase.Scope.Session + ".";
        String[] names = EntryActivity.instance.databaseList();
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if (name.startsWith(prefix) && name.endsWith(".db")) {
                if (!EntryActivity.instance.deleteDatabase(name)) {
                    LogUtils.w("Failed to delete database %s", name);
                } else {
                    LogUtils.d("Deleted database %s", name);
                }
            }
        }
        // register as listener
        EntryActivity.papaya.addConnectionDelegate(this);
    }

    protected HashMap<String, PPYDatabase> ensureMap(int scope) {
        HashMap<String, PPYDatabase> dict = _scopeMap.get(scope);
        if (dict == null) {
            dict = new HashMap<String, PPYDatabase>();
            _scopeMap.put(scope, dict);
        }
        return dict;
    }

    protected PPYDatabase createDatabase(String dbId, int scope) {
        PPYDatabase db;
        if (scope <= PPYDatabase.Scope.Connection) {

            if (scope != PPYDatabase.Scope.Connection) {
                LogUtils.w("DB with scope below connection SHOULD be managed at other places, %s, %d",
                        dbId, scope);
            }
            db = PPYDatabase.openMemoryDatabase();
            db.setDbId(dbId);
            db.setScope(scope);
            addDatabase(db);
        } else {
            // db on file system
            String md5 = IOUtils.md5(dbId);
            String fn;
            if (scope != PPYDatabase.Scope.Global) {
                fn = LangUtils.format("%d.%d.%s.db", scope, EntryActivity.papaya.userid, md5);
            } else {
                fn = LangUtils.format("%d.%s.db", scope, md5);
            }
            db = PPYDatabase.openFileDatabase(fn);
            db.setDbId(dbId);
            db.setScope(scope);
            if (scope < PPYDatabase.Scope.Session) {
                // turn off synchronous writes
                db.setSynchronousLevel(0);
            }
            addDatabase(db);
        }
        return db;
    }

    public synchronized PPYDatabase findDatabase(String dbId, int scope) {
        PPYDatabase db = null;
        HashMap<String, PPYDatabase> map = _scopeMap.get(scope);
        if (map != null) {
            db = map.get(dbId);
        }
        return db;
    }

    public synchronized PPYDatabase openDatabase(String dbId, int scope) {
        PPYDatabase db = findDatabase(dbId, scope);
        if (db == null) {
            db = createDatabase(dbId, scope);
        }
        return db;
    }

    public synchronized void addDatabase(PPYDatabase db) {
        if (db == null || db.getDbId() == null) {
            LogUtils.e("db or db name is null %s", db);
            return;
        }
        HashMap<String, PPYDatabase> map = ensureMap(db.getScope());
        if (!map.containsKey(db.getDbId())) {
            map.put(db.getDbId(), db);
        } else {
            LogUtils.w("key already exists %s", db.getDbId());
        }
    }

    public PPYDatabase sessionDB() {
        return openDatabase("__session__", PPYDatabase.Scope.Session);
    }

    public PPYDatabase connectionDB() {
        return openDatabase("__connection__", PPYDatabase.Scope.Connection);
    }

    public synchronized void serverPushedUpdate(Vector data) {
        String dbId = (String) data.get(1);
        int scope = LangUtils.intValue(data.get(2));
        if (scope >= PPYDatabase.Scope.Connection) {
            PPYDatabase db = openDatabase(dbId, scope);
            Object[] args = null;
            if (data.size() > 5) {
                Vector<Object> argList = (Vector) data.get(5);
                args = argList.toArray(new Object[argList.size()]);
            }
            db.update((String) data.get(3), args);
        }
    }

    public synchronized void updateFeatureVisible(Vector data) {
        Vector visibles = (Vector) data.get(1);
        PPYDatabase db = sessionDB();
        for (int i = 0; i < visibles.size(); i += 2) {
            String feature = (String) visibles.get(i);
            int visible = LangUtils.intValue(visibles.get(i + 1), 0);
            db.kvSaveInt("k_visible_" + feature, visible, -1);
        }
    }

    public synchronized int featureVisible(String feature) {
        PPYDatabase db = sessionDB();
        int ret = db.kvInt("k_visible_" + feature, -1);
        if (ret == -1) {
            EntryActivity.papaya.send(109, feature);
            ret = 0;
        }
        return ret;
    }

    @Override
    public void clear() {
        try {
            if(EntryActivity.papaya != null) {
                EntryActivity.papaya.removeConnectionDelegate(this);
            }
        } catch (Exception e) {
            LogUtils.w(e, "Failed to removeConnectionDelegate");
        }
        closeAll();
    }

    // Apart from clear's first step: the connection thread calls onConnectionLost holding the
    // delegate list, so this lock is not held while taking that list.
    private synchronized void closeAll() {
        Collection<HashMap<String, PPYDatabase>> dbMaps = _scopeMap.values();
        for (HashMap<String, PPYDatabase> map : dbMaps) {
            for (PPYDatabase db : map.values()) {
                db.close();
            }
        }
        _scopeMap.clear();
        ourInstance = null;
    }

    @Override
    public void onConnectionEstablished() {
    }

    @Override
    public synchronized void onConnectionLost() {
        HashMap<String, PPYDatabase> map = _scopeMap.get(PPYDatabase.Scope.Connection);
        if (map != null) {
            for (PPYDatabase db : map.values()) {
                db.close();
            }
            _scopeMap.remove(PPYDatabase.Scope.Connection);
        }
    }

    @Override
    public void onSessionIdUpdated(String oldSid, String sid) {
    }
}
