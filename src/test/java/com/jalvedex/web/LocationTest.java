/*
 * Tests of the Location tab and of a game that uses fixes. Each GPS fix is fed to two
 * LocationManager instances, the entry activity's and the current tab's, since each context has
 * its own here. The tests check the javascript:client_updatePosition calls the page gets, the JSON
 * from getCurrentPos, and the MapView the page embeds with its overlays. They also check that a
 * game keeps receiving fixes after the tab stops listening. locationTab must run before fix(),
 * because it sets both managers.
 */
package com.jalvedex.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.chat.ImTest;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.location.PPYLocationListener;
import com.jalvedex.location.PPYLocationOverlay;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
  /**
   * lm belongs to the entry activity and tabs to the current tab's activity; both are set in
   * locationTab.
   */
  LocationManager lm, tabs;

  @After
  public void quit() {
    App.quit();
  }

  /** A fresh fix from the GPS, handed to the app as the location service would (each context has its own manager here). */
  void fix(double lat, double lng, float accuracy) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lng);
    l.setAccuracy(accuracy);
    l.setTime(System.currentTimeMillis());
    shadowOf(lm).simulateLocation(l);
    // Both managers get the same fix because a listener may be registered on either of them.
    shadowOf(tabs).simulateLocation(l);
    // A condition that already holds with a 0 ms limit runs the looper and host exactly once,
    // delivering the fix.
    App.waitFor(() -> true, 0);
  }

  /** Opens the Location tab, its page listening for fixes as its webloaded() asks. */
  PPYWebView locationTab(EntryActivity entry) {
    lm = (LocationManager) entry.getSystemService(Context.LOCATION_SERVICE);
    // Tab 4 is the one whose page is static_mylocation.
    entry.setCurrentTab(4);
    TabsTest.waitShown("static_mylocation");
    // Read after the tab shows, since the current tab activity only then is the Location one.
    tabs = (LocationManager) TabsTest.current().getSystemService(Context.LOCATION_SERVICE);
    PPYWebView page = WidgetsTest.loaded(TabsTest.current().getWebViewController().webView());
    // The test calls this by hand, standing for the page's own call once it has loaded.
    page.getPapayaScript().startLocationManager();
    return page;
  }

  static String last(PPYWebView page) {
    // The last URL or javascript: call loaded into the page's web view.
    return shadowOf(page).getLastLoadedUrl();
  }

  @Test
  public void aFixReachesThePageUntilItStopsListening() {
    EntryActivity entry = App.launch(new Intent());
    TabsTest.login();
    PPYLocationListener.instance = null; // as in a new process, nothing has asked for fixes yet
    // With no listener yet, the position is a JSON array of three empty strings.
    assertEquals("[\"\",\"\",\"\"]", App.script(TabsTest.current()).getCurrentPos());
    PPYWebView page = locationTab(entry);
    PPYWebScript papaya = page.getPapayaScript();
    assertEquals(0, papaya.canStartGPS()); // asks the network provider, off here
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    assertEquals(1, papaya.canStartGPS());

    fix(52.5, 13.25, 10);
    // Coordinates reach the page as decimal strings, so 52.5 and 13.25 become '52.5' and '13.25'.
    assertEquals("javascript:client_updatePosition('52.5','13.25')", last(page));
    // Only latitude and longitude are filled; the third field stays empty.
    assertEquals("[\"52.5\",\"13.25\",\"\"]", papaya.getCurrentPos());
    fix(48.5, 2.25, 50); // a fresh fix less accurate than the one held is not taken
    // The page's last call is still the first fix's.
    assertEquals("javascript:client_updatePosition('52.5','13.25')", last(page));
    fix(52.75, 13.5, 10);
    assertEquals("javascript:client_updatePosition('52.75','13.5')", last(page));

    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    // Turning GPS off shows that text on screen. It is turned on again so the fixes that follow
    // are not affected.
    assertTrue(App.waitFor(() -> App.texts().contains("Gps Disabled"), 5000));
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

    papaya.stopLocationManager(); // its webdestroyed()
    // Stopping removes the app's listeners from the entry activity's manager.
    assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    fix(52.25, 13.75, 10);
    // The last call is still the fix from before stopping.
    assertEquals("javascript:client_updatePosition('52.75','13.5')", last(page));
  }

  @Test
  public void theMapShowsInThePageWithMyPlaceAndAPersonsAvatar() throws Exception {
    EntryActivity entry = App.launch(new Intent());
    TabsTest.login();
    ImTest.Peer bob = new ImTest.Peer();
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, head);
    bob.send(72, "1-74565", 74565, head.toByteArray(), "jpg"); // bob's head photo
    // Waits for the server's 71 reply, so the photo is stored before the map asks for the avatar.
    bob.next(71);
    PPYWebView page = locationTab(entry);
    PPYWebScript papaya = page.getPapayaScript();
    fix(52.5, 13.25, 10);

    papaya.showMap(0, 160, 320, 240);
    assertTrue(App.waitFor(() -> WidgetsTest.find(page, MapView.class) != null, 5000));
    MapView map = WidgetsTest.find(page, MapView.class);
    List<Overlay> overlays = map.getOverlays();
    assertTrue(overlays.get(0) instanceof PPYLocationOverlay);
    // Map positions use millionths of a degree: 52.5 × 1,000,000 = 52500000.
    assertEquals(52500000, map.getMapCenter().getLatitudeE6()); // centred on the fix held
    assertEquals(17, map.getZoomLevel());
    fix(52.5, 13.5, 10); // my place on the map follows the fixes
    // The longitude 13.5 is stored as 13500000 in the my-place overlay, the first one.
    assertEquals(13500000, ((PPYLocationOverlay) overlays.get(0)).getMyLocation().getLongitudeE6());

    papaya.addOverlay(52.25, 13.25, "avatar?uid=" + bob.uid, 1);
    assertTrue(App.waitFor(() -> overlays.size() == 2
        && ((PPYWebViewController.MapOverlay) overlays.get(1)).kingIcon != null, 10000));
    papaya.animateTo(52.25, 13.25);
    assertTrue(App.waitFor(() -> map.getMapCenter().getLatitudeE6() == 52250000, 5000));
    // Drawing onto a 320×240 bitmap runs every overlay's draw code; the test passes if none of
    // them throws.
    map.draw(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
    bob.s.close();

    page.getController().openUrl("papaya://slideno?static_mylocation?lat=52.5&lng=13.5"); // the page moves on: the map goes
    // The map is taken out of the page and its overlays cleared when the page changes.
    assertTrue(App.waitFor(() -> map.getParent() == null && overlays.isEmpty(), 20000));
  }

  @Test
  public void aGameThatAsksForFixesKeepsGettingThemWhenTheLocationTabStopsListening() throws Exception {
    // App.content copies the server's stubs into target/location-content and stops the running
    // server, so the next launch serves this copy.
    Path content = App.content("location-content");
    // Game 9's script is written into the copy. The test then expects its alert to show a fix's
    // coordinates in millionths of a degree.
    Files.write(content.resolve("games/9.txt"), "locate\nposition:\nalert|1|$1|$2\n".getBytes(StandardCharsets.UTF_8));
    try {
      EntryActivity entry = App.launch(new Intent());
      TabsTest.login();
      entry.setCurrentTab(1);
      TabsTest.waitShown("static_gamelist");
      TabsTest.current().openUrl("papaya://playsinglegame~9");
      assertTrue(App.waitFor(() -> CanvasActivity.instance != null, 20000));
      PPYWebView page = locationTab(entry);

      fix(52.5, 13.25, 10);
      // While the tab is shown, the page also gets the fix.
      assertEquals("javascript:client_updatePosition('52.5','13.25')", last(page));
      assertTrue(App.waitFor(() -> App.texts().containsAll(List.of("52500000", "13250000")), 5000));
      entry.setCurrentTab(0); // the Location tab pauses and stops listening; the game goes on
      fix(52.75, 13.5, 10);
      assertTrue(App.waitFor(() -> App.texts().containsAll(List.of("52750000", "13500000")), 5000));
      // The paused page got nothing after the tab switch.
      assertEquals("javascript:client_updatePosition('52.5','13.25')", last(page));

      CanvasActivity.instance.finish();
      // Once the game finishes and the host destroys it, nothing still listens on the entry
      // activity's manager.
      assertTrue(App.waitFor(() -> shadowOf(lm).getLocationUpdateListeners().isEmpty(), 5000));
    } finally {
      // Runs even on failure: the server is stopped and the property cleared, so later tests start
      // the server on its usual content.
      App.quit();
      App.stopServer();
      System.clearProperty("standin.content");
    }
  }
}
