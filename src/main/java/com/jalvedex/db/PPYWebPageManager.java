/*
 * A lazily created singleton that owns the local page database and keeps it in step with the
 * server. When local pages are enabled, it seeds the database on first run from a gzip asset. When
 * a page database exists, creation and each new connection send message 111 with the package, app
 * version and local version, and mark the update In_Progress. updatePagesFromResponse writes the
 * server's pages in one transaction and then sets Done, which makes every web view controller try
 * its initial URL; isReady tells callers whether pages may be used. A progress overlay appears
 * only for sendUpdateRequest when papaya.phone is null.
 */
package com.jalvedex.db;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PPYConnectionDelegate;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.OverlayMessage;
import com.jalvedex.web.PPYWebViewController;

import java.io.File;
import java.util.Vector;

public class PPYWebPageManager implements Clearable, PPYConnectionDelegate {
    private static PPYWebPageManager ourInstance = null;
    /**
     * Rebuilt by each constructor, and shown and hidden only through ViewUtils.runInHandlerThread.
     */
    public static OverlayMessage updateProgressView;

    public static final class UpdateStatus {
        public static final int Undefined = 0;
        public static final int In_Progress = 1;
        public static final int Done = 2;
    }

    private PPYWebPageDatabase _pageDb;
    /**
     * Starts at Undefined. It is moved by the request, response and connection callbacks, and read
     * by isReady and checkUpdateRequest.
     */
    private int _updateStatus;

