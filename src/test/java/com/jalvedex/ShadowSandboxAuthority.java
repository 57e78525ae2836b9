package com.jalvedex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host setup: lets LocalActivityManager start the tabs under Robolectric (no SDK sandbox here). */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSandboxAuthority {
  @Implementation
  protected static boolean isSdkSandboxActivityIntent(android.content.Context c, android.content.Intent i) {
    // No intent counts as a sandbox activity intent, so tabs start the ordinary way.
    return false;
  }
}
