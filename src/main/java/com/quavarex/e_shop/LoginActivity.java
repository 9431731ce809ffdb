/*
 * Drives the email login screen. A button tap validates the email, shows a progress dialog and
 * starts a worker thread, then asks HttpRequest for a nonce on the calling thread. The worker
 * blocks on the static startGate latch, reads the shared-preference "status" and requests the
 * login. It then blocks on endGate and reads "Islogin" to choose success (a toast and Checkout) or
 * a failure toast. Both latches are package-visible statics, so whatever counts them down must do
 * so after login has replaced them. The sign-up link opens SignupActivity, and a successful
 * sign-up closes this screen too.
 */
package com.quavarex.e_shop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.concurrent.CountDownLatch;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    private static final int REQUEST_SIGNUP = 0;

    /**
     * Gates the login worker thread; login replaces both latches before each attempt, because a
     * latch already at zero never blocks again.
     */
    static CountDownLatch startGate = new CountDownLatch(1);
    static CountDownLatch endGate = new CountDownLatch(1);

    /**
     * Filled by ButterKnife.bind in onCreate, so these are null until it runs.
     */
    @Bind(R.id.input_email) EditText _emailText;
    @Bind(R.id.input_password) EditText _passwordText;
    @Bind(R.id.btn_login) Button _loginButton;
    @Bind(R.id.link_signup) TextView _signupLink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);

        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(v);
            }
        });

        _signupLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start the Signup activity
                Intent intent = new Intent(getApplicationContext(), SignupActivity.class);
                // REQUEST_SIGNUP lets onActivityResult recognise the result coming back from
                // sign-up.
                startActivityForResult(intent, REQUEST_SIGNUP);
            }
        });
    }

    public void login(final View view) {
        Log.d(TAG, "Login");

        // A bad email ends here with the "other" reason, which shows the network message rather
        // than the password one.
        if (!validate()) {
            onLoginFailed(view,"other");
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(this,
                R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Authenticating...");
        progressDialog.show();


        final String email = _emailText.getText().toString();
        final String password = _passwordText.getText().toString();
        final HttpRequest request = new HttpRequest();
        // Fresh latches for this attempt: one left at zero by an earlier login would let await
        // return at once and read stale preferences.
        startGate = new CountDownLatch (1);
        endGate = new CountDownLatch (1);
        Thread t = new Thread() {
            public void run() {
                try {
                    startGate.await();
                    try {
                        // This runs off the main thread, which is why the success and failure
                        // handlers post their toasts with runOnUiThread.
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
                        String text    =  prefs.getString("status","").toUpperCase();
                        // The value is uppercased first, so "ok" also passes; a missing key yields
                        // "" and takes the failure branch.
                        if (text.equals("OK")){
                            request.getLogin(view,email,password);
                            // "Islogin" is read only after endGate has been counted down for this
                            // attempt.
                            endGate.await();
                            progressDialog.dismiss();
                            Boolean islogin = prefs.getBoolean("Islogin",false);
                            if (islogin){
                                onLoginSuccess(view,"logged");
                                Intent intent = new Intent(view.getContext(), Checkout.class);
                                startActivity(intent);
                                _loginButton.setEnabled(true);
                            }else{
                                onLoginFailed(view, "password");
                            }
                        }else {
                            onLoginFailed(view,"other");
                        }
                    } finally {progressDialog.dismiss(); }
                } catch (InterruptedException ignored) {
                    // Interrupted while waiting on either gate; the dialog is still dismissed so
                    // it does not stay on screen.
                    progressDialog.dismiss();
                }
            }
        };
        t.start();
        // Runs on the UI thread; the worker goes on only once startGate is released.
        request.getNonce(view);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A sign-up that returns RESULT_OK closes the login screen as well; any other result
        // leaves it open.
        if (requestCode == REQUEST_SIGNUP) {
            if (resultCode == RESULT_OK) {
                this.finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        int count = getFragmentManager().getBackStackEntryCount();

        // Pops a fragment first, so the activity is left only when the back stack is empty.
        if (count > 0) {
            getFragmentManager().popBackStackImmediate();
        }
        else {
            super.onBackPressed();
        }
    }
    /**
     * Static login path with no dialog or latches: it checks "nonce_status" instead of "status"
     * and calls getLogin only when that value is OK in any letter case.
     */
    public static void LoginNow(final View view,String username,String pass){
        String status;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        status = prefs.getString("nonce_status","").toUpperCase();
        HttpRequest request = new HttpRequest();
        if (status.equals("OK")){
            request.getLogin(view,username,pass);
        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
            }
        }, 3000);
    }
    public void onLoginSuccess(final View view,String isLogged) {
        // Only the exact tag "logged" shows the toast; any other value does nothing.
        if (isLogged.equals("logged")){
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(view.getContext(), "Login success",  Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }
    }

    /**
     * Records a login in default preferences: stores the email, sets Islogin true and blanks the
     * stored name, address and phone fields, then finishes the activity.
     */
    public void onLoginSuccess(String email,String type){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putString("username","").apply();
        prefs.edit().putString("email",email).apply();
        prefs.edit().putString("usernameID","").apply();
        prefs.edit().putBoolean("Islogin",true).apply();
        prefs.edit().putString("first_name","").apply();
        prefs.edit().putString("last_name","").apply();
        prefs.edit().putString("address_1","").apply();
        prefs.edit().putString("address_2","").apply();
        prefs.edit().putString("city","").apply();
        prefs.edit().putString("state","").apply();
        prefs.edit().putString("postcode","").apply();
        prefs.edit().putString("country","").apply();
        prefs.edit().putString("phone","").apply();
        finish();
    }
    public void onLoginFailed(final View view,String isLogged) {
        // Exactly "password" shows the credentials message; every other reason, such as "other",
        // shows the network message.
        if (isLogged.equals("password")){
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(view.getContext(), "Login failed. Check username or Password",  Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }
        else{
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(view.getContext(), "Login failed. Check network. please try again",  Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }
    }

    /**
     * Only the email field is checked: empty text or text not matching Patterns.EMAIL_ADDRESS sets
     * an error on the field and returns false, while a match clears any earlier error.
     */
    public boolean validate() {
        boolean valid = true;
        String email = _emailText.getText().toString();
        if (!email.isEmpty() && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _emailText.setError(null);
        } else {
            _emailText.setError("enter a valid email address");
            valid = false;
        }
        return valid;
    }
}
