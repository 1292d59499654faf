/*
 * Looks up an installed app's label for a package, keeping a memo per scan and storing the last
 * good label in preferences. That stored label is used when the app cannot be queried. Call
 * beginScan() before each scan so that labels are read again.
 */
package com.valnetor.questdrop;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

final class GameTitles {
  private final PackageManager packages;
  private final SharedPreferences labels;
  /**
   * Null results are stored too, so a failed lookup is not repeated until beginScan().
   */
  private final Map<String, String> thisScan = new HashMap<>();

  GameTitles(Context context) {
    packages = context.getPackageManager();
    labels = context.getSharedPreferences("capture_game_titles", Context.MODE_PRIVATE);
  }

  void beginScan() { thisScan.clear(); }

  String resolve(String packageName) {
    if (packageName.isEmpty()) return null;
    if (thisScan.containsKey(packageName)) return thisScan.get(packageName);
    String title = null;
    try {
      CharSequence label = packages.getApplicationLabel(packages.getApplicationInfo(packageName, 0));
      if (label != null) {
        title = label.toString().trim();
        // A blank label, or one equal to the package name, counts as no label and is not stored.
        if (!title.isEmpty() && !title.equals(packageName)) labels.edit().putString(packageName, title).apply();
        else title = null;
      }
    } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
      // Falls back to the last stored label below.
    }
    // Without a live label, the last stored one is used, or null if none was stored.
    if (title == null) title = labels.getString(packageName, null);
    thisScan.put(packageName, title);
    return title;
  }
}
