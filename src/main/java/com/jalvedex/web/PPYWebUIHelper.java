/*
 * Keeps a registry of native UI objects created for a web page, grouped first by an integer kind
 * from Type and then by a string id. Callers add, look up and remove objects by kind and id, and
 * the bulk methods walk the registry to change visibility, detach objects from their parent view
 * or tear everything down. Ids containing "__p" mark persistent objects that
 * removeNonPersistFromSuperview leaves in place. Apart from updateViewsVisibility, the bulk loops
 * scan only kinds 1 through Type.Max - 1.
 */
package com.jalvedex.web;

import android.content.DialogInterface;

import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

public class PPYWebUIHelper implements Clearable {

    /**
     * Kind codes run from 1 to 12; Max is one past the last and serves as the loop bound.
     */
    public static class Type {
        public static final int Menu = 1;
        public static final int AvatarBar = 2;
        public static final int Indicator = 3;
        public static final int Activity = 4;

        public static final int ExchangeChips = 5;
        public static final int Horibar = 6;
        public static final int Selector_Dialog = 7;
        public static final int AlertView = 8;
        
        public static final int Facebook_Login_Button = 9;
        public static final int WebView = 10;
        public static final int InputView = 11;
        public static final int Multi_InputView = 12;
        public static final int Max = 13;
    }

    /**
     * The outer key is a Type value and the inner key is the caller's uiid; inner maps are created
     * on first add and are never removed from the outer map.
     */
    private HashMap<Integer, HashMap<String, Object>> _uiMap;

    public PPYWebUIHelper() {
        _uiMap = new HashMap<Integer, HashMap<String, Object>>();
    }

    public void updateViewsVisibility(int visibility) {
        Collection<HashMap<String, Object>> map_set = _uiMap.values();
        for (HashMap<String, Object> map : map_set) {
            for (Object view : map.values()) {
                ViewUtils.setVisibility(view, visibility);
            }
        }
    }

    public void addView(int type, String uiid, Object view) {
        HashMap<String, Object> usrData = _uiMap.get(type);
        if (usrData == null) {
            usrData = new HashMap<String, Object>();
            _uiMap.put(type, usrData);
        }

        // Duplicate ids are not replaced: the first object stays registered and the new one is
        // only logged.
        if (usrData.containsKey(uiid)) {
            LogUtils.w("UI existed, type %d, uiid %s, ui %s", type, uiid, view);
        } else {
            usrData.put(uiid, view);
        }
    }

    /**
     * Returns null both for an unknown kind and for an unknown id.
     */
    public Object findView(int type, String uiid) {
        Object ret = null;

        HashMap<String, Object> usrData = _uiMap.get(type);
        if (usrData != null) {
            ret = usrData.get(uiid);
        }

        return ret;
    }

    public void removeView(int type, String uiid) {
        HashMap<String, Object> usrData = _uiMap.get(type);
        if (usrData != null)
            usrData.remove(uiid);
    }

    /**
     * Objects are detached from their parent but stay registered, so findView still returns them.
     */
    public void removeNonPersistFromSuperview() {
        for (int type = 1; type < Type.Max; type++) {
            HashMap<String, Object> usrData = _uiMap.get(type);
            if (usrData != null) {
                Set<Entry<String, Object>> entrySet = usrData.entrySet();
                for (Entry<String, Object> entry : entrySet) {
                    String key = entry.getKey();
                    if (key.contains("__p")) {
                        continue;
                    }

                    Object view = entry.getValue();
                    ViewUtils.removeFromSuperView(view);
                }
            }
        }
    }

    /**
     * Detaches only the ids that are listed in persistent_items and do not contain "__p". For
     * example, with the list {"a", "b__p"}, "a" is detached, while "b__p" and any unlisted id stay
     * attached.
     */
    public void removeNonPersistentFromSuperviewInSet(Collection<String> persistent_items) {
        for (int type = 1; type < Type.Max; type++) {
            HashMap<String, Object> usrData = _uiMap.get(type);
            if (usrData != null) {
                Set<Entry<String, Object>> entrySet = usrData.entrySet();
                for (Entry<String, Object> entry : entrySet) {
                    String key = entry.getKey();
                    if (persistent_items.contains(key) && (!key.contains("__p"))) {
                        Object view = entry.getValue();
                        ViewUtils.removeFromSuperView(view);
                    }
                }
            }
        }
    }

    public void removeAllFromSuperview() {
        for (int type = 1; type < Type.Max; type++) {
            HashMap<String, Object> usrData = _uiMap.get(type);
            if (usrData != null) {
                Set<Entry<String, Object>> entrySet = usrData.entrySet();
                for (Entry<String, Object> entry : entrySet) {
                    Object view = entry.getValue();
                    ViewUtils.removeFromSuperView(view);
                }
            }
        }
    }

    /**
     * Detaches every Type.Activity object without unregistering it.
     */
    public void hideLoadingViews() {
        HashMap<String, Object> usrData = _uiMap.get(Type.Activity);
        if (usrData != null) {
            for (Object view : usrData.values()) {
                ViewUtils.removeFromSuperView(view);
            }
        }
    }

    /**
     * Each object is detached, cleared if it is Clearable and dismissed if it is a
     * DialogInterface; an exception from one object is printed and the loop moves on to the next.
     * The inner maps are emptied afterwards, so the kinds stay registered with no objects.
     */
    public void clear() {
        for (int type = 1; type < Type.Max; type++) {
            HashMap<String, Object> usrData = _uiMap.get(type);
            if (usrData != null) {
                Set<Entry<String, Object>> entrySet = usrData.entrySet();
                for (Entry<String, Object> entry : entrySet) {
                    try {
                        ViewUtils.removeFromSuperView(entry.getValue());
                        if (entry.getValue() instanceof Clearable)
                            ((Clearable) entry.getValue()).clear();
                        if (entry.getValue() instanceof DialogInterface)
                            ((DialogInterface) entry.getValue()).dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                usrData.clear();
            }
        }
    }
}
