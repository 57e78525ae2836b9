package com.flurry.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class r extends RelativeLayout {

    private static String b = "FlurryAgent";

    private n c;
    final y a;
    private String d;
    private int e;

    public r(Context context, n controller, y session,
            e adHook, int type, boolean moveTitleLeft) {
        super(context);

        // set the state
        this.c = controller;
        this.a = session;
        o item = session.b;
        this.e = type;

        switch (e) {
        case 1: {
            if (moveTitleLeft) {
                a(context, adHook, item, false);
            } else {
                a(context, adHook, item, true);
            }
            break;
        }
        case 2: {
            if (moveTitleLeft) {
                a(context, adHook, item, false);
            } else {
                a(context, adHook, item, true);
            }
            break;
        }
            default:
                break;
        }

        // set view to focusable to receive click events
        setFocusable(true);
    }

    private void a(Context context, e adHook, o item, boolean hasIcon) {

        this.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        if (adHook == null) {
            z.b(b, "Null ad hook");
            return;
        } else {
            z.d(b, "Ad hook: " + adHook);
        }
        c template = adHook.d;

        ImageView iconView = new ImageView(context);
        iconView.setId(1);
        AdImage logoImage = item.h;
        if (logoImage != null) {
            byte[] data = logoImage.d;
            Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);

            Bitmap output = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final int color = 0xff000000;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, image.getWidth(), image.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = h.a(context, 8);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(image, rect, rect, paint);

            if (Integer.parseInt(Build.VERSION.SDK) > 4) {
                BlurMaskFilter bmf = new BlurMaskFilter(3, BlurMaskFilter.Blur.OUTER);
                Paint ptBlur = new Paint();
                ptBlur.setMaskFilter(bmf);
                int[] offsetXY = new int[2];
                Bitmap bmOut = output.extractAlpha(ptBlur, offsetXY);
                bmOut = bmOut.copy(Bitmap.Config.ARGB_8888, true);
                canvas = new Canvas(bmOut);
                canvas.drawBitmap(output, -offsetXY[0], -offsetXY[1], null);
                output = bmOut;
            }

            iconView.setImageBitmap(output);
            h.a(context, iconView, h.a(context, template.m),
                    h.a(context, template.n));
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        AdImage bgImage = c.a(template.c);
        if (bgImage != null) {
            byte[] data = bgImage.d;
            Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);

            Drawable bg = null;
            if (NinePatch.isNinePatchChunk(image.getNinePatchChunk())) {
                bg = new NinePatchDrawable(image, image.getNinePatchChunk(), new Rect(0, 0, 0, 0),
                        null);
            } else {
                bg = new BitmapDrawable(image);
            }
            this.setBackgroundDrawable(bg);
        }

        TextView titleView = new TextView(context);
        titleView.setId(5);
        titleView.setPadding(0, 0, 0, 0);

        TextView descView = new TextView(context);
        descView.setId(3);
        descView.setPadding(0, 0, 0, 0);

        if (hasIcon) {
            titleView.setTextColor(template.f);
            titleView.setTextSize(template.e);
            titleView.setText(new String("\u2022 " + template.b));
            titleView.setTypeface(
                    Typeface.create(template.d, Typeface.NORMAL));

            descView.setTextColor(template.i);
            descView.setTextSize(template.h);
            descView.setTypeface(
                    Typeface.create(template.g, Typeface.NORMAL));
            descView.setText(item.d);
        } else {
            titleView.setId(3);
            titleView.setText(item.d);
            titleView.setTextColor(template.i);
            titleView.setTextSize(template.h);
            titleView.setTypeface(
                    Typeface.create(template.g, Typeface.NORMAL));

            descView.setId(4);
            descView.setText(item.c);
            descView.setTextColor(template.l);
            descView.setTextSize(template.k);
            descView.setTypeface(
                    Typeface.create(template.j, Typeface.NORMAL));
        }

        // add views
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ImageView sdView = new ImageView(context);
        addView(sdView, params);

        int paddingX = (template.o << 1) + template.m;
        paddingX = template.q - paddingX;

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.setMargins(template.o, template.p, paddingX, 0);
        addView(iconView, params);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_TOP, iconView.getId());
        params.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        params.setMargins(0, 0, 0, 0);
        addView(titleView, params);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        params.addRule(RelativeLayout.BELOW, titleView.getId());
        params.setMargins(0, -2, 0, 0);
        addView(descView, params);
    }

    final void a(String trackingData) {

        this.d = trackingData;
    }

    /**
     * Appends the tracking data and the current time to the url.
     */
    final String b(String adUrl) {

        return adUrl + this.d + System.currentTimeMillis();
    }
}
