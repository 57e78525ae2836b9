package com.jalvedex.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalvedex.base.CustomDialog;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.PPYUrlRequest;
import com.jalvedex.web.PapayaUrlConnection;
import com.jalvedex.web.PapayaWebCache;

public class PhotoViewDialog extends CustomDialog implements
		DialogInterface.OnClickListener, PapayaUrlConnection.Delegate {
	private ProgressBar _progress;
	private ImageView _photo;
	private PPYUrlRequest _request;
	
	public PhotoViewDialog(Context context) {
		super(context);
	}

	public void loadRequest(String papayaUri){
		_photo.setImageBitmap(null);
		if (papayaUri != null) {
			PapayaWebCache webCache = EntryActivity.instance.getWebCache();
			if (_request != null) {
				_request.setDelegate(null);
				webCache.removeRequest(_request);
			}
			_request = new PPYUrlRequest();
			PPYFileDescriptor ppyfd = webCache.fdFromPapayaUri(papayaUri, null, _request);
			if (ppyfd != null) {
				_progress.setVisibility(View.GONE);
				_photo.setVisibility(View.VISIBLE);
				AssetManager am = EntryActivity.instance.getAssets();
				_photo.setImageBitmap(ViewUtils.bitmapFromFD(ppyfd, am));
				_request = null;
			} else {
				_request.setDelegate(this);
				_request.setCacheable(true);
				webCache.insertRequest(_request);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater factory = LayoutInflater.from(getContext());
		final View photoView = factory.inflate(RR.layout("photoview"), null);
		photoView.setBackgroundColor(0xffffffff);
		_photo = (ImageView)photoView.findViewById(RR.id("photo"));
		_photo.setVisibility(View.GONE);
		_progress = (ProgressBar)photoView.findViewById(RR.id("progress"));
		_progress.setVisibility(View.VISIBLE);
		setView(photoView);
		setButton(DialogInterface.BUTTON_POSITIVE, 
				EntryActivity.instance.getString(RR.	string("close")), 
				this);
		super.onCreate(savedInstanceState);
	}

	public void onClick(DialogInterface dialog, int id) {
		ChatActivity.instance.getParent().removeDialog(2);
	}
	
	public void connectionFailed(PapayaUrlConnection conn, int status) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				_progress.setVisibility(View.GONE);
				_request = null;
			}
		});
	};

	public void connectionFinished(PapayaUrlConnection conn) {
		final byte[] data = conn.getData();
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				_progress.setVisibility(View.GONE);
				_photo.setVisibility(View.VISIBLE);
				Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length); 
				// undecodable data yields no bitmap
				if (b != null) {
					_photo.setLayoutParams(new FrameLayout.LayoutParams(b.getWidth(), b.getHeight()));
					_photo.setImageBitmap(b);
				}
			}
		});
	};
}
