/*
 * Downloads the game files that are missing or whose cached size differs from the size the server
 * lists, showing a progress bar with a text label over it. startDownload sends command 406 and
 * handleServerResponse turns the reply into a queue of requests. run drains that queue on a
 * background thread, and checkFinish reports success or failure once the queue is empty. The queue
 * and both byte counters are shared between the UI thread, the command handler and the download
 * thread. setClose stops the loop between reads.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.base.CustomDialog;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.game.GameCache;
import com.jalvedex.game.PapayaGameWebActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYUrlRequest;
import com.jalvedex.web.PapayaUrlConnection;
import com.jalvedex.web.PapayaWebCache;
import com.jalvedex.web.WebConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

public class GameDownloadView extends RelativeLayout implements PapayaThread.CmdHandler, PapayaUrlConnection.Delegate,
		Runnable {
	private int _id;
	private String _lang;
	private String _name;
	private ProgressBar _progressBar;
	private TextView _textView;
	/**
	 * Stays -1 until a 406 reply arrives; checkFinish hands it to downloadFinished on success.
	 */
	private int _serverVersion = -1;
	/**
	 * Sum of the server-listed sizes of the queued files, used as the progress bar maximum.
	 */
	private int _downloadSize = 0;
	/**
	 * Bytes actually received so far; both run and connectionFinished add to it.
	 */
	private int _downloadedSize = 0;
	/**
	 * Work queue: handleServerResponse fills it, run takes from its front, and checkFinish acts
	 * only once it is empty.
	 */
	private ArrayList<PPYUrlRequest> _requests = new ArrayList<PPYUrlRequest>();
	/**
	 * Any entry here turns completion into the failure path.
	 */
	private ArrayList<URL> _failedUris = new ArrayList<URL>();
	/**
	 * Volatile so a setClose call from another thread is seen by the read loop in run.
	 */
	private volatile boolean _close = false;

	public GameDownloadView(Context context) {
		super(context);
		setupViews();
	}

	public void startDownload(int id, String lang, String name) {
		_textView.setText(RR.string("startdown"));
		_id = id;
		_lang = lang;
		_name = name;
		// Registers for replies before sending, so the handler is in place when the 406 reply
		// comes back; the request carries the locally cached version.
		EntryActivity.papaya.registerCmds(this, 406);
		EntryActivity.papaya.send(406, Integer.valueOf(id), lang,

		EntryActivity.instance.getGameCache().getVersion()
				.getLocalVersion(_id, _lang));

	}

	private void setupViews() {
		_progressBar = new ProgressBar(getContext(), null,
				android.R.attr.progressBarStyleHorizontal);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		_progressBar.setLayoutParams(rlp);
		addView(_progressBar);

		_textView = new TextView(getContext());
		_textView.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		// Both children fill the layout, so the text is drawn over the bar; a zero colour keeps
		// the bar visible under it.
		_textView.setBackgroundColor(0);
		addView(_textView);
	}

	public boolean isClose() {
		return _close;
	}

	public void setClose(boolean close) {
		_close = close;
	}

	@Override
	public synchronized void handleServerResponse(Vector<Object> data) {
		// Replies to other commands are ignored.
		if (LangUtils.intValue(data.get(0)) == 406) {
			_id = LangUtils.intValue(data.get(1));
			_lang = (String) data.get(2);
			_serverVersion = LangUtils.intValue(data.get(3));
			Vector files = (Vector) data.get(4);
			GameCache gameCache = EntryActivity.instance.getGameCache();
			PapayaWebCache webCache = EntryActivity.instance.getWebCache();
			// files is a flat list of (path, type, size) triples, hence the step of 3. For
			// example, [a, 1, 3000, b, 0, 2000] yields two files.
			for (int i = 0; i < files.size(); i += 3) {
				String path = (String) files.elementAt(i);
				int type = LangUtils.intValue(files.elementAt(i + 1));
				int size = LangUtils.intValue(files.elementAt(i + 2));
				String key = path;
				// Type 1 is fetched from the web prefix; every other type is fetched from the game
				// resource prefix.
				String url = (type == 1) ? PapayaConfig.DEFAULT_WEB_PREFIX + path
						: PapayaConfig.DEFAULT_WEB_GAME_RES + path;
				PPYFileDescriptor fd;
				// web resources are cached under their full url
				if (type == 1)
					key = url;
				// Only type 0 is looked up in the game cache; every other type is looked up in the
				// web cache under key.
				if (type == 0)
					fd = gameCache.cacheOrBundleFD(path);
				else
					fd = webCache.cacheOrBundleFD(key, path);
				// A missing file gives -1, which never equals a non-negative listed size, so it is
				// queued; a cached file whose length differs is fetched again.
				int length = fd == null ? -1 : fd
						.length(EntryActivity.instance.getAssets());
				if (length != size) {
					PPYUrlRequest request = new PPYUrlRequest();
					request.setUrl(WebUtils.createURL(url, null));
					request.setCacheable(false);
					// The target file is the MD5 of path inside the web cache directory, whatever
					// the type.
					request.setSaveFile(new File(webCache.getCacheDir(), IOUtils
							.md5(path)));
					request.setConnectionType(WebConstants.CONNECTION_HTTP);
					request.setDelegate(this);
					_requests.add(request);
					_downloadSize += size;
				}
			}

			// All queued files are fetched one after another on a single thread. With sizes 3000
			// and 2000 the maximum is 5000 and the label reads 4KB, because the division
			// truncates.
			if (_requests.size() > 0) {
				new Thread(this).start();
				ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						_progressBar.setProgress(0);
						_progressBar.setMax(_downloadSize);
						_textView.setText(_downloadSize / 1024 + "KB to download");
					}
				});
			} else {
				// Nothing needs fetching, so with an empty failure list this goes straight to the
				// success path.
				checkFinish();
			}
		}
	}

	/**
	 * Does nothing while requests remain. Otherwise it posts the success or failure UI work to the
	 * handler thread, then unregisters on the calling thread.
	 */
	private void checkFinish() {
		if (_requests.isEmpty()) {
			if (_failedUris.isEmpty()) {
				ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						// Tells the page the game is ready; lang and name are escaped because they
						// are placed inside JavaScript string literals.
						PapayaGameWebActivity.instance()
								.getWebViewController().callJS(
										LangUtils
												.format(
														"gameDownloaded(%d, '%s', '%s');",
														_id,
														WebUtils
																.escapeJS(_lang),
														WebUtils
																.escapeJS(_name)));
						ViewUtils.removeFromSuperView(GameDownloadView.this);
						EntryActivity.instance.getGameCache().getVersion()
								.downloadFinished(_id, _lang,
										_serverVersion);
						CustomDialog.Builder customBuilder = new CustomDialog.Builder(
								PapayaGameWebActivity.instance());
						customBuilder.setTitle(EntryActivity.instance.getString(RR.string("note")));
						customBuilder.setMessage(RR
								.string("downfinish"));
						customBuilder
								.setPositiveButton(
										EntryActivity.instance.getString(RR.string("alert_button_ok")),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});

						customBuilder.create().show();
					}
				});
			} else {
				ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						ViewUtils.removeFromSuperView(GameDownloadView.this);
						EntryActivity.instance.getGameCache().getVersion()
								.downloadFailed(_id, _lang);
						CustomDialog.Builder customBuilder = new CustomDialog.Builder(
								PapayaGameWebActivity.instance());
						customBuilder.setMessage("Download failed");
						customBuilder.setTitle(EntryActivity.instance.getString(RR.string("note")));
						customBuilder
								.setPositiveButton(
										EntryActivity.instance.getString(RR.string("alert_button_ok")),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});

						customBuilder.create().show();
					}
				});
			}
			// Runs on both paths, so later 406 replies no longer reach this view.
			EntryActivity.papaya.unregisterCmd(this, 406);
		}
	}

	@Override
	public synchronized void connectionFailed(PapayaUrlConnection connection,
			int errcode) {
		// Records the failure and drops the request so the queue can empty and checkFinish can
		// conclude.
		_failedUris.add(connection.getRequest().getUrl());
		_requests.remove(connection.getRequest());
		checkFinish();
	}

	@Override
	public synchronized void connectionFinished(PapayaUrlConnection connection) {
		// Requests that are no longer queued, such as ones already taken by run, are ignored here.
		int index = _requests.indexOf(connection.getRequest());
		if (index != -1) {
			_requests.remove(index);
			if (connection.getDataLength() > 0) {
				_downloadedSize += connection.getDataLength();

				ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						_progressBar.setProgress(_downloadedSize);
						_textView.setText((_downloadSize - _downloadedSize) / 1024
								+ "KB to download");
					}
				});
			}
			checkFinish();
		}
	}

	@Override
	public void run() {
		// One 2 KB buffer is reused for every file; lastProgress marks the byte count of the last
		// UI update.
		byte[] buf = new byte[2048];
		int lastProgress = 0;
		while (!_requests.isEmpty() && !_close) {
			// Each request leaves the queue before it is fetched, so the queue is already empty
			// while the last file downloads; checkFinish after it then concludes.
			PPYUrlRequest request = _requests.remove(0);
			boolean succ = false;
			try {
				HttpURLConnection con = (HttpURLConnection) request.getUrl()
						.openConnection();

				// The session id header is sent only when a session exists.
				con.setRequestProperty("Connection","keep-alive");
				
				if (EntryActivity.papaya.sessionid != null) {
					con.setRequestProperty("papaya-sid",
							EntryActivity.papaya.sessionid);
				}
				InputStream is = null;
				OutputStream os = null;
				File outputFile = null;
				try {
					// A status other than 200 throws into the inner catch, leaving succ false.
					if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new Exception("invalid response code "
								+ con.getResponseCode() + " "
								+ request.getUrl());
					} else {
						is = con.getInputStream();
						File f = request.getSaveFile();
						// download into a temporary file, then move it into place
						outputFile = new File(f.getAbsolutePath() + ".tmp");
						os = new FileOutputStream(outputFile);
						while (!_close) {
							int len = is.read(buf);
							if (len == -1)
								break;
							os.write(buf, 0, len);
							_downloadedSize += len;
							// Limits UI posts to roughly one per 1024 bytes. For example, reads of
							// 2048 then 952 bytes post at 2048, and then skip until 3072 is
							// reached.
							if (_downloadedSize - lastProgress >= 1024) {
								lastProgress = _downloadedSize;

								ViewUtils
										.runInHandlerThread(new Runnable() {
											public void run() {
												_progressBar
														.setProgress(_downloadedSize);
												_textView
														.setText((_downloadSize - _downloadedSize) / 1024
																+ "KB to download");
											}
										});
							}
						}
						// When closed mid-file, f is left untouched and succ stays false.
						if (!_close) {
							IOUtils.deleteFile(f);
							// Success depends on the rename: the old f is deleted first and the
							// temporary file takes its name.
							succ = outputFile.renameTo(f);

							ViewUtils
									.runInHandlerThread(new Runnable() {
										public void run() {
											_progressBar
													.setProgress(_downloadedSize);
											_textView
													.setText((_downloadSize - _downloadedSize) / 1024
															+ "KB to download");
										}
									});
						}
					}
				} catch (Exception e) {
					LogUtils.e(e,"Error occurred in run() of GameDownloadView");
				} finally {
					IOUtils.close(is);
					IOUtils.close(os);
					// Always closes both streams and removes the temporary path; after a
					// successful rename nothing remains under that path.
					IOUtils.deleteFile(outputFile);
				}
			} catch (Exception e) {
				LogUtils.e(e,"Error occurred in run() of GameDownloadView 2");
			}
			// Every outcome other than a completed rename is recorded as a failure, including
			// stopping mid-file or an exception.
			if (!succ) {
				_failedUris.add(request.getUrl());
			}
			// Called after each file, but it acts only once the queue is empty.
			checkFinish();
		}
	}
}
