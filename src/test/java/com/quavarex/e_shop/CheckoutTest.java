package com.quavarex.e_shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import layout.Checkout_payment;
import layout.Checkout_payment_Maybank;
import layout.Checkout_payment_cc;
import layout.Checkout_payment_submit;
import layout.Checkout_shipping;
import layout.Checkout_shipping_list;
import layout.Checkout_shipping_list_new_address;

/** Checkout from the bag through the submitted order, as a logged-in user. */
public class CheckoutTest extends ShopTest {
    /**
     * Passed by hand to the Maybank step's WebViewClient as the finished page in
     * maybankVerifyPageOpensOrderStep.
     */
    private static final String VERIFY = "https://www.maybank2u.com.my/mbb/m2u/m1105/m2uFundTransfer3rdPartyAdaptVerify.do";

    /** The stored shipping address is listed with Review Order. */
    @Test
    public void shippingListShowsStoredAddressWithReviewOrder() throws Exception {
        // Customer 2 has a stored address; "105:1" puts one of product 105 in the bag.
        Checkout checkout = openCheckout(2, "alice@example.com", "105:1");
        assertTrue(texts(checkout.findViewById(R.id.checkout_main)).contains("7 Lorong Bunus"));
        assertEquals("Review Order", button(checkout, R.id.ButtonReviewOrder).getText().toString());
    }

