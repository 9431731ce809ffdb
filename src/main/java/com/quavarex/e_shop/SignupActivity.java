/*
 * Validates the name, email and password fields, then POSTs a customer JSON to the shop's
 * /wp-json/wc/v1/customers endpoint with Basic authentication built from the consumer key and
 * secret. A reply that parses as JSON writes username, email, id and Islogin into the default
 * SharedPreferences, sets RESULT_OK and finishes. A reply that does not parse, or a network error,
 * ends in onSignupFailed, which toasts a message and enables the button again. The button is
 * disabled from submit until the outcome, and onSignupFailed is the only place that turns it back
 * on.
 */
package com.quavarex.e_shop;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-up screen: creates the customer on the shop, stores the new login the way a login does,
 * and returns RESULT_OK so the login screen closes too.
 */
public class SignupActivity extends AppCompatActivity {
    private static final String TAG = "SignupActivity";

    /**
     * Bound in onCreate; signup, validate and onSignupFailed all read these, so they must not run
     * before onCreate.
     */
    EditText _nameText;
    EditText _emailText;
    EditText _passwordText;
    Button _signupButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        _nameText = (EditText) findViewById(R.id.input_name);
        _emailText = (EditText) findViewById(R.id.input_email);
        _passwordText = (EditText) findViewById(R.id.input_password);
        _signupButton = (Button) findViewById(R.id.btn_signup);

        _signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signup();
            }
        });
    }

    /**
     * Returns before anything is sent when validate fails, leaving the error marks that validate
     * set on the fields.
     */
    public void signup() {
        Log.d(TAG, "Signup");
        if (!validate()) {
            return;
        }
        // Disabled before the request goes out so a second tap cannot queue a second customer
        // creation; only onSignupFailed enables it again, and on success the activity finishes
        // instead.
        _signupButton.setEnabled(false);
        // Dismissed in both the success and the error listener, so every outcome of the request
        // removes it.
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Creating Account...");
        progressDialog.show();

        // The name fills both first_name and username; a JSONException is only printed, and the
        // request is still sent with whatever fields were put.
        final JSONObject customer = new JSONObject();
        try {
            customer.put("email", _emailText.getText().toString());
            customer.put("first_name", _nameText.getText().toString());
            customer.put("username", _nameText.getText().toString());
            customer.put("password", _passwordText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Joined as "key:secret"; getHeaders Base64-encodes it for the Basic Authorization header.
        final String credentials = String.format("%s:%s",
                getResources().getString(R.string.consumer_key), getResources().getString(R.string.consumer_secret));
        String url = getResources().getString(R.string.URL_woocommerce_secured) + "/wp-json/wc/v1/customers";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        JSONObject jObject = null;
                        try {
                            // A body that is not JSON counts as a failure, with the default
                            // message and the button enabled again.
                            jObject = new JSONObject(response);
                        } catch (JSONException e) {
                            onSignupFailed("Sign up failed. please try again");
                            return;
                        }
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SignupActivity.this);
                        // optString gives an empty string for an absent key, so a reply without,
                        // say, id still stores the other values and Islogin true.
                        sp.edit().putString("username", jObject.optString("username"))
                                .putString("email", jObject.optString("email"))
                                .putString("usernameID", jObject.optString("id"))
                                .putBoolean("Islogin", true).apply();
                        Toast.makeText(SignupActivity.this, "Sign up success", Toast.LENGTH_LONG).show();
                        // Only this path sets a result; failures leave the activity open with no
                        // result set.
                        setResult(RESULT_OK);
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        String message = "Sign up failed. please try again";
                        // networkResponse is null when no HTTP reply arrived, such as on a timeout
                        // or with no connection; the default message is kept then.
                        NetworkResponse response = error.networkResponse;
                        if (response != null && response.data != null) {
                            try {
                                // A JSON error body's "message" replaces the default text; a body
                                // without that key keeps the default, and a body that is not JSON
                                // only prints the exception.
                                message = new JSONObject(new String(response.data)).optString("message", message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        onSignupFailed(message);
                    }
                }) {
            // These three overrides make the StringRequest send the raw JSON document as its body
            // instead of form parameters.
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return customer.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<String, String>();
                // NO_WRAP keeps the encoded credentials on one line; the DEFAULT flag appends a
                // line break, which does not belong in a header value.
                params.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
                return params;
            }
        };
        // A new request queue is created on each signup.
        Volley.newRequestQueue(this).add(stringRequest);
    }

    public void onSignupFailed(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        _signupButton.setEnabled(true);
    }

    /**
     * Name and password must not be empty, and the email must match EMAIL_ADDRESS.
     */
    public boolean validate() {
        // Every field is checked even after one fails, so each bad field shows its own error at
        // once; setError(null) clears a mark left from an earlier attempt.
        boolean valid = true;
        String name = _nameText.getText().toString();
        String email = _emailText.getText().toString();
        String password = _passwordText.getText().toString();
        if (name.isEmpty()) {
            _nameText.setError("enter your name");
            valid = false;
        } else {
            _nameText.setError(null);
        }
        if (!email.isEmpty() && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _emailText.setError(null);
        } else {
            _emailText.setError("enter a valid email address");
            valid = false;
        }
        if (password.isEmpty()) {
            _passwordText.setError("enter a password");
            valid = false;
        } else {
            _passwordText.setError(null);
        }
        return valid;
    }
}