    public static synchronized PPYWebPageManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new PPYWebPageManager();
        }
        return ourInstance;
    }

    /**
     * The overlay is built before the first update request goes out, because handling the response
     * hides it.
     */
    private PPYWebPageManager() {
        String dbName = PapayaConfig.packageName + ".142.webpage.db";
        File dbFile = EntryActivity.instance.getDatabasePath(dbName);
        if (PapayaConfig.ENABLE_LOCAL_PAGE_DB) {
            // Decompressing into a .tmp file and renaming means the real name appears only for a
            // complete file; after a failed attempt, the next start tries again.
            if (!dbFile.exists()) {
                PPYFileDescriptor descriptor = new PPYFileDescriptor(dbName + ".bin");
                File targetTmp = new File(dbFile.getAbsolutePath() + ".tmp");
                if (IOUtils.decompressGZipToFile(
                        descriptor.openInput(EntryActivity.instance.getAssets()), targetTmp)) {
                    if (!targetTmp.renameTo(dbFile)) {
                        LogUtils.e("Failed to rename %s to %s", targetTmp, dbFile);
                    }
                } else {
                    LogUtils.e("Failed to decompress page db");
                }
            }
            // If seeding failed, _pageDb stays null: the wrapper methods below do nothing or
            // return null or -1, no update requests are sent, and isReady is true.
            if (dbFile.exists()) {
                // Only the name is passed, and openOrCreateDatabase resolves it in the same
                // database directory that getDatabasePath used.
                _pageDb = new PPYWebPageDatabase(dbName);
                LogUtils.i("Local page db: %d pages, version %d", _pageDb.countForTable("page"),
                        _pageDb.getVersion());
            } else {
                LogUtils.w("Can't find the page db, request from remote in future");
            }
        }
        LayoutInflater inflater = LayoutInflater.from(EntryActivity.instance);
        View update = inflater.inflate(RR.layout("update"), null);
        update.setBackgroundResource(android.R.drawable.alert_dark_frame);
        updateProgressView = new OverlayMessage(EntryActivity.instance.getApplicationContext(),
                update);
        updateProgressView.setGravity(Gravity.CENTER);
        updateProgressView.setHideTimeout(-1);
        // register as listener
        EntryActivity.papaya.addConnectionDelegate(this);
        // try to update pages from remote server
        preSendUpdateRequest();
    }

    public void hideUpdateProgress() {
        updateProgressView.hide();
    }

    public PPYWebPageDatabase getPageDb() {
        return _pageDb;
    }

    public int getUpdateStatus() {
        return _updateStatus;
    }

    public void setUpdateStatus(int updateStatus) {
        _updateStatus = updateStatus;
        // Every call with Done queues this pass over the controllers again, holding the
        // controllers list's lock while iterating.
        if (updateStatus == UpdateStatus.Done) {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (PPYWebViewController.instances) {
                        for (int i = 0; i < PPYWebViewController.instances.size(); i++) {
                            PPYWebViewController controller = PPYWebViewController.instances
                                    .get(i);
                            controller.openInitUrlIfPossible();
                        }
                    }

                }
            });
        }
    }

    public String newPageContent(String name) {
        return _pageDb != null ? _pageDb.newPageContent(name) : null;
    }

    public void savePage(String name, String content, int type, int version) {
        if (_pageDb != null) {
            _pageDb.savePage(name, content, type, version);
        }
    }

    public int getVersion() {
        // -1 for a missing database is kept apart from the page database's own default of 0.
        return _pageDb != null ? _pageDb.getVersion() : -1;
    }

    public void setVersion(int version) {
        if (_pageDb != null) {
            _pageDb.setVersion(version);
        }
    }

    /**
     * data[1] is the server's page version, and data[2], when present, is a flat list of (name,
     * type, version, bytes) groups. Nothing is written when the versions already match or there is
     * no page database.
     */
    public void updatePagesFromResponse(Vector data) {
        long start = System.currentTimeMillis();
        try {
            int serverWebVersion = LangUtils.intValue(data.get(1));
            if (_pageDb != null && serverWebVersion != _pageDb.getVersion()) {
                if (data.size() > 2) {
                    Vector pages = (Vector) data.get(2);
                    _pageDb.update("BEGIN TRANSACTION");
                    try {
                        // For example, ["home", 1, 7, bytes, "about", 3, 2, null] saves home and
                        // also puts it in the web cache, while about is skipped because its bytes
                        // are null.
                        for (int i = 0; i < pages.size(); i += 4) {
                            String name = (String) pages.get(i);
                            int type = LangUtils.intValue(pages.get(i + 1));
                            int version = LangUtils.intValue(pages.get(i + 2));
                            byte[] bytes = (byte[]) pages.get(i + 3);
                            if (bytes != null) {
                                String content = IOUtils.decodeData(bytes, "UTF-8");
                                _pageDb.savePage(name, content, type, version);
                                // page types 1 and 2 are also kept in the web cache
                                if (type == 1
                                        || type == 2) {
                                    EntryActivity.instance.getWebCache().saveCacheWebFile(name,
                                            bytes);
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.w(e, "Failed to insert updates into page db");
                        // none of the update is kept and the version stays, so it is asked for again
                        _pageDb.update("ROLLBACK TRANSACTION");
                        throw e;
                    }
                    // Commits every savePage in the loop together.
                    _pageDb.update("END TRANSACTION");
                }
                // Logged before setVersion, so the first number is still the old version.
                LogUtils.i("updated page version from %d to %d, time %d", _pageDb.getVersion(),
                        serverWebVersion, (System.currentTimeMillis() - start));
                // The version is stored even when the response carries no page list.
                _pageDb.setVersion(serverWebVersion);
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed to updatePagesFromResponse");
        }
        // Done is set whatever happened above, including a failure or matching versions, so
        // readiness and the waiting controllers are released.
        setUpdateStatus(UpdateStatus.Done);
        ViewUtils.runInHandlerThread(new Runnable() {
            
            @Override
            public void run() {
                updateProgressView.hide();
            }
        });
        LogUtils.i("update total time: %d", System.currentTimeMillis() - start);
    }

    /**
     * Sends message 106 without changing the status. The overlay is shown only if the status is
     * still not Done when the handler runs.
     */
    public void sendUpdateRequest() {
        if (EntryActivity.papaya != null && _pageDb != null) {
            if (EntryActivity.papaya.phone == null) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        if (_updateStatus != UpdateStatus.Done) {
                            updateProgressView.show();
                        }
                    }
                });
            }
            EntryActivity.papaya.send(106,
                    PapayaConfig.packageName, PapayaConfig.VERSION, _pageDb.getVersion());
        }
    }

    public void preSendUpdateRequest() {
        if (EntryActivity.papaya != null && _pageDb != null) {
            EntryActivity.papaya.send(111, PapayaConfig.packageName,
                    PapayaConfig.VERSION, _pageDb.getVersion());
            setUpdateStatus(UpdateStatus.In_Progress);
        }
    }

    /**
     * Ignored while an update is In_Progress, so a version notice during the startup request does
     * not start a second one; data[1] is the server's version.
     */
    public void checkUpdateRequest(final Vector data) {
        if (_updateStatus != UpdateStatus.In_Progress && data.size() > 1 && _pageDb != null) {
            int serverVersion = LangUtils.intValue(data.get(1));
            if (_pageDb.getVersion() != serverVersion) {
                sendUpdateRequest();
            }
        }
    }

    /**
     * clear resets the singleton, so the next getInstance seeds or reopens the database and sends
     * a fresh request, while the static overlay remains until replaced.
     */
    @Override
    public void clear() {
        if (EntryActivity.papaya != null) {
            EntryActivity.papaya.removeConnectionDelegate(this);
        }
        if (_pageDb != null) {
            _pageDb.close();
            _pageDb = null;
        }
        ourInstance = null;
    }

    @Override
    public void onConnectionEstablished() {
        LogUtils.i("onConnectionEstablished");
        // A status other than Undefined is only logged; the request is sent anyway and sets
        // In_Progress again.
        if (_updateStatus != UpdateStatus.Undefined) {
            LogUtils.w("other update status %d", _updateStatus);
        }
        preSendUpdateRequest();
    }

    @Override
    public synchronized void onConnectionLost() {
        // An interrupted update returns to Undefined, so checkUpdateRequest may ask again and
        // isReady stays false; Done is kept.
        if (_updateStatus == UpdateStatus.In_Progress) {
            setUpdateStatus(UpdateStatus.Undefined);
        }
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                updateProgressView.hide();
            }
        });
    }

    @Override
    public void onSessionIdUpdated(String oldSid, String sid) {
    }

    /**
     * True when local pages are disabled, when there is no page database, or once the update is
     * Done.
     */
    public boolean isReady() {
        return !PapayaConfig.ENABLE_LOCAL_PAGE_DB || _pageDb == null ||
                _updateStatus == UpdateStatus.Done;
    }
}
