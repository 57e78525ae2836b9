package com.jalvedex.offerimpl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offer wall: a full-screen list of the offers the server lists for a user, fetched page
 * after page; tapping an offer opens its url.
 */
public final class OfferWallDialog extends Dialog implements OfferTask.ResultCallback, AdapterView.OnItemClickListener {
  private final String userId;
  private final OfferParseConfig config = new OfferParseConfig();
  private final OfferGroup group = new OfferGroup();
  private final OfferAdapter adapter = new OfferAdapter();
  private final LoadingView loadingView;

  /**
   * Loading starts at once from page 0. The spinner stays until the last page arrives or a page
   * fails.
   */
  public OfferWallDialog(Activity activity, String userId) {
    super(activity, android.R.style.Theme_NoTitleBar);
    this.userId = userId;
    FrameLayout frame = new FrameLayout(activity);
    ListView list = new ListView(activity);
    list.setAdapter(adapter);
    list.setOnItemClickListener(this);
    frame.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    loadingView = new LoadingView(activity);
    frame.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    setContentView(frame);
    loadPage(0);
  }

  private void loadPage(int page) {
    // A LinkedHashMap keeps user_id before page in the query string.
    Map query = new LinkedHashMap(2);
    query.put("user_id", userId);
    query.put("page", String.valueOf(page));
    // forServer false gives a plain query string with OffersSdk.authQuery appended, not the
    // encrypted access form.
    String path = OfferWebUtils.buildUrlWithOptions("offers", query, false, true);
    // The task holds this dialog only weakly as its callback.
    new OfferListTask(config, this, OfferWebUtils.resolveUrl(path, OfferUrls.offerUrl).toString(), page).execute(new Void[0]);
  }

  @Override
  public final void onResult(OfferTask task, Object result) {
    // Null means the page failed, and loading stops with the offers shown so far.
    OfferPage page = (OfferPage) result;
    if (page != null) {
      group.offers.addAll(page.offers);
      // Each page overwrites the count, so the latest response wins.
      group.pageCount = page.totalPages;
      adapter.notifyDataSetChanged();
      // Pages load strictly one after another: the next is requested only once this one arrives,
      // and not after the dialog is closed. With totalPages 3, pages 0, 1 and 2 load, then the
      // spinner hides.
      if (isShowing() && page.index + 1 < page.totalPages) {
        loadPage(page.index + 1);
        return;
      }
    }
    loadingView.setVisibility(View.GONE);
  }

  @Override
  public final void onItemClick(AdapterView parent, View view, int position, long id) {
    // The position indexes group.offers directly, because the adapter shows the offers in that
    // order.
    UiUtils.openUrl(getContext(), ((Offer) group.offers.get(position)).url);
  }

  static final class OfferRow extends LinearLayout {
    final UrlImageView icon;
    final TextView name;
    final TextView description;
    final TextView points;

    OfferRow(Context context) {
      super(context);
      setGravity(Gravity.CENTER_VERTICAL);
      setPadding(UiUtils.dipToPx(5), UiUtils.dipToPx(5), UiUtils.dipToPx(5), UiUtils.dipToPx(5));
      icon = new UrlImageView(context);
      addView(icon, new LinearLayout.LayoutParams(UiUtils.dipToPx(48), UiUtils.dipToPx(48)));
      LinearLayout texts = new LinearLayout(context);
      texts.setOrientation(LinearLayout.VERTICAL);
      name = new TextView(context);
      name.setTypeface(Typeface.DEFAULT_BOLD);
      texts.addView(name);
      description = new TextView(context);
      texts.addView(description);
      // Width 0 with weight 1 lets the texts take whatever space the icon and points leave.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      lp.leftMargin = UiUtils.dipToPx(5);
      addView(texts, lp);
      points = new TextView(context);
      points.setTypeface(Typeface.DEFAULT_BOLD);
      addView(points);
    }
  }

  final class OfferAdapter extends BaseAdapter {
    @Override
    public final int getCount() {
      return group.offers.size();
    }

    @Override
    public final Object getItem(int position) {
      return group.offers.get(position);
    }

    @Override
    public final long getItemId(int position) {
      return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
      // Rows are recycled, so every field is set again below and nothing from the previous offer
      // remains.
      OfferRow row = convertView == null ? new OfferRow(parent.getContext()) : (OfferRow) convertView;
      Offer offer = (Offer) group.offers.get(position);
      row.icon.loadUrl(offer.iconUrl);
      row.name.setText(offer.name);
      // The description is passed through truncate with 60 to keep rows short.
      row.description.setText(OfferUtils.truncate(offer.shortDescription, 60));
      row.points.setText(offer.pointsText);
      return row;
    }
  }
}
