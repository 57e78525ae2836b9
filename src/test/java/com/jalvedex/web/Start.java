package com.jalvedex.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.login.PapayaLoginWebActivity;

import java.io.FileOutputStream;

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
    App.waitFor(() -> PapayaLoginWebActivity.instance() != null || EntryActivity.papaya.sessionid != null, 20000);
    String phone = System.getProperty("phone");
    if (phone != null && PapayaLoginWebActivity.instance() != null) {
      App.script(PapayaLoginWebActivity.instance()).login_pwd_(phone, System.getProperty("password", ""));
      App.waitFor(() -> false, 5000);
    }
    App.waitFor(() -> false, 2000);
    View v = (PapayaLoginWebActivity.instance() != null ? PapayaLoginWebActivity.instance() : entry).getWindow().getDecorView();
    Bitmap b = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
    v.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
    v.layout(0, 0, 320, 480);
    v.draw(new Canvas(b));
    try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
      b.compress(Bitmap.CompressFormat.PNG, 100, o);
    }
    for (String t : App.texts()) System.out.println("screen: " + t);
    App.quit();
  }
}
