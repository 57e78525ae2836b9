/*
 * ImageView that loads its bitmap from a URL through ResourceManager and fades it in over 667 ms.
 * loadUrl keeps at most one task, cancelling the previous one when the URL changes. onResult shows
 * only the current task's result or one with a null task, so a late reply for an old URL cannot
 * replace a newer image.
 */
package com.jalvedex.offerimpl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

public final class UrlImageView extends ImageView implements OfferTask.ResultCallback {
    private ImageTask loadTask;
    private String url;
    private AlphaAnimation fadeIn = null;
    
    public UrlImageView(Context context) {
        super(context);
        super.setScaleType(ImageView.ScaleType.FIT_CENTER);
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(667);
    }
    
    @Override
    protected final void onAnimationEnd() {
        super.onAnimationEnd();
        // Detaches the finished fade so it is not left set on the view.
        this.setAnimation(null);
    }

    @Override
    public final void onResult(OfferTask task, Object result) {
        Bitmap bitmap = (Bitmap)result;
        try {
            if(task == null || task == loadTask){
                this.setImageBitmap(bitmap);
                this.startAnimation(fadeIn);
                // Clearing loadTask marks the load as done, so a later URL change has nothing to
                // cancel.
                loadTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void loadUrl(String url){
        try {
            // Loading the same URL again does nothing, so rebinding neither blanks the view nor
            // restarts the load.
            if(null == this.url || !this.url.equals(url)){
                this.url = url;
                this.setImageBitmap(null);
                if(null != this.loadTask){
                    this.loadTask.cancel(true);
                    this.loadTask = null;
                }
                // A null or empty URL leaves the view blank with no task running.
                if(null != url && url.length() > 0 ){
                    this.loadTask = ResourceManager.getInstance().loadImage(this, url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
