package com.jalvedex.web;

import com.jalvedex.base.EntryActivity;

/**
 * Tab 6, which has no menu item: native screens open any page in it through view(), e.g.
 * "static_home?uid=N" for a user's home page.
 */
public class PapayaOtherWebActivity extends PapayaWebActivity {
    /** The page last asked for; a freshly created tab opens it as its init URL. */
    private static String _page;

    /**
     * Shows tab 6 with the page (a page key or URL). A tab already created gets the page pushed
     * on its history; a new one opens it as its first page.
     */
    public static void view(String page) {
        _page = page;
        PapayaWebActivity existing = web_activities.get(PapayaOtherWebActivity.class);
        EntryActivity.instance.setCurrentTab(6);
        if (existing != null) {
            existing.openUrl("papaya://slidenewpage?" + page);
        }
    }

    @Override
    protected String getInitUrl() {
        return _page;
    }
}
