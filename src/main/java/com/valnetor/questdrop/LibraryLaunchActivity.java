/*
 * Acts only on a VIEW intent for the host "open" under either of two schemes, with no port, user
 * info, path, query or fragment. It then brings MainActivity forward and closes itself in every
 * case.
 */
package com.valnetor.questdrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/** Opens the main screen for a bare "open" deep link. */
public final class LibraryLaunchActivity extends Activity {
  static boolean accepts(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return false;
    Uri data = intent.getData();
    // getPort() returns -1 when the URI has no port, so any explicit port is refused.
    return data != null && ("capturehop".equals(data.getScheme()) || "examplequickshare".equals(data.getScheme()))
      && "open".equals(data.getHost()) && data.getPort() == -1 && data.getUserInfo() == null
      && (data.getPath() == null || data.getPath().isEmpty()) && data.getQuery() == null && data.getFragment() == null;
  }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    if (accepts(getIntent())) {
      // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and clears screens above it,
      // instead of stacking a new copy.
      startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
    // Called whether or not the intent was accepted, so this screen never stays open.
    finish();
  }
}
