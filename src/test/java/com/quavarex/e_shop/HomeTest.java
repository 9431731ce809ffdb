/*
 * Drives the home screen, LandingPage, through Robolectric and checks what it does. It covers the
 * banner rows built from the shop config, and the banner clicks and drawer items that start
 * Catalog and record the choice in LandingPage's static fields status_menu, category and on_sale.
 * It also covers the action bar's launches, the wishlist icon toggle, the upload path and URL
 * check, and the back-button exit dialog. Started activities are read one at a time from the
 * activity's shadow, so each assertion sees the launch caused by the click just before it. The
 * static selection outlives each activity instance, which is why a reset runs after every test.
 */
package com.quavarex.e_shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;


/** The home screen's banners, drawer, action bar and exit dialog. */
public class HomeTest extends ShopTest {

    /** Catalog, not built here, would have consumed the selection; later tests start clean. */
    @After
    public void forgetSelection() {
        // status_menu is static, so a value set by a click here would still be there when the next
        // test builds its own LandingPage.
        LandingPage.status_menu = null;
    }

    private static String started(LandingPage home) {
        // getNextStartedActivity removes the oldest unread launch, so successive calls pair each
        // click with its own intent; with nothing started this returns null instead of throwing.
        Intent next = shadowOf(home).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void bannersComeFromConfigRowsAndOpenCatalog() throws Exception {
        final LandingPage home = home();
        // rows and counts are paired by index: the first row expects one banner, the second and
        // third two each, the fourth and fifth one each, and the sixth two; the message "row" + (i
        // + 1) names the failing row.
        int[] rows = {R.id.imageButtonTop, R.id.tableRowMiddle, R.id.tableRowBottom, R.id.imageButton4, R.id.imageButton5, R.id.tableRow6};
        int[] counts = {1, 2, 2, 1, 1, 2};
        for (int i = 0; i < rows.length; i++) {
            assertEquals("row" + (i + 1), counts[i], ((ViewGroup) home.findViewById(rows[i])).getChildCount());
        }
        final ImageButton top = (ImageButton) ((ViewGroup) home.findViewById(R.id.imageButtonTop)).getChildAt(0);
        // The banner is built before its image arrives, so the test waits until the drawable has
        // become a BitmapDrawable before checking the bar titles.
        idleUntil(() -> top.getDrawable() instanceof BitmapDrawable);
        assertEquals("NEW ARRIVALS", ((TextView) home.findViewById(R.id.firstBar)).getText().toString());
        assertEquals("BEST SELLERS", ((TextView) home.findViewById(R.id.secondBar)).getText().toString());

        ((ViewGroup) home.findViewById(R.id.tableRowMiddle)).getChildAt(1).performClick();
        // Read directly rather than through started() because the keyword extra is needed as well
        // as the class name.
        Intent catalog = shadowOf(home).getNextStartedActivity();
        assertEquals(Catalog.class.getName(), catalog.getComponent().getClassName());
        assertEquals("mascara", catalog.getStringExtra("keyword"));

        ((ViewGroup) home.findViewById(R.id.tableRowBottom)).getChildAt(1).performClick();
        assertEquals(Catalog.class.getName(), started(home));
        assertEquals("Category", LandingPage.status_menu);
        assertEquals("18", LandingPage.category);
    }

    @Test
    public void uploadPathIsThisMonthsAndExistsChecksTheGivenUrl() throws Exception {
        LandingPage home = home();
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from zero and %02d pads, so month index 2 becomes "03" in the
        // expected path.
        assertEquals(String.format("%s/wp-content/uploads/%d/%02d/", LandingPage.URLBase, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1), LandingPage.URL);
        // Both paths sit under the same secured base; only the name differs, so true for one and
        // false for the other shows that exists looks at the URL it is given.
        assertTrue(home.exists(LandingPage.URLBaseSecured + "/images/row1.png"));
        assertFalse(home.exists(LandingPage.URLBaseSecured + "/images/none.png"));
    }

    @Test
    public void drawerItemsSelectCatalogLogoutAndResetDb() throws Exception {
        LandingPage home = home();
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        // Sale clears category and sets on_sale, while Eyes below switches to category mode with
        // "8".
        drawer.performIdentifierAction(R.id.Sale, 0);
        assertEquals(Catalog.class.getName(), started(home));
        assertEquals("Sale", LandingPage.status_menu);
        assertNull(LandingPage.category);
        assertTrue(LandingPage.on_sale);
        drawer.performIdentifierAction(R.id.Eyes, 0);
        assertEquals(Catalog.class.getName(), started(home));
        assertEquals("Category", LandingPage.status_menu);
        assertEquals("8", LandingPage.category);
        drawer.performIdentifierAction(R.id.NewArrivals, 0);
        assertEquals(Catalog.class.getName(), started(home));
        assertEquals("NewArrivals", LandingPage.status_menu);

        // Seeded and committed first so that the Logout item has a flag to remove; the check after
        // it expects the key gone, not merely false.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("Islogin", true).commit();
        drawer.performIdentifierAction(R.id.Logout, 0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).contains("Islogin"));
        assertEquals("Logout Done", ShadowToast.getTextOfLatestToast());

        // An extra configsetup row makes sure the table is not already empty, so the zero count
        // afterwards shows the reset cleared it.
        new DBMyBagHelper(home).insertOrUpdateConfigSetup("extra", "1", "", "");
        drawer.performIdentifierAction(R.id.ResetDB, 0);
        assertEquals(0, new DBMyBagHelper(home).numberOfRows("configsetup"));
        assertEquals("Reset DB Done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actionBarOpensSearchWishlistAndBag() throws Exception {
        LandingPage home = home();
        Menu bar = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // The default config leaves the wishlist icon showing; the next test turns it off.
        assertTrue(bar.findItem(R.id.action_wishlist).isVisible());
        bar.performIdentifierAction(R.id.action_search, 0);
        assertEquals(SearchPage.class.getName(), started(home));
        bar.performIdentifierAction(R.id.action_wishlist, 0);
        assertEquals(Wishlist.class.getName(), started(home));
        bar.performIdentifierAction(R.id.action_checkout, 0);
        assertEquals(MyBag.class.getName(), started(home));
    }

    @Test
    public void wishlistOffInConfigHidesTheIcon() throws Exception {
        // The capture group keeps the wishlist name and "value" prefix, and $1 puts it back, so
        // only that entry's ON becomes OFF.
        editShop("(\"name\": \"wishlist\",\\s*\"value\": )\"ON\"", "$1\"OFF\"");
        LandingPage home = home();
        assertFalse(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_wishlist).isVisible());
    }

    /** Back on the home screen, then the exit dialog's button; gives the dialog. */
    private static AlertDialog answerExit(LandingPage home, int button) {
        home.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // The dialog's button handling runs through the main looper, so it is drained before the
        // caller checks finishing, dismissal or alarms.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void backAsksToExitYesArmsHourlyAlarm() throws Exception {
        LandingPage home = home();
        answerExit(home, DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 60 * 60 * 1000 = 3,600,000 ms, a repeat of one hour.
        assertEquals(60 * 60 * 1000L, alarm.getIntervalMs());
        // The alarm's PendingIntent must target the AlarmNotification receiver, not a screen.
        assertEquals(AlarmNotification.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void backThenNoKeepsTheScreen() throws Exception {
        LandingPage home = home();
        // After No, the dialog has closed, the activity keeps running and no alarm has been armed.
        assertFalse(answerExit(home, DialogInterface.BUTTON_NEGATIVE).isShowing());
        assertFalse(home.isFinishing());
        assertNull(shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
