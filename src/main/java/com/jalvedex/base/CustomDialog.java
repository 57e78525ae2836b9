package com.jalvedex.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The app's own alert-style dialog, drawn from layout "alertdialog": a title bar (icon, title,
 * replaceable background), a scrolling message, a custom view and up to three buttons. Parts may be
 * set before the dialog is created (subclasses set their view and buttons in the constructor or in
 * onCreate before super.onCreate) or while it shows. A button click calls its listener, which
 * dismisses the dialog when it is done with it; a button with no listener just dismisses it.
 */
public class CustomDialog extends Dialog {
	/** Button views by index: positive (-1), negative (-2), neutral (-3). */
	private static final String[] BUTTON_IDS = { "dialog_button_positive", "dialog_button_negative", "dialog_button_neutral" };

	private CharSequence title;
	private int titleBgRes;
	private int icon;
	private CharSequence message;
	private View view;
	private String[] buttonTexts = new String[3];
	private DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
	private boolean created = false;

	public CustomDialog(Context context) {
		super(context);
		// Must come before setContentView in onCreate, because the layout draws its own title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(RR.layout("alertdialog"));
		// Spans the screen's width; the height follows the content.
		getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Set before the update calls, because each of them returns early until the views exist.
		// Values set before this point were only stored, and are applied here.
		created = true;
		updateTitle();
		updateMessage();
		updateView();
		updateButtons();
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
		updateTitle();
	}

	public void setTitleBgRes(int resId) {
		titleBgRes = resId;
		updateTitle();
	}

	public void setIcon(int resId) {
		icon = resId;
		updateTitle();
	}

	public void setView(View view) {
		this.view = view;
		updateView();
	}

	/**
	 * whichButton is DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
	 */
	public void setButton(int whichButton, String text, DialogInterface.OnClickListener listener) {
		// Maps BUTTON_POSITIVE (-1) to 0, BUTTON_NEGATIVE (-2) to 1 and BUTTON_NEUTRAL (-3) to 2.
		// Any other value throws ArrayIndexOutOfBoundsException.
		buttonTexts[-whichButton - 1] = text;
		buttonListeners[-whichButton - 1] = listener;
		updateButtons();
	}

	/** Clicks of the buttons; a button's tag holds its whichButton. */
	private final View.OnClickListener buttonHandler = new View.OnClickListener() {
		public void onClick(View v) {
			// The tag was set in updateButtons, and it also picks the listener. The listener, not
			// this handler, decides whether to dismiss.
			int which = (Integer) v.getTag();
			DialogInterface.OnClickListener listener = buttonListeners[-which - 1];
			if (listener != null)
				listener.onClick(CustomDialog.this, which);
			else
				dismiss();
		}
	};

	private void updateTitle() {
		if (!created)
			return;
		View titleContent = findViewById(RR.id("dialog_title_content"));
		// The title bar shows if either a title or an icon is set. A titleBgRes of 0 keeps the
		// layout's own background.
		titleContent.setVisibility(title != null || icon != 0 ? View.VISIBLE : View.GONE);
		if (titleBgRes != 0)
			titleContent.setBackgroundResource(titleBgRes);
		((TextView) findViewById(RR.id("dialog_title"))).setText(title);
		ImageView iconView = (ImageView) findViewById(RR.id("dialog_icon"));
		if (icon != 0) {
			iconView.setImageResource(icon);
			iconView.setVisibility(View.VISIBLE);
		} else
			iconView.setVisibility(View.GONE);
	}

	private void updateMessage() {
		if (!created)
			return;
		((TextView) findViewById(RR.id("dialog_message"))).setText(message);
		// message is set only by Builder.create, so a null here means the Builder was given no
		// message and the area stays hidden.
		findViewById(RR.id("dialog_content")).setVisibility(message != null ? View.VISIBLE : View.GONE);
	}

	private void updateView() {
		if (!created)
			return;
		FrameLayout custom = (FrameLayout) findViewById(RR.id("dialog_custom_content"));
		// Cleared first, so a replaced view does not stay beside the new one. A view that already
		// has another parent makes addView throw.
		custom.removeAllViews();
		if (view != null) {
			custom.addView(view);
			custom.setVisibility(View.VISIBLE);
		} else
			custom.setVisibility(View.GONE);
	}

	private void updateButtons() {
		if (!created)
			return;
		boolean any = false;
		for (int i = 0; i < 3; i++) {
			Button b = (Button) findViewById(RR.id(BUTTON_IDS[i]));
			if (buttonTexts[i] != null) {
				b.setText(buttonTexts[i]);
				// Stores whichButton (-1, -2 or -3) for buttonHandler to read back.
				b.setTag(-i - 1);
				b.setOnClickListener(buttonHandler);
				b.setVisibility(View.VISIBLE);
				any = true;
			} else
				b.setVisibility(View.GONE);
		}
		// Hides the whole button bar when no button has text.
		findViewById(RR.id("dialog_button_content")).setVisibility(any ? View.VISIBLE : View.GONE);
	}

	/**
	 * Collects the parts of a CustomDialog; create() builds it. A list given by setItems or
	 * setAdapter becomes the dialog's view: picking a row calls the listener with the row's index,
	 * then dismisses the dialog.
	 */
	public static class Builder {
		private Context context;
		private CharSequence title;
		private CharSequence message;
		private int icon;
		private View view;
		private ListAdapter adapter;
		private DialogInterface.OnClickListener itemListener;
		private String positiveText, negativeText;
		private DialogInterface.OnClickListener positiveListener, negativeListener;
		private boolean cancelable = true;
		private DialogInterface.OnCancelListener cancelListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int resId) {
			title = context.getText(resId);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int resId) {
			message = context.getText(resId);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setIcon(int resId) {
			icon = resId;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
			// The list sits on the dialog's light background, so its rows take the light theme's
			// dark text.
			adapter = new ArrayAdapter<CharSequence>(new ContextThemeWrapper(context, android.R.style.Theme_Light),
					android.R.layout.simple_list_item_1, items);
			itemListener = listener;
			return this;
		}

		public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
			this.adapter = adapter;
			itemListener = listener;
			return this;
		}

		public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getString(resId), listener);
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			dialog.title = title;
			dialog.message = message;
			dialog.icon = icon;
			dialog.view = view;
			// A list replaces any view given to setView.
			if (adapter != null) {
				ListView list = new ListView(context);
				list.setAdapter(adapter);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// The listener gets the row's index; the dialog is dismissed after it
						// returns.
						itemListener.onClick(dialog, position);
						dialog.dismiss();
					}
				});
				dialog.view = list;
			}
			// Only buttons that have text are set. Before the dialog is created, setButton only
			// stores the text and listener.
			if (positiveText != null)
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
			if (negativeText != null)
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
			dialog.setCancelable(cancelable);
			// May be null; cancelling then only closes the dialog.
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}

		public CustomDialog show() {
			CustomDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
