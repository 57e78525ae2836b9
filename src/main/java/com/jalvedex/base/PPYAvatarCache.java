/*
 * Avatar storage cache that needs no setup or teardown and uses each key unchanged as its stored
 * name.
 */
package com.jalvedex.base;

import android.content.Context;

public class PPYAvatarCache extends PapayaStorageCache {
    protected PPYAvatarCache(String cacheDirName, Context context) {
        super(cacheDirName, context);
    }

    @Override protected void doClose() {
    }

    @Override protected boolean doInitCache() {
        return true;
    }

    @Override protected String keyToStoreName(String key) {
        return key;
    }
}
