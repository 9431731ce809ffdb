/*
 * Robolectric tests of MyBag. openBag writes rows straight into the bag database with
 * DBMyBagHelper.insertBag, opens the home screen through home(), taps the bag menu item and builds
 * MyBag from the intent that tap started. texts joins every visible TextView under llMain into one
 * "|"-separated string, and the assertions match item lines, subtotal, delivery, grand total,
 * coupon lines and the empty-bag message against it. The tests cover the free-delivery mark at RM
 * 150, the delete confirmation, coupon lookup, and where Checkout leads depending on the stored
 * Islogin flag.
 */
package com.quavarex.e_shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Bag, coupon and checkout button: MyBag opened from the home screen's bag icon. */
public class BagTest extends ShopTest {

    /** Splash (config rows, credentials) -> home -> bag icon -> MyBag, the way the app gets there. */
    private MyBag openBag(String... rows) throws Exception {
        // Rows come in groups of four: product id, name, price, quantity. For example "112",
        // "Makeup Brush Set", "120.00", "1" stores quantity 1 at price 120.0 with the image URL
        // p112_1.png; an argument count that is not a multiple of four throws.
        DBMyBagHelper db = new DBMyBagHelper(RuntimeEnvironment.getApplication());
        for (int i = 0; i < rows.length; i += 4) {
            db.insertBag("", rows[i], rows[i + 1], Integer.parseInt(rows[i + 3]), "",
                    "http://127.0.0.1:8089/images/p" + rows[i] + "_1.png", Float.parseFloat(rows[i + 2]), "", false);
        }
        LandingPage home = home();
        shadowOf(home).clickMenuItem(R.id.action_checkout);
        // getNextStartedActivity returns the intent the menu click started, so MyBag is built with
        // exactly what the home screen sent.
        return Robolectric.buildActivity(MyBag.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static String texts(MyBag bag) {
        StringBuilder s = new StringBuilder();
        // Only VISIBLE views count, and each text ends in "|", which is why assertions look for
        // strings such as "Makeup Brush Set\nRM120|".
        for (TextView t : find(bag.findViewById(R.id.llMain), TextView.class, new ArrayList<>())) {
            if (t.getVisibility() == View.VISIBLE) s.append(t.getText()).append('|');
        }
        return s.toString();
    }

    @Test
    public void bagListsRowsAndQuantityChangeRebuildsTotalsUpToFreeDeliveryAt150() throws Exception {
        MyBag bag = openBag("112", "Makeup Brush Set", "120.00", "1", "105", "Honey Lip Balm", "15.00", "1");
        String shown = texts(bag);
        assertTrue(shown, shown.contains("Makeup Brush Set\nRM120|") && shown.contains("Honey Lip Balm\nRM15|"));
        // 120 + 15 gives a subtotal of 135.00; that is below the free-delivery mark, so RM 10
        // delivery makes a grand total of 145.00.
        assertTrue(shown, shown.contains("Subtotal (2 item)|RM 135.00|Delivery cost|RM 10|") && shown.contains("Grand Total|RM 145.00|"));
        idleUntil(() -> { // both product pictures (64 px) replace the 48 px placeholder
            int loaded = 0;
            for (ImageView iv : find(bag.findViewById(R.id.llMain), ImageView.class, new ArrayList<>())) {
                if (iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 64) loaded++;
            }
            return loaded == 2;
        });

        // Spinners follow the rows in insertion order, so index 1 is the lip balm; selecting
        // position 1 makes its quantity 2, and the subtotal becomes 120 + 2 × 15 = 150.00 for
        // three items.
        Spinner balm = find(bag.findViewById(R.id.llMain), Spinner.class, new ArrayList<>()).get(1);
        balm.setSelection(1, false); // AbsSpinner.setSelection(int) in Robolectric reports a null view
        idleUntil(() -> texts(bag).contains("Subtotal (3 item)"));
        shown = texts(bag);
        // At 150 the delivery turns Free and the grand total equals the subtotal; MyBag's static
        // grandTotal and shippingFees must agree with the screen.
        assertTrue(shown, shown.contains("RM 150.00|Delivery cost|Free|") && shown.contains("Grand Total|RM 150.00|"));
        assertEquals(150f, MyBag.grandTotal, 0.001);
        assertEquals(0, MyBag.shippingFees);
    }

    @Test
    public void deleteAsksAndOnlyYesRemovesTheRowLeavingAnEmptyBag() throws Exception {
        MyBag bag = openBag("102", "Daily Sun Cream SPF50", "45.00", "2");
        // Takes the first TextView with empty text under llMain.
        TextView delete = null; // the row's delete icon: the first view without text
        for (TextView t : find(bag.findViewById(R.id.llMain), TextView.class, new ArrayList<>())) {
            if (delete == null && t.getText().length() == 0) delete = t;
        }
        delete.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer must keep the row: the database still holds one row and the product
        // is still listed.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(bag.getMainLooper()).idle();
        assertEquals(1, new DBMyBagHelper(bag).numberOfRows());
        assertTrue(texts(bag).contains("Daily Sun Cream SPF50"));

        delete.performClick();
        // The positive answer removes the only row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(bag.getMainLooper()).idle();
        assertEquals(0, new DBMyBagHelper(bag).numberOfRows());
        // Exact equality proves that no item, total or coupon line is left, only the title and the
        // empty-bag message.
        assertEquals("Review your bag|Your bag is empty|", texts(bag));
    }

    @Test
    public void couponLineShowsTheShopsCouponOrSaysTheCodeIsNotValid() throws Exception {
        MyBag bag = openBag("102", "Daily Sun Cream SPF50", "45.00", "2");
        EditText code = find(bag.findViewById(R.id.llMain), EditText.class, new ArrayList<>()).get(0);
        ImageButton submit = find(bag.findViewById(R.id.llMain), ImageButton.class, new ArrayList<>()).get(0);

        // Three codes: a fixed-amount coupon is shown in RM, a percentage coupon as a percent, and
        // an unknown code as "is not valid" followed by an empty amount cell, hence the "||".
        code.setText("rm20off");
        submit.performClick();
        idleUntil(() -> texts(bag).contains("Coupon rm20off|RM 20.00|"));
        code.setText("save10");
        submit.performClick();
        idleUntil(() -> texts(bag).contains("Coupon save10|10.00%|"));
        code.setText("nosuch");
        submit.performClick();
        idleUntil(() -> texts(bag).contains("Coupon nosuch is not valid||"));
    }

    @Test
    public void checkoutOpensLoginWhenLoggedOutAndCheckoutWhenLoggedIn() throws Exception {
        MyBag bag = openBag("102", "Daily Sun Cream SPF50", "45.00", "1");
        // The first Button under llMain is the checkout button.
        TextView checkout = find(bag.findViewById(R.id.llMain), android.widget.Button.class, new ArrayList<>()).get(0);
        checkout.performClick();
        // With no stored Islogin, the click toasts "not login" and starts LoginActivity.
        assertEquals("not login", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(bag).getNextStartedActivity().getComponent().getClassName());

        // commit writes synchronously, so the next click already reads Islogin as true and starts
        // Checkout instead.
        PreferenceManager.getDefaultSharedPreferences(bag).edit().putBoolean("Islogin", true).commit();
        checkout.performClick();
        Intent next = shadowOf(bag).getNextStartedActivity();
        assertEquals(Checkout.class.getName(), next.getComponent().getClassName());
    }
}
