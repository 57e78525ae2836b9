// Stand-in for the Google Maps add-on's MapActivity (com.google.android.maps), which no build
// here can have. A plain Activity; the app's TitleActivity extends it and answers
// isRouteDisplayed().
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
