/*
 * Tests the login and sign-up screens by typing into their EditText fields and clicking their
 * buttons. Each test waits for the result, which shows up later as a toast, a started activity or
 * the screen finishing, and then checks the SharedPreferences keys Islogin, usernameID, email and
 * username. LoginActivity and SignupActivity are linked through startActivityForResult, and the
 * test hands SignupActivity's RESULT_OK back to LoginActivity by hand.
 */
package com.quavarex.e_shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Login and sign-up, from LoginActivity as MyBag's checkout button opens it. */
public class LoginTest extends ShopTest {

    private LoginActivity openLogin() {
        // A LandingPage is built and set up first, so whatever its startup puts in place exists
        // before LoginActivity runs, as on the app's own path.
        Robolectric.buildActivity(LandingPage.class).setup();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void rightPasswordLogsInStoresTheUserAndOpensCheckout() throws Exception {
        LoginActivity login = openLogin();
        type(login, R.id.input_email, "alice@example.com");
        type(login, R.id.input_password, "alice123");
        login.findViewById(R.id.btn_login).performClick();
        // Both conditions are awaited because the launch and the success toast both come after the
        // login request returns.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null && "Login success".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Checkout.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(login);
        assertTrue(sp.getBoolean("Islogin", false));
        // The stored id must be the one the shop returns for this account, "2".
        assertEquals("2", sp.getString("usernameID", ""));
        assertEquals("alice@example.com", sp.getString("email", ""));
    }

    @Test
    public void invalidEmailMarksTheFieldAndWrongPasswordSaysLoginFailed() throws Exception {
        LoginActivity login = openLogin();
        // A malformed address is caught before any request is sent, so the error is already on the
        // field right after the click, without waiting.
        type(login, R.id.input_email, "alice@");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("enter a valid email address", ((EditText) login.findViewById(R.id.input_email)).getError().toString());

        type(login, R.id.input_email, "alice@example.com");
        type(login, R.id.input_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        // Nothing is stored and nothing is started after a rejected password; only the failure
        // toast appears.
        idleUntil(() -> "Login failed. Check username or Password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("Islogin", false));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    /** Sign-up link -> SignupActivity for a result; the new customer is stored and login closes. */
    private SignupActivity openSignup(LoginActivity login) {
        login.findViewById(R.id.link_signup).performClick();
        // Peeking leaves the intent queued, so the same intent can later be taken with
        // getNextStartedActivity and handed back as the result.
        Intent intent = shadowOf(login).peekNextStartedActivityForResult().intent;
        assertEquals(SignupActivity.class.getName(), intent.getComponent().getClassName());
        // The intent the link really sent is reused to build the sign-up screen, so the screen
        // gets whatever extras the link added.
        return Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
    }

    @Test
    public void signUpCreatesTheCustomerStoresItAndClosesLogin() throws Exception {
        LoginActivity login = openLogin();
        SignupActivity signup = openSignup(login);
        type(signup, R.id.input_name, "dana");
        type(signup, R.id.input_email, "dana@example.com");
        type(signup, R.id.input_password, "dana2024");
        signup.findViewById(R.id.btn_signup).performClick();
        // A successful sign-up ends by finishing the screen, so waiting for that covers the whole
        // request.
        idleUntil(signup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(signup);
        assertTrue(sp.getBoolean("Islogin", false));
        assertEquals("dana", sp.getString("username", ""));
        assertEquals("dana@example.com", sp.getString("email", ""));
        // The new customer's id must be the one the shop gives back, "5".
        assertEquals("5", sp.getString("usernameID", ""));

        // Delivers RESULT_OK for the queued sign-up launch, standing in for the system, and login
        // is then expected to close itself.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void signUpWithARegisteredEmailShowsTheShopsMessage() throws Exception {
        SignupActivity signup = openSignup(openLogin());
        type(signup, R.id.input_name, "alice2");
        type(signup, R.id.input_email, "alice@example.com");
        type(signup, R.id.input_password, "x1");
        signup.findViewById(R.id.btn_signup).performClick();
        // The shop's own rejection text is shown as a toast, and the sign-up screen stays open so
        // the user can change the email.
        idleUntil(() -> "An account is already registered with your email address.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signup.isFinishing());
    }
}
