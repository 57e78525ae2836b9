/*
 * Shows a full-screen camera preview and captures a JPEG when the preview is tapped or a centre,
 * enter or camera key is pressed. It then hands the bytes back to the caller. The inner Preview
 * owns the Camera while its surface exists: it opens the camera when the surface is created, sizes
 * and starts the preview when the surface changes, and releases it when the surface is destroyed.
 * The activity sends capture requests to that camera and keeps the result in _data. The options
 * menu then either returns the result with RESULT_OK or drops it and resumes previewing.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;

public class PapayaWebCameraActivity extends Activity implements Camera.PictureCallback {
	
	/**
	 * Created in onCreate; its camera field is null until the surface exists, and again after the
	 * surface is destroyed.
	 */
	private Preview preview;
	
	/**
	 * Last captured JPEG; it is non-null only between onPictureTaken and a restart, and it decides
	 * whether the menu shows.
	 */
	private byte[] _data;
	
	class Preview extends SurfaceView implements SurfaceHolder.Callback {
		SurfaceHolder _holder;
		Camera camera;
		
		Preview(Context context) {
			super(context);
			_holder = getHolder();
			_holder.addCallback(this);
			_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		@Deprecated
		private void matchOrientation(int orientation) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				try {
					Camera.Parameters params = camera.getParameters();
					params.set("rotation", 90);
					camera.setParameters(params);
				} catch (Exception e) {
					LogUtils.w("Failed to set picture parameters: " + e);
				}
				try {
					Camera.Parameters params = camera.getParameters();
					params.set("orientation", "portrait");
					camera.setParameters(params);
				} catch (Exception e) {
					LogUtils.w("Failed to set picture parameters: " + e);
				}
			}
		}
		
		public void surfaceCreated(SurfaceHolder holder) {
			// Opens the default back-facing camera. The picture settings and the display binding
			// sit in separate try blocks, so a device that rejects a parameter still gets a
			// preview.
			camera = Camera.open();
			try {
				Camera.Parameters params = camera.getParameters();
				// JPEG quality is on a 1 to 100 scale, so 60 trades some detail for smaller byte
				// arrays.
				params.set("jpeg-quality", 60);
				params.setPictureFormat(PixelFormat.JPEG);
				camera.setParameters(params);
			} catch (Exception e) {
				LogUtils.w("Failed to set picture parameters: " + e);
			}
			try {
				camera.setPreviewDisplay(holder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The preview is stopped before release, and the field is nulled, so a later
			// takePicture fails inside its try and shows a toast.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			try {
				// Both the preview and the picture ask for the exact surface size, each in its own
				// try, so an unsupported size for one does not block the other; startPreview runs
				// either way.
				Camera.Parameters params = camera.getParameters();
				params.setPreviewSize(w, h);
				camera.setParameters(params);
			} catch (Exception e) {
				LogUtils.w("Failed to set preview size: " + e);
			}
			try {
				Camera.Parameters params = camera.getParameters();
				params.setPictureSize(w, h);
				camera.setParameters(params);
			} catch (Exception e) {
				LogUtils.w("Failed to set picture size: " + e);
			}
			camera.startPreview();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens, and returning false while no capture is held
		// keeps it from showing at all.
		menu.clear();
		onCreateOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu) && _data != null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu builds the menu again each time it opens, so the items are there
		// only while a capture is held (and no menu shows while previewing).
		if (_data != null) {
			menu.add(1, 1, 0, RR.string("web_camera_menu_save"))
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// The JPEG bytes go back to the starting activity under the extra key bytes.
					setResult(RESULT_OK, new Intent().putExtra("bytes", _data)); //$NON-NLS-1$
					finish();
					return true;
				}
			});
			menu.add(1, 1, 0, RR.string("web_camera_menu_restart"))
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// The camera stops previewing after a capture, so it is restarted here.
					// Clearing _data and invalidating the menu makes the next preparation hide
					// these items.
					preview.camera.startPreview();
					_data = null;
					invalidateOptionsMenu();
					return true;
				}
			});
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preview = new Preview(this);
		setContentView(preview);
		preview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				takePicture();
			}
		});
	}

	private void takePicture() {
		try {
			// Only the JPEG callback is passed, so onPictureTaken receives compressed bytes. A
			// call while the camera is closed or capture fails throws, and the error is shown as a
			// toast.
			preview.camera.takePicture(null, null, this);
		} catch (Exception e) {
			Toast.makeText(this, "Failed to take picture: " + e, Toast.LENGTH_SHORT).show(); //$NON-NLS-1$
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Centre, enter and the hardware camera key all capture and are consumed; other keys fall
		// through.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_CAMERA) {
			takePicture();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onPictureTaken(byte[] data, Camera camera) {
		// The menu opens at once so save or retake is offered as soon as the picture arrives.
		_data = data;
		this.openOptionsMenu();
	}
}
