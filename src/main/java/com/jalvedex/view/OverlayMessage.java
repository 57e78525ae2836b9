package com.jalvedex.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;

import com.jalvedex.utils.CancelableTask;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

/**
 * Show a view in an overlay layer, support sliding animation, click to hide etc
 */
@SuppressWarnings("deprecation")
public class OverlayMessage extends FrameLayout implements View.OnClickListener {

	/** timeout used for auto hide, default value */
	public static final int DEFAULT_TIMEOUT = 5000;
	
	/** view for child view in this layout */
	protected View childView;
	/** @ref WindowManager used to add this view to an overlay layer */
	protected WindowManager wm;
	/** timeout used for auto hide, wait #hideTimeout to hide this message */
	protected int hideTimeout;
	/** 
	 * Layout gravity, where to show this layout, available values are
	 * 		 Gravity.TOP
	 * 		Gravity.BOTTOM
	 * 		Gravity.LEFT
	 * 		Gravity.RIGHT
	 *		Gravity.CENTER
	 *		Gravity.CENTER_VERTICAL
	 *		Gravity.CENTER_HORIZONTAL
	 *		You may use combination of gravity values
	 */
	protected int gravity = Gravity.TOP;
	
	/** overlay layer alpha */
	protected float alpha = 0.95f;
	
	/** listen for click on this view */
	protected View.OnClickListener onClickListener;
	
	/** delay task, to auto hide this view */
	protected HideTask hideTask;
	
	/**
	 * Create a new overlay message view instance wrapping #childView
	 */
	public OverlayMessage(Context context, View childView) {
		super(context);
		hideTimeout = DEFAULT_TIMEOUT;
		try {
			// If this fails wm stays null and show() adds nothing to the screen, though the
			// auto-hide timer is still scheduled.
			wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		} catch(Exception e) {
			LogUtils.w("Failed to get WindowManager");
		}
		this.childView = childView;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(childView, lp);
		// The click listener on the superclass is always this object; setOnClickListener below
		// only stores the caller's listener, which onClick runs after hiding.
		super.setOnClickListener(this);
	}

	public void setOnClickListener(View.OnClickListener l) {
		onClickListener = l;
	}
	
	public int getGravity() {
		return this.gravity;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	/**
	 * @return wait time to hide this overlay message
	 */
	public int getHideTimeout() {
		return hideTimeout;
	}
	
	/**
	 * Set wait time to hide this overlay message, if set to zero,
	 * this layout will not hide till you called {@link #hide()} method
	 */
	public void setHideTimeout(int hideTimeout) {
		this.hideTimeout = hideTimeout;
	}
	
	/**
	 * Show this view 
	 */
	public void show() {
		show(null);
	}
	
	/**
	 * Show this layout on different context
	 */
	public void show(Context context) {
		try {
			// Removing first lets show() be called again while visible without adding the same
			// view to the window manager twice.
			if (getParent() != null) {
				wm.removeView(this);
			}
		} catch(Exception e) {
			
		}
		if (context != null) {
			try {
				this.wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			} catch(Exception e) {
			}
		}
		try {
			if (wm != null) {
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.width = LayoutParams.WRAP_CONTENT;
				lp.height = LayoutParams.WRAP_CONTENT;
				lp.verticalMargin = (float) .08;
				lp.alpha = this.alpha;
				lp.gravity = gravity;
				lp.windowAnimations = android.R.style.Animation_Toast;
				// translucent layout
				lp.format = PixelFormat.TRANSLUCENT;
				// layout above all normal ui
				lp.type = WindowManager.LayoutParams.TYPE_TOAST;
	
				wm.addView(this, lp);
			}
		} catch (Exception e) {
			
		}

		
		// Any earlier hide timer is cancelled so a repeated show() restarts the countdown instead
		// of hiding early.
		CancelableTask.cancelTask(hideTask);
		// A timeout of zero or less schedules nothing, so the message stays until hide() is
		// called.
		if (hideTimeout > 0) {
			hideTask = new HideTask();
			ViewUtils.postDelayed(hideTask, hideTimeout);
		}
	}
	
	/**
	 * Hide this view
	 */
	public void hide() {
		CancelableTask.cancelTask(hideTask);
		try {
			// Without a parent the view is not in the window manager, and removeView would throw.
			if (wm != null && getParent() != null) {
				wm.removeView(this);
			}
		} catch (Exception e) {
			
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		try {
			super.onAttachedToWindow();
		if ( childView != null && wm != null) {
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.width = LayoutParams.WRAP_CONTENT;
			lp.height = LayoutParams.WRAP_CONTENT;
			lp.gravity = this.gravity;
			lp.windowAnimations = android.R.style.Animation_Toast;
			lp.verticalMargin = (float) 0.08;
			// translucent layout
			lp.format = PixelFormat.TRANSLUCENT;
			// These flags let touches outside the overlay reach the windows below and keep the
			// overlay from taking focus.
			lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			lp.alpha = alpha;
			
			// update our self
			wm.updateViewLayout(this, lp);
			// The slide direction follows the gravity, so a top message slides in from the top.
			Animation anim = ViewUtils.makeSlideAnimation(this.gravity);
			anim.setDuration(667);
			LayoutAnimationController lac = new LayoutAnimationController(anim);
			setLayoutAnimation(lac);
			// run animation 
			startLayoutAnimation();
		}
		} catch(Exception e) {
		
		}
	}
	
	@Override
	public void onClick(View v) {
		try {
			hide();
			if (onClickListener != null) {
				onClickListener.onClick(this);
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Auto hide runner, hides this view
	 */
	private class HideTask extends CancelableTask {

		@Override
		protected void runTask() {
			hide();
		}
	}
	
}
