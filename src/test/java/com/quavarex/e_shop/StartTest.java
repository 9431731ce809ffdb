/*
 * Follows the app's cold start through its one test. It resolves the launcher intent against the
 * manifest and builds SplashScreen from it. It checks the progress bar before any looper work
 * runs, then uses idleUntil to wait until the splash starts another activity. After that it checks
 * where the splash went, that the splash is finishing, that the bar shows 100, and that the config
 * rows are in the database through DBMyBagHelper.
 */
package com.quavarex.e_shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.daimajia.numberprogressbar.NumberProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * The launcher intent starts SplashScreen, which shows its progress bar, stores the shop's
 * config rows and then opens LandingPage.
 */
public class StartTest extends ShopTest {

    @Test
    public void launcherStartsSplashScreenWhichStoresConfigRowsThenOpensLandingPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app, so exactly one launcher activity is expected.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        assertEquals(SplashScreen.class.getName(), found.get(0).activityInfo.name);

        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        NumberProgressBar bar = (NumberProgressBar) splash.findViewById(R.id.progressBar);
        // Checked straight after setup, before the main looper has run the job.
        assertEquals(View.VISIBLE, bar.getVisibility());
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals(LandingPage.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(100, bar.getProgress());
        // A name-like lookup; its first row must hold the keyword "serum".
        Cursor row1 = new DBMyBagHelper(splash).getConfigValueByNamelike("row1");
        assertTrue(row1.moveToFirst());
        assertEquals("serum", row1.getString(row1.getColumnIndex("keyword")));
        // The configsetup table must end with exactly fifteen rows.
        assertEquals(15, new DBMyBagHelper(splash).numberOfRows("configsetup"));
    }
}
