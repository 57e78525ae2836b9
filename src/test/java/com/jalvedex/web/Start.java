package com.jalvedex.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.login.PapayaLoginWebActivity;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test): mvn -B test -Dtest=Start [-Dphone=N -Dpassword=P]. Starts the stand-in
 * server, launches the app, logs in as the login page's script would when a phone and password
 * are given, then writes target/screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    EntryActivity entry = App.launch(new Intent());
    // Done either at the login page or when a session already exists; the result is not checked.
    App.waitFor(() -> PapayaLoginWebActivity.instance() != null || EntryActivity.papaya.sessionid != null, 20000);
    String phone = System.getProperty("phone");
    // The login is tried only when a phone is given and the login page is up.
    if (phone != null && PapayaLoginWebActivity.instance() != null) {
      App.script(PapayaLoginWebActivity.instance()).login_pwd_(phone, System.getProperty("password", ""));
      // The condition never holds, so this is a fixed five-second pause for the login to settle.
      App.waitFor(() -> false, 5000);
    }
    App.waitFor(() -> false, 2000);
    // The login page is pictured while it is up; otherwise the entry activity is.
    View v = (PapayaLoginWebActivity.instance() != null ? PapayaLoginWebActivity.instance() : entry).getWindow().getDecorView();
    Bitmap b = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
    // Sized exactly to 320x480, the size of the bitmap, since nothing gives the views a window
    // size here.
    v.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
    v.layout(0, 0, 320, 480);
    Canvas canvas = new Canvas(b);
    v.draw(canvas);
    // Web views draw nothing here, so their text is painted over the picture.
    page(v, canvas);
    try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
      b.compress(Bitmap.CompressFormat.PNG, 100, o);
    }
    for (String t : App.texts()) System.out.println("screen: " + t);
    App.quit();
  }

  /** The browser's part for the picture: a web view on screen shows its page's text. */
  static void page(View v, Canvas canvas) {
    // Only web views that are shown and have loaded data are painted.
    if (v instanceof WebView && v.isShown() && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) {
      View area = (View) v.getParent(); // Robolectric's web view measures no size: it fills its frame
      int[] at = new int[2];
      area.getLocationInWindow(at);
      Paint p = new Paint();
      p.setColor(Color.WHITE);
      canvas.drawRect(at[0], at[1], at[0] + area.getWidth(), at[1] + area.getHeight(), p);
      p.setColor(Color.BLACK);
      p.setTextSize(14);
      // Lines go 20 pixels apart, starting 20 below the top and 8 in from the left.
      int y = at[1] + 20;
      for (String line : App.pageText((WebView) v).split("\n")) {
        canvas.drawText(line, at[0] + 8, y, p);
        y += 20;
      }
    } else if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) page(((ViewGroup) v).getChildAt(i), canvas);
    }
  }
}
