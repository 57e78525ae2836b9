/*
 * Sets up each home-screen widget instance the system asks to update, so that tapping its text
 * launches the app's entry activity. Config setup runs first, because the provider can be called
 * when no activity of the app is running.
 */
package com.jalvedex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;

public class PPYWidgetProvider extends AppWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		PapayaConfig.setup(context);
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
			RemoteViews views = new RemoteViews(context.getPackageName(), RR.layout("appwidget_provider"));
			// NEW_TASK is needed because the launch starts from a widget rather than an activity.
			// Every instance gets an equal PendingIntent, since the request code and intent are
			// the same.
			Intent intent = new Intent(context, EntryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(Intent.ACTION_MAIN);
			PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
			views.setOnClickPendingIntent(RR.id("appwidget_text"), pending);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
