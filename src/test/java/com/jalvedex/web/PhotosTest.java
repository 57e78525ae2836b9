package com.jalvedex.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.base.PapayaConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/** Photos: uploads from the gallery or the camera, the head photo, saving to the album, the photo service. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
  @After
  public void quit() {
    App.quit();
  }

  /** Launches, logs in and returns the home tab's page. */
  static PPYWebView home() {
    App.launch(new Intent());
    TabsTest.login();
    TabsTest.waitShown("static_home");
    return TabsTest.current().getWebViewController().webView();
  }

  /** A link of the page tapped: the browser hands it to the app. */
  static void tap(PPYWebView page, String url) {
    // Calls the page's client as the browser would for a tapped link, without loading anything.
    shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
  }

  /** Picks a row of the list dialog on top. */
  static void pick(int row) {
    ListView list = WidgetsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    // The row is passed as the position and as the id.
    list.performItemClick(list.getChildAt(row), row, row);
  }

  static boolean called(PPYWebView page, String js) {
    // String.valueOf turns a null URL into "null", so the check fails instead of throwing.
    return App.waitFor(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains(js), 20000);
  }

  static byte[] jpeg(int w, int h) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, b);
    return b.toByteArray();
  }

  /** The item of that title in the options menu shown over an activity, or null. */
  static View item(String title) {
    View found = null;
    // Each window is searched because the options menu shows in a window of its own; the first
    // match wins.
    for (View root : WindowManagerGlobal.getInstance().getWindowViews()) found = found != null ? found : item(root, title);
    return found;
  }

  static View item(View v, String title) {
    // The menu item view class is internal to the platform, so it is matched by its simple name.
    if (v.getClass().getSimpleName().equals("IconMenuItemView") && title.equals(((TextView) v).getText().toString())) return v;
    View found = null;
    for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
      found = item(((ViewGroup) v).getChildAt(i), title);
    return found;
  }

  @Test
  public void aPictureFromTheGalleryGoesToTheServerAndThePageHearsItsPhotoId() throws Exception {
    PPYWebView page = home();
    PapayaWebActivity home = TabsTest.current();
    App.script(home).uploadLocal();
    assertTrue(App.waitFor(() -> App.requests.keySet().stream().anyMatch(i -> Intent.ACTION_PICK.equals(i.getAction())), 5000));
    Intent pick = App.requests.keySet().stream().filter(i -> Intent.ACTION_PICK.equals(i.getAction())).findFirst().get();
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
    // Request code 4 is the one the result is delivered on below.
    assertEquals(4, (int) App.requests.remove(pick));

    // the gallery, another app, hands back a 480x320 picture
    File f = new File("target/gallery.jpg");
    try (OutputStream os = new FileOutputStream(f)) {
      os.write(jpeg(480, 320));
    }
    Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
    gallery.setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    App.result(home, 4, gallery);
    String prefix = "imageuploaded(1, 1193046, ";
    assertTrue(called(page, prefix));
    String js = shadowOf(page).getLastLoadedUrl();
    // The photo id is the last argument, between the prefix and the closing parenthesis.
    int pid = Integer.parseInt(js.substring(js.indexOf(prefix) + prefix.length(), js.lastIndexOf(')')));
    // the server keeps it, scaled down to 240 wide
    Bitmap kept = BitmapFactory.decodeStream(new URL(PapayaConfig.DEFAULT_WEB_HOST + "photo?id=" + pid).openStream());
    assertEquals(240, kept.getWidth());
    // Scaling 480x320 to 240 wide keeps the 3:2 shape: 320 * 240 / 480 = 160.
    assertEquals(160, kept.getHeight());
  }

  @Test
  public void savetoalbumStoresAPhotoInTheMediaStoreAndUploadtopicasaSendsItToThePhotoService() throws Exception {
    PPYWebView page = home();
    // a photo on the web host, as uploads leave them
    HttpURLConnection c = (HttpURLConnection) new URL(PapayaConfig.DEFAULT_WEB_HOST + "upload").openConnection();
    c.setDoOutput(true);
    byte[] photo = jpeg(200, 100);
    c.getOutputStream().write(photo);
    String reply = new String(c.getInputStream().readAllBytes());
    // If the reply holds no "id":N, replaceAll matches nothing and pid is the whole reply.
    String pid = reply.replaceAll(".*\"id\":(\\d+).*", "$1");

    // The text after ~ is echoed back in photosaved, and the part after ? is the photo's path on
    // the host.
    tap(page, "papaya://savetoalbum~" + pid + "?photo?id=" + pid);
    assertTrue(called(page, "photosaved(1, '" + pid + "')"));
    // the picture is in the media store (inserted, then no longer pending), holding the photo
    ShadowContentResolver store = shadowOf(TabsTest.current().getContentResolver());
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, store.getInsertStatements().get(0).getUri());
    Uri picture = store.getUpdateStatements().get(0).getUri();
    Bitmap saved = BitmapFactory.decodeStream(TabsTest.current().getContentResolver().openInputStream(picture));
    // Both sides are decoded from the same JPEG bytes, so their pixels must match exactly.
    assertTrue(saved.sameAs(BitmapFactory.decodeByteArray(photo, 0, photo.length)));
    tap(page, "papaya://savetoalbum~none?photo?id=999999"); // not on the host
    // An id not on the host calls back with 0 and the same echoed text.
    assertTrue(called(page, "photosaved(0, 'none')"));

    // through openUrl (as a game's open-url step does) there is no page of origin: the top page hears it
    TabsTest.current().openUrl("papaya://uploadtopicasa~" + pid + "?photo?id=" + pid);
    assertTrue(called(page, "picasaupload(1, '" + pid + "')"));
    TabsTest.current().openUrl("papaya://savetoalbum~" + pid);
    // With no path after the echoed text, saving fails with 0.
    assertTrue(called(page, "photosaved(0, '" + pid + "')"));
  }

  @Test
  public void theCameraShootsOnTapOrKeyRetakesAndReturnsItsBytesForTheHeadPhoto() {
    PPYWebView page = home();
    tap(page, "papaya://changehp");
    assertTrue(App.waitFor(() -> App.texts().containsAll(Arrays.asList("Take a photo", "Choose from pictures", "Choose from my Papaya photos")), 5000));
    // Row 0 is "Take a photo".
    pick(0);
    assertTrue(App.waitFor(() -> App.activity(PapayaWebCameraActivity.class) != null, 5000));
    PapayaWebCameraActivity cam = App.activity(PapayaWebCameraActivity.class);
    cam.openOptionsMenu(); // Menu before a shot: nothing to offer yet
    assertNull(item("Save"));
    // the platform's part: the preview surface comes up
    SurfaceView preview = WidgetsTest.find(cam.getWindow().getDecorView(), SurfaceView.class);
    ShadowSurfaceView.FakeSurfaceHolder h = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
    // The fake holder does not call its callbacks, so surfaceCreated is called on each one here.
    for (SurfaceHolder.Callback cb : h.getCallbacks()) cb.surfaceCreated(h);
    h.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 480);

    preview.performClick(); // a shot, then the menu offers to keep it or retake
    assertNotNull(item("Save"));
    item("Retake").performClick();
    assertTrue(App.waitFor(() -> item("Save") == null, 5000));
    cam.openOptionsMenu(); // previewing again: nothing to save
    assertNull(item("Retake"));
    // The camera key shoots just as a tap on the preview does.
    cam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
    item("Save").performClick();
    assertTrue(cam.isFinishing());
    // Save finishes the activity and returns the picture in the "bytes" extra.
    assertNotNull(shadowOf(cam).getResultIntent().getByteArrayExtra("bytes"));
    // back on the page, the picture goes to the server as the head photo
    assertTrue(called(page, "imageuploaded(1, 74565, "));
  }
}