    /** No address: message and add-address; the form refuses each empty field, saves, lists it. */
    @Test
    public void customerWithoutAddressAddsOneThroughTheForm() throws Exception {
        Checkout checkout = openCheckout(3, "bob@example.com", "105:1");
        // Once the empty address list arrives, the button's label becomes the add-address text
        // with its surrounding spaces, so the wait keys on it.
        idleUntil(() -> " add new shipping address ".equals(button(checkout, R.id.ButtonReviewOrder).getText().toString()));
        assertTrue(texts(checkout.findViewById(R.id.checkout_main)).contains("You dont have any address. Please create new"));
        click(button(checkout, R.id.ButtonReviewOrder));
        assertTrue(current(checkout) instanceof Checkout_shipping_list_new_address);

        // Fields are matched to the messages by position, so the form must hold them in the order
        // first name, last name, phone, address 1, address 2, city, postcode, state.
        List<EditText> fields = find(checkout.findViewById(R.id.linearHorizontalShippingOptionNew), EditText.class, new ArrayList<>());
        String[] messages = {"Please fill in first name", "Please fill in last name", "Please fill in phone",
                "Please fill in address 1", "Please fill in address 2", "Please fill in city",
                "Please fill in postcode", "Please fill in state"};
        String[] values = {"Bob", "Lim", "0198765432", "3 Jalan Bukit", "Block B", "Penang", "10450", "PNG"};
        // Each pass presses the button while field i is still empty, expects that field's message,
        // then fills the field; after eight passes every field is filled and the next press saves.
        for (int i = 0; i < messages.length; i++) {
            click(button(checkout, R.id.ButtonReviewOrder));
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            fields.get(i).setText(values[i]);
        }
        click(button(checkout, R.id.ButtonReviewOrder));
        idleUntil(() -> current(checkout) instanceof Checkout_shipping_list
                && checkout.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        assertEquals("Review Order", button(checkout, R.id.ButtonReviewOrder).getText().toString());
        assertTrue(texts(checkout.findViewById(R.id.checkout_main)).contains("3 Jalan Bukit"));
        // Reads customer 3 back from the shop to show that the save reached it, with country MY
        // even though no country was typed.
        JSONObject shipping = shop("customers/3").getJSONObject("shipping");
        assertEquals("3 Jalan Bukit", shipping.getString("address_1"));
        assertEquals("MY", shipping.getString("country"));
    }

    /** Payment options follow the config; CDM / ATM shows the bank note; Cancel closes checkout. */
    @Test
    public void paymentOptionsFollowConfigAndCancelClosesCheckout() throws Exception {
        // A regex edit turns the maybank config value from ON to OFF; $1 keeps the captured name
        // part unchanged.
        editShop("(\"name\": \"maybank\",\\s*\"value\": )\"ON\"", "$1\"OFF\"");
        Checkout checkout = openCheckout(2, "alice@example.com", "105:1");
        Checkout_payment payment = reviewOrder(checkout);
        String options = texts(payment.getView());
        assertTrue(options.contains("Credit / Debit Card"));
        assertFalse(options.contains("Maybank2u"));
        // Option view id 3 is CDM / ATM, which shows the bank account note on the same step.
        click(payment.getView().findViewById(3));
        assertTrue(texts(payment.getView()).contains("Maybank account: 000011112222"));
        // Cancel on the payment step finishes the whole activity.
        click(button(checkout, R.id.ButtonReviewOrder_Cancel));
        assertTrue(checkout.isFinishing());
    }

    /** Records what a WebView posts (Robolectric loads no page). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static so the test can read it after the fragment posts; it keeps the last post from any
         * test that uses this shadow.
         */
        static String posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Kept as url?body, so assertions can look for single form fields such as
            // "&amount=240.0&".
            posted = url + "?" + new String(postData, StandardCharsets.UTF_8);
        }
    }

    /** Card / PayPal posts the bag's amount; SUBMIT ORDER opens the order step. */
    @Test
    @Config(shadows = PostingWebView.class)
    public void cardPaymentSubmitOpensOrderStep() throws Exception {
        Checkout checkout = openCheckout(4, "chandra@example.com", "112:2");
        // Option 1 opens the card / PayPal step, whose WebView posts at once.
        choose(checkout, 1);
        assertTrue(current(checkout) instanceof Checkout_payment_cc);
        // Two of product 112 at 120 each give 240.0 as the posted amount.
        assertTrue(PostingWebView.posted, PostingWebView.posted.contains("&amount=240.0&"));
        click(button(checkout, R.id.ButtonReviewOrder));
        assertTrue(current(checkout) instanceof Checkout_payment_submit);
        // The order step records the payment type in a static field; card payment sets paypal.
        assertEquals("paypal", Checkout_payment_submit.paymentType);
    }

    /** Maybank2u shows the bag's grand total; the bank's verify page opens the order step. */
    @Test
    public void maybankVerifyPageOpensOrderStep() throws Exception {
        // Three of product 105 at 15 each make 45, and with RM 10 delivery below the free mark the
        // step shows RM 55.0.
        Checkout checkout = openCheckout(4, "chandra@example.com", "105:3");
        choose(checkout, 2);
        Fragment maybank = current(checkout);
        assertTrue(maybank instanceof Checkout_payment_Maybank);
        assertTrue(texts(maybank.getView()).contains("RM 55.0"));
        WebView bank = find(maybank.getView(), WebView.class, new ArrayList<>()).get(0);
        // Robolectric loads no page, so onPageFinished is called by hand with the bank's verify
        // address; idling the main looper then lets the step switch happen before it is read.
        shadowOf(bank).getWebViewClient().onPageFinished(bank, VERIFY);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(current(checkout) instanceof Checkout_payment_submit);
    }

    /** The order holds the bag, turns processing, the bag empties; Back blocked; CLOSE goes home. */
    @Test
    public void submittedOrderHoldsTheBagAndTurnsProcessing() throws Exception {
        Checkout checkout = openCheckout(2, "alice@example.com", "112:1", "103:1");
        // Option 3 is the bank-transfer option and goes straight to the order step.
        choose(checkout, 3);
        Fragment done = current(checkout);
        assertTrue(done instanceof Checkout_payment_submit);
        assertTrue(texts(done.getView()).contains("Thank you for shopping!"));
        DBMyBagHelper db = new DBMyBagHelper(checkout);
        // The order is sent in the background; the wait lasts until the bag is empty and the shop
        // reports the order as processing.
        idleUntil(() -> db.numberOfRows("mybag") == 0 && "processing".equals(lastOrder("alice@example.com").optString("status")));
        JSONObject order = lastOrder("alice@example.com");
        // bacs is the payment method the bank-transfer option must send.
        assertEquals("bacs", order.getString("payment_method"));
        assertEquals("12 Jalan Ampang", order.getJSONObject("billing").getString("address_1"));
        assertEquals("7 Lorong Bunus", order.getJSONObject("shipping").getString("address_1"));
        JSONArray lines = order.getJSONArray("line_items");
        assertEquals(2, lines.length());
        // Line items keep the bag's insertion order: 112 first, then 103.
        assertEquals(112, lines.getJSONObject(0).getInt("product_id"));
        assertEquals(1, lines.getJSONObject(0).getInt("quantity"));
        assertEquals(103, lines.getJSONObject(1).getInt("product_id"));
        assertEquals(1, lines.getJSONObject(1).getInt("quantity"));
        // subtotal 149.90 is under the free-delivery mark: the bag charged RM 10, so must the order
        assertEquals("flat_rate", order.getJSONArray("shipping_lines").getJSONObject(0).getString("method_id"));
        assertEquals("159.90", order.getString("total"));

        // Back on the order step is swallowed: the same fragment stays and the activity keeps
        // running.
        checkout.onBackPressed();
        assertTrue(current(checkout) == done && !checkout.isFinishing());
        // Cancel on the order step finishes checkout and starts LandingPage.
        click(button(checkout, R.id.ButtonReviewOrder_Cancel));
        assertTrue(checkout.isFinishing());
        assertEquals(LandingPage.class.getName(), shadowOf(checkout).getNextStartedActivity().getComponent().getClassName());
    }

    /** An order the shop refuses (a product it no longer has) is not thanked for; the bag stays. */
    @Test
    public void refusedOrderSaysItWasNotSentAndKeepsTheBag() throws Exception {
        Checkout checkout = openCheckout(2, "alice@example.com", "105:1");
        // Changed after checkout opened, so the bag still lists product 105 while the shop knows
        // that product only under 9105 and refuses the order.
        editShop("\"id\": 105,", "\"id\": 9105,");
        choose(checkout, 3);
        Fragment done = current(checkout);
        idleUntil(() -> texts(done.getView()).contains("Your order was not sent. Your bag is kept, please try again."));
        // The bag still holds its one row after the refusal.
        assertEquals(1, new DBMyBagHelper(checkout).numberOfRows("mybag"));
    }

    // ---- helpers --------------------------------------------------------------------------

    /** Splash (config) -> LandingPage, a stored login, the bag as ProductGallery fills it, MyBag's Checkout. */
    private Checkout openCheckout(int userId, String email, String... items) throws Exception {
        // Each item is "productId:quantity", for example "112:2".
        startCheckout(userId, email);
        for (String item : items) {
            addToBag(item.split(":")[0], Integer.parseInt(item.split(":")[1]));
        }
        // Built without an intent; MyBag reads the bag from the database.
        MyBag bag = Robolectric.buildActivity(MyBag.class).setup().get();
        // Matches the view whose text is exactly "Checkout".
        click(find(bag.findViewById(R.id.llMain), "Checkout"));
        Intent next = shadowOf(bag).getNextStartedActivity();
        // Checkout is built from the intent MyBag started, so it gets what MyBag passes.
        Checkout checkout = Robolectric.buildActivity(Checkout.class, next).setup().get();
        idleUntil(() -> current(checkout) instanceof Checkout_shipping_list
                && checkout.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        return checkout;
    }

    /** Stores the product in the bag the way ProductGallery's Add to bag does. */
    private static void addToBag(String productId, int quantity) throws Exception {
        // Takes the name, the first entry of images, the price and the permalink from the shop's
        // product; a product with no images throws here.
        JSONObject product = shop("products/" + productId);
        new DBMyBagHelper(RuntimeEnvironment.getApplication()).insertBag("null", productId, product.getString("name"),
                quantity, "Free", product.getJSONArray("images").getJSONObject(0).getString("src"),
                Float.parseFloat(product.getString("price")), product.getString("permalink"), false);
    }

    private Checkout_payment reviewOrder(Checkout checkout) throws Exception {
        // Review Order on the shipping list commits the payment step, which current then returns.
        click(button(checkout, R.id.ButtonReviewOrder));
        return (Checkout_payment) current(checkout);
    }

    private void choose(Checkout checkout, int option) throws Exception {
        next(checkout, reviewOrder(checkout), option);
    }

    private static Fragment current(Activity activity) {
        // Runs commits still pending so the fragment read from checkout_main is the step just
        // shown.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.checkout_main);
    }

    private static Button button(Activity activity, int id) {
        activity.getFragmentManager().executePendingTransactions();
        // Also runs pending transactions first, because the button's label and listener depend on
        // the step now shown.
        return (Button) activity.findViewById(id);
    }

    private static void click(View v) {
        // performClick returns true only when a click listener is set, so this also proves the
        // view reacts; idling the main looper then runs the work the click posted.
        assertTrue(v.performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        // Depth-first over children in order; returns the first match, or null when nothing under
        // v has that exact text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every text shown under v, list rows included. */
    private static String texts(View v) {
        StringBuilder all = new StringBuilder();
        if (v instanceof TextView) {
            all.append(((TextView) v).getText()).append('\n');
        }
        // AdapterViews contribute their adapter items' toString rather than their child views, so
        // rows that were never laid out still count; other ViewGroups recurse into their children.
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            for (int i = 0; i < ((AdapterView<?>) v).getAdapter().getCount(); i++) {
                all.append(((AdapterView<?>) v).getAdapter().getItem(i)).append('\n');
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                all.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** The customer's newest order on the stand-in (ids count up from 1001). */
    private static JSONObject lastOrder(String email) throws Exception {
        JSONObject last = new JSONObject();
        // Walks order ids upward from 1001 until the first 404 (shop returns null) and keeps the
        // last order whose billing email matches; with no match it returns an empty JSONObject,
        // whose optString gives an empty string.
        for (int id = 1001; ; id++) {
            JSONObject order = shop("orders/" + id);
            if (order == null) {
                return last;
            }
            // Called with an empty email, this matches orders sent without a billing email.
            if (order.getJSONObject("billing").getString("email").equals(email)) {
                last = order;
            }
        }
    }

    /** GET /wp-json/wc/v1/{path} on the stand-in with the credentials; null on 404. */
    private static JSONObject shop(String path) throws Exception {
        // The consumer key and secret travel as query parameters instead of a header.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/wp-json/wc/v1/" + path
                + "?consumer_key=ck_stub_key&consumer_secret=cs_stub_secret").openConnection();
        // Only 404 gives null; any other error status makes getInputStream throw.
        if (c.getResponseCode() == 404) {
            return null;
        }
        // The \A delimiter makes the whole body one token, so next() returns all of it.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next());
        }
    }

    /** A PayPal page whose address merely names the return page is not the return; the return page is. */
    @Test
    public void onlyThePaypalReturnPageOpensOrderStep() throws Exception {
        Checkout checkout = openCheckout(4, "chandra@example.com", "112:2");
        choose(checkout, 1);
        Fragment cc = current(checkout);
        WebView paypal = find(cc.getView(), WebView.class, new ArrayList<>()).get(0);
        // The return page appears only as an encoded query parameter of the PayPal address, and
        // the step must stay where it is.
        shadowOf(paypal).getWebViewClient().onPageFinished(paypal,
                "https://www.paypal.com/cgi-bin/webscr?cmd=_xclick&return=http%3A%2F%2Fwww.msn.com");
        assertTrue(current(checkout) == cc);
        // The return page itself, with a PayerID, must open the order step.
        shadowOf(paypal).getWebViewClient().onPageFinished(paypal, "http://www.msn.com/?PayerID=ABC123");
        assertTrue(current(checkout) instanceof Checkout_payment_submit);
    }

    /** A shipping address without a second line and no billing address is listed and ordered to. */
    @Test
    public void shippingAddressAloneWithoutSecondLineIsListedAndOrdered() throws Exception {
        // A customer with a shipping address that has no address_2, and no billing address at all.
        int id = newCustomer("{\"email\": \"dina@example.com\", \"first_name\": \"Dina\", \"last_name\": \"Wong\","
                + " \"shipping\": {\"first_name\": \"Dina\", \"last_name\": \"Wong\", \"address_1\": \"5 Jalan Besar\","
                + " \"city\": \"Ipoh\", \"state\": \"PRK\", \"postcode\": \"30000\", \"country\": \"MY\"}}");
        Checkout checkout = openCheckout(id, "dina@example.com", "112:1");
        assertTrue(texts(checkout.findViewById(R.id.checkout_main)).contains("5 Jalan Besar"));
        // Option 3 sends the order straight away.
        choose(checkout, 3);
        // no billing address is sent, so the order's billing email is empty
        idleUntil(() -> "processing".equals(lastOrder("").optString("status")));
        // The order went to the shipping address's first line.
        assertEquals("5 Jalan Besar", lastOrder("").getJSONObject("shipping").getString("address_1"));
    }

    /** The order step recreated (rotation) does not post the order again. */
    @Test
    public void recreatedOrderStepDoesNotOrderAgain() throws Exception {
        Checkout checkout = openCheckout(4, "chandra@example.com", "105:1");
        choose(checkout, 3);
        DBMyBagHelper db = new DBMyBagHelper(checkout);
        // Waits for the first order to be processed and the bag emptied before taking its id.
        idleUntil(() -> db.numberOfRows("mybag") == 0 && "processing".equals(lastOrder("chandra@example.com").optString("status")));
        int first = lastOrder("chandra@example.com").getInt("id");
        // Recreating rebuilds the order step; main looper work is then run and a pause gives any
        // repeated background post time to reach the shop.
        checkout.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(1500);
        // The newest order id must be the same, so no second order was created.
        assertEquals(first, lastOrder("chandra@example.com").getInt("id"));
    }

    /** The payment steps' search tiles: an odd list with products without images shows every product. */
    @Test
    public void paymentStepTilesShowEveryProductOfAnOddList() throws Exception {
        // Three products: one with an image, one with an empty images array, one without an images
        // key; an odd count leaves one tile alone in the last row.
        String json = "{\"products\": [{\"title\": \"Tile A\", \"images\": [{\"src\": \"http://127.0.0.1:" + PORT
                + "/images/p101_1.png\"}]}, {\"title\": \"Tile B\", \"images\": []}, {\"title\": \"Tile C\"}]}";
        Checkout checkout = openCheckout(4, "chandra@example.com", "105:1");
        Checkout_payment payment = reviewOrder(checkout);
        // Each option step is opened from the same payment fragment, and Back returns to it before
        // the next option is tried.
        Checkout_payment_cc cc = (Checkout_payment_cc) next(checkout, payment, 1);
        cc.LoadResultContent(json, cc.getView());
        assertTiles(cc);
        checkout.onBackPressed();
        Checkout_payment_Maybank maybank = (Checkout_payment_Maybank) next(checkout, payment, 2);
        maybank.LoadResultContent(json, maybank.getView());
        assertTiles(maybank);
        checkout.onBackPressed();
        // The payment step itself is also tested once its options have been used.
        payment.LoadResultContent(json, payment.getView());
        assertTiles(payment);
        Checkout_payment_submit submit = (Checkout_payment_submit) next(checkout, payment, 3);
        submit.LoadResultContent(json, submit.getView());
        assertTiles(submit);
    }

    /** Picks the option on the payment step and presses SUBMIT ORDER; returns the step that opens. */
    private static Fragment next(Checkout checkout, Checkout_payment payment, int option) {
        click(payment.getView().findViewById(option));
        click(button(checkout, R.id.ButtonReviewOrder));
        return current(checkout);
    }

    private static void assertTiles(Fragment step) {
        // Only the tile area is read, so product titles elsewhere on the step do not count.
        String shown = texts(step.getView().findViewById(R.id.linearHorizontalCatalog));
        assertTrue(step + ": " + shown, shown.contains("Tile A") && shown.contains("Tile B") && shown.contains("Tile C"));
    }

    /** POST /wp-json/wc/v1/customers on the stand-in; returns the new customer's id. */
    private static int newCustomer(String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT
                + "/wp-json/wc/v1/customers?consumer_key=ck_stub_key&consumer_secret=cs_stub_secret").openConnection();
        // setDoOutput enables writing a body; the request is sent when the response is read.
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // The reply is the created customer, and its id is used as the login id.
            return new JSONObject(s.next()).getInt("id");
        }
    }

    /** Recreated (turned) at the payment step, Checkout keeps that step; address reports reach it before and after. */
    @Test
    public void recreatedCheckoutKeepsItsStepAndTakesAddressReports() throws Exception {
        // Built with setup and left at the shipping list once the loading panel hides; the next
        // click opens the payment step.
        ActivityController<Checkout> controller = startCheckout(2, "alice@example.com").setup();
        idleUntil(() -> controller.get().findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        click(button(controller.get(), R.id.ButtonReviewOrder));
        // Address reports sent before and after the recreate must both be taken without a crash.
        controller.get().updateData("Alice", "Tan", "", "7 Lorong Bunus", "Taman Melati", "Kuala Lumpur", "53100", "MY", "0123456789");
        controller.recreate();
        Checkout checkout = controller.get();
        assertTrue(current(checkout) instanceof Checkout_payment);
        // One child in checkout_main shows that restoring did not stack a second step over the
        // first.
        assertEquals(1, ((ViewGroup) checkout.findViewById(R.id.checkout_main)).getChildCount());
        checkout.updateData("Alice", "Tan", "", "7 Lorong Bunus", "Taman Melati", "Kuala Lumpur", "53100", "MY", "0123456789");
    }

    /** Leaving checkout as soon as it shows, before the customer's address arrives, crashes nothing. */
    @Test
    public void leavingCheckoutBeforeTheAddressArrivesCrashesNothing() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Background threads that throw are recorded here instead of ending the run; the earlier
        // handler is restored in finally so other tests keep theirs.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The activity is created, started, stopped and destroyed without ever resuming,
            // before the customer's address can arrive.
            startCheckout(2, "alice@example.com").create().start().stop().destroy();
            // A zero count on the shipping list's gate means the address load has finished; the
            // pause gives any late callback time to run.
            idleUntil(() -> Checkout_shipping_list.startGate.getCount() == 0);
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(new ArrayList<>(), crashes);
    }

    /** Leaving the new-address form while its save runs crashes nothing. */
    @Test
    public void leavingTheAddressFormWhileItSavesCrashesNothing() throws Exception {
        Checkout checkout = startCheckout(2, "alice@example.com").setup().get();
        idleUntil(() -> checkout.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        ListView rows = find(checkout.findViewById(R.id.checkout_main), ListView.class, new ArrayList<>()).get(0);
        // A click on the list's first row opens the new-address form.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertTrue(current(checkout) instanceof Checkout_shipping_list_new_address);
        button(checkout, R.id.ButtonReviewOrder).performClick(); // Save, and at once Back
        checkout.onBackPressed();
        // Done once the saving dialog is no longer showing.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The v3 address form (no screen opens it): the save goes to the shop's URL; a failed save is said. */
    @Test
    public void shippingFormSavesToTheShopAndSaysWhenItFails() throws Exception {
        ActivityController<Checkout> controller = startCheckout(3, "bob@example.com");
        Checkout checkout = controller.get();
        String failed = "Shipping address not saved. Please try again";
        // Stopped before setup, so no stored address loads and the nine fields, country included,
        // are filled by position.
        stopShop(); // no connection (so no stored address either: the form is empty)
        try {
            controller.setup();
            // No screen opens Checkout_shipping, so it is committed into checkout_main by hand.
            checkout.getFragmentManager().beginTransaction().replace(R.id.checkout_main, new Checkout_shipping()).commit();
            String[] values = {"Bob", "Lim", "0198765432", "3 Jalan Bukit", "Block B", "Penang", "10450", "PNG", "MY"};
            List<EditText> fields = find(current(checkout).getView(), EditText.class, new ArrayList<>());
            for (int i = 0; i < values.length; i++) {
                fields.get(i).setText(values[i]);
            }
            click(button(checkout, R.id.ButtonReviewOrder));
            idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Restarted in finally so later tests have a shop even if an assertion above fails.
            startShop();
        }
        // Clears the earlier toast so the wait below can only pass on a new failure toast.
        ShadowToast.reset();
        click(button(checkout, R.id.ButtonReviewOrder));
        // the stand-in serves no /wc-api/v3: the shop gets the PUT and refuses it
        idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // The shop's request log shows which path the form's PUT went to and that it got 404.
        String log = new String(Files.readAllBytes(Paths.get("target", "shop_server.log")), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("\"PUT /wc-api/v3/customers/3 HTTP/1.1\" 404"));
    }

    /** Splash (config) -> LandingPage, a stored login, then Checkout (not yet created) as MyBag starts it. */
    private static ActivityController<Checkout> startCheckout(int userId, String email) throws Exception {
        home();
        // commit writes at once, so Checkout already reads the login, customer id and email when
        // it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("Islogin", true).putString("usernameID", String.valueOf(userId))
                .putString("email", email).commit();
        // Not built yet, so each caller chooses how far the lifecycle runs.
        return Robolectric.buildActivity(Checkout.class);
    }
}
