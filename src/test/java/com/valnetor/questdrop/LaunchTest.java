/*
 * Launches the app as the launcher would and reads the activity theme's isLightTheme attribute, to
 * check that a fresh start uses the light theme on the welcome step and that a stored dark
 * appearance starts the activity dark.
 */
package com.valnetor.questdrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test public void launcherOpensTheWelcomeStepInTheLightTheme() {
    Context context = RuntimeEnvironment.getApplication();
    // Restricting the query to the app's own package makes MainActivity the first launcher match.
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
    assertEquals(MainActivity.class.getName(),
        context.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);
    AppDriver app = AppDriver.launch();
    assertTrue(app.page().contains("<span class='step'>WELCOME</span>"));
    assertTrue(lightTheme(app.activity));
  }

  @Test public void savedDarkAppearanceStartsInTheDarkTheme() {
    RuntimeEnvironment.getApplication().getSharedPreferences("appearance", Context.MODE_PRIVATE)
        .edit().putString("choice", "dark").apply();
    assertFalse(lightTheme(AppDriver.launch().activity));
  }

  /**
   * Resolves the theme attribute with reference following; a non-zero data value means the theme
   * is light.
   */
  private static boolean lightTheme(Activity activity) {
    TypedValue value = new TypedValue();
    activity.getTheme().resolveAttribute(android.R.attr.isLightTheme, value, true);
    return value.data != 0;
  }
}
