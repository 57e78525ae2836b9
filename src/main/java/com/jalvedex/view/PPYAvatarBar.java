/*
 * Builds a horizontally scrolling row of cells, each holding a lazily loaded avatar and an
 * optional caption, over a page's web view. Every refreshWithCtx call discards the previous cells
 * and builds new ones from the context's items. Selection is a single index, drawn as the
 * background of the matching cell. A tap selects the cell and hands the item's action script to
 * the web view set by setWebView.
 */
package com.jalvedex.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A scrolling row of avatars over a page, from {"items": [{"icon", "text", "action"}], "selected":
 * index}; icons are taken relative to the page URL. A tap selects the item and runs its "action".
 */
public class PPYAvatarBar extends HorizontalScrollView implements View.OnClickListener {
  /**
   * Stays null until setWebView is called; until then taps still select an item but run no action.
   */
  private PPYWebView   _webView;
  private LinearLayout _itemsView;
  private JSONArray    _itemsCtx;
  /**
   * -1 means no selection. It is not range-checked, so an index past the last cell (e.g. 5 with
   * three cells) highlights no cell.
   */
  private int          _selectedIndex = -1;

  /**
   * Filled in step with _avatars, so element i of each belongs to item i; the empty-list path adds
   * to neither.
   */
  private ArrayList<View>             _cells = new ArrayList<View>();
  private ArrayList<PPYLazyImageView> _avatars = new ArrayList<PPYLazyImageView>();

  public PPYAvatarBar(Activity activity) {
    super(activity);
    setHorizontalScrollBarEnabled(false);
    _itemsView = new LinearLayout(activity);
    _itemsView.setOrientation(LinearLayout.HORIZONTAL);
    _itemsView.setGravity(Gravity.CENTER_VERTICAL);
    addView(_itemsView, new HorizontalScrollView.LayoutParams(HorizontalScrollView.LayoutParams.WRAP_CONTENT,
        HorizontalScrollView.LayoutParams.FILL_PARENT));
  }

  public void setWebView(PPYWebView webView) {
    _webView = webView;
  }

  public void refreshWithCtx(JSONObject ctx, URL baseUrl) {
    // Must run before _avatars is cleared, or the previous avatars' pending loads could no longer
    // be reached to stop them.
    clearResources();
    _itemsView.removeAllViews();
    _cells.clear();
    _avatars.clear();

    Context context = getContext();
    _itemsCtx = WebUtils.getJsonArray(ctx, "items");
    if (_itemsCtx == null || _itemsCtx.length() == 0) {
      TextView empty = new TextView(context);
      empty.setText(context.getString(RR.string("avatarbar_empty")));
      empty.setPadding(ViewUtils.rp(8), 0, ViewUtils.rp(8), 0);
      _itemsView.addView(empty);
    } else {
      for (int i = 0; i < _itemsCtx.length(); i++) {
        JSONObject itemCtx = WebUtils.getJsonObject(_itemsCtx, i);

        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(ViewUtils.rp(4), ViewUtils.rp(4), ViewUtils.rp(4), ViewUtils.rp(4));
        // The tag holds the item's index, which onClick reads back to find the same item in
        // _itemsCtx.
        cell.setTag(i);
        cell.setOnClickListener(this);

        PPYLazyImageView avatar = new PPYLazyImageView(context);
        // A relative icon path is resolved against the page URL passed in.
        avatar.setImageUrl(WebUtils.getJsonString(itemCtx, "icon"), baseUrl);
        cell.addView(avatar, new LinearLayout.LayoutParams(ViewUtils.rp(48), ViewUtils.rp(48)));

        String text = WebUtils.getJsonString(itemCtx, "text");
        if (text != null) {
          TextView textView = new TextView(context);
          textView.setText(text);
          textView.setSingleLine(true);
          textView.setEllipsize(TextUtils.TruncateAt.END);
          textView.setMaxWidth(ViewUtils.rp(56));
          cell.addView(textView);
        }

        _itemsView.addView(cell);
        _cells.add(cell);
        _avatars.add(avatar);
      }
    }
    // Applied after the cells exist so their backgrounds get painted; a missing "selected" gives
    // -1, leaving every cell unselected.
    selectButton(WebUtils.getJsonInt(ctx, "selected", -1), true);
  }

  /**
   * Stops the avatar loads still pending.
   */
  public void clearResources() {
    for (PPYLazyImageView avatar : _avatars)
      avatar.setImageUrl(null);
  }

  public int getSelectedIndex() {
    return _selectedIndex;
  }

  /**
   * Selecting an item moves the selection to it; unselecting clears it only from that item.
   */
  public void selectButton(int index, boolean selected) {
    if (selected)
      _selectedIndex = index;
    else if (index == _selectedIndex)
      _selectedIndex = -1;

    // Repaints every cell, so the previously selected one is reset to the default background.
    for (int i = 0; i < _cells.size(); i++)
      _cells.get(i).setBackgroundResource(RR.drawable(i == _selectedIndex ? "avatar_selected" : "avatar_item_default"));
  }

  public void scrollToItem(int index, boolean animated) {
    if (index >= 0 && index < _cells.size()) {
      // The cell's left edge within the row is the scroll offset that brings it to the bar's left
      // edge.
      int x = _cells.get(index).getLeft();
      if (animated)
        smoothScrollTo(x, 0);
      else
        scrollTo(x, 0);
    }
  }

  @Override
  public void onClick(View view) {
    int index = (Integer) view.getTag();
    selectButton(index, true);
    // Uses the same _itemsCtx the cells were built from, so the tag index lines up with the item.
    String action = WebUtils.getJsonString(WebUtils.getJsonObject(_itemsCtx, index), "action");
    if (action != null && action.length() > 0 && _webView != null)
      _webView.callJS(action);
  }
}
