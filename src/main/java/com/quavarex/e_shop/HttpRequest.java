/*
 * Sends the shop app's server calls through Volley and moves their results into the local bag
 * database and the default shared preferences. submitOrder assembles its JSON body from
 * prepareJSONAddress, prepareJSONProduct and prepareShippingLines, whose fragments each begin with
 * a comma or are empty. On success it asks for the order to be marked processing and empties the
 * bag. Nonce, login and customer-address replies go through LoadResultContent, which stores their
 * fields and counts down a gate owned by another class so that a waiting thread can go on. Config
 * and coupon calls save settings or hand a coupon to a listener, and every request builds its own
 * queue and Basic Authorization header.
 */
package com.quavarex.e_shop;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.daimajia.numberprogressbar.NumberProgressBar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import layout.Checkout_shipping_list;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Although it is an activity subclass, its methods take the View or Context they work with as an
 * argument and use that for resources, preferences and the database.
 */
public class HttpRequest extends AppCompatActivity {

    /**
     * Builds the billing and shipping part of the order body from the locally saved addresses.
     * Each row adds one node whose text starts with a comma, so the result can be pasted straight
     * after another field. With both tables empty it returns "", and the body then has no address
     * nodes at all.
     */
    public String prepareJSONAddress(final View view){
        String result = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        // The email comes from preferences, where the login reply stores it under "email"; with no
        // login it is "" and is still written into the billing node.
        String email = sp.getString("email","");
        DBMyBagHelper mydb = new DBMyBagHelper(view.getContext());
        ArrayList<Cursor> cursor =  new ArrayList<Cursor>();
        // One cursor per table goes into a list so that a single loop can walk billing first and
        // shipping second with the same column-reading code. The list index therefore decides the
        // address type below: index 0 is billing and index 1 is shipping.
        Cursor billingaddress = mydb.getData("billingaddress");
        Cursor shippingaddress = mydb.getData("shippingaddress");
        cursor.add(billingaddress);
        cursor.add(shippingaddress);
        // The order in which the cursors were added to the list matters, since i alone picks the
        // "billing" or "shipping" key.
        for(int i=0 ; i < cursor.size(); i++) {
            if (cursor != null ) {
                // moveToFirst is false for an empty table, so that table is skipped without adding
                // anything to result.
                if  (cursor.get(i).moveToFirst()) {
                    do {
                        // Columns are read by name on every row, so both address tables must have
                        // these column names.
                        String first_name = cursor.get(i).getString(cursor.get(i).getColumnIndex("first_name"));
                        String last_name = cursor.get(i).getString(cursor.get(i).getColumnIndex("last_name"));
                        String address_1 = cursor.get(i).getString(cursor.get(i).getColumnIndex("address_1"));
                        String address_2 = cursor.get(i).getString(cursor.get(i).getColumnIndex("address_2"));
                        String city = cursor.get(i).getString(cursor.get(i).getColumnIndex("city"));
                        String postcode = cursor.get(i).getString(cursor.get(i).getColumnIndex("postcode"));
                        String country = cursor.get(i).getString(cursor.get(i).getColumnIndex("country"));
                        String phone = cursor.get(i).getString(cursor.get(i).getColumnIndex("phone"));
                        String state = cursor.get(i).getString(cursor.get(i).getColumnIndex("state"));
                        String address_type;
                        if (i==0) {
                            address_type ="billing";
                        } else {
                            address_type ="shipping";
                        }
                        if (result==null) {// the first address node; billing also carries phone and email
                                result = ", \"" + address_type + "\": {"+
                                        "    \"first_name\": \""+first_name+"\","+
                                        "    \"last_name\": \""+last_name+"\","+
                                        "    \"address_1\": \""+address_1+"\","+
                                        "    \"address_2\": \""+address_2+"\","+
                                        "    \"city\": \""+city+"\","+
                                        "    \"state\": \""+state+"\","+
                                        "    \"postcode\": \""+postcode+"\","+
                                        "    \"country\": \""+country+"\"";
                                // This check sits inside the result==null branch, so phone and
                                // email are added only when the very first node is billing. If the
                                // billing table is empty, the first shipping node goes without
                                // them, and later nodes never get them.
                                if (address_type.equals("billing")) {
                                    result = result +   ",    \"phone\": \""+phone+"\","+
                                            "    \"email\": \""+email+"\"";
                                }
                                result = result +   "  }";//  want to stop the JSON node here
                        } else {
                                // Later rows, including extra rows of the same table, are appended
                                // as further nodes under the same key. For example, two billing
                                // rows give two "billing" nodes ahead of the shipping one.
                                result = result+  ", \"" + address_type + "\": {"+
                                        "    \"first_name\": \""+first_name+"\","+
                                        "    \"last_name\": \""+last_name+"\","+
                                        "    \"address_1\": \""+address_1+"\","+
                                        "    \"address_2\": \""+address_2+"\","+
                                        "    \"city\": \""+city+"\","+
                                        "    \"state\": \""+state+"\","+
                                        "    \"postcode\": \""+postcode+"\","+
                                        "    \"country\": \""+country+"\""+
                                        "  }";//  want to stop the JSON node here
                        }
                    } while (cursor.get(i).moveToNext());
                }
            }
        }
        // Worked case: one billing row and one shipping row give ", "billing": {…, "phone": …,
        // "email": …  }, "shipping": {…  }", and no rows give "".
        return result == null ? "" : result;
    }

    /**
     * Builds the "line_items" array from every row of the "mybag" table, one object per row, with
     * product_id and quantity written as JSON strings. The text starts with a comma so that
     * submitOrder can place it after the address nodes. An empty bag returns "", so no array
     * appears in the body.
     */
    public String prepareJSONProduct(final View view){
        String result = null;
        DBMyBagHelper mydb = new DBMyBagHelper(view.getContext());
        ArrayList<Cursor> cursor =  new ArrayList<Cursor>();
        Cursor mybag = mydb.getData("mybag");
        cursor.add(mybag);
        for(int i=0 ; i < cursor.size(); i++) {
            if (cursor != null ) {
                // The closing bracket is added inside this branch, so an array is opened only when
                // at least one row exists, and then it is closed after the last row.
                if  (cursor.get(i).moveToFirst()) {
                    String productid ="";
                    String quantity ="";
                    do {
                        productid = cursor.get(i).getString(cursor.get(i).getColumnIndex("productid"));
                        quantity = cursor.get(i).getString(cursor.get(i).getColumnIndex("quantity"));
                        if (result==null) {// first item opens the line_items array
                            result = ",\"line_items\": [" +
                                    "  {" +
                                    "    \"product_id\": \""+productid+"\"," +
                                    "    \"quantity\": \""+quantity+"\"" +
                                    "  }";//  array of items here
                        } else {
                            // Every item after the first is preceded by a comma. For example, rows
                            // (12, 2) and (15, 1) give ",\"line_items\": [  {…"12"…"2"…}
                            // ,{…"15"…"1"…}]".
                            result = result+
                                    "  ,{" +
                                    "    \"product_id\": \""+productid+"\"," +
                                    "    \"quantity\": \""+quantity+"\"" +
                                    "  }";//  array of items here
                        }
                    } while (cursor.get(i).moveToNext());
                    result = result + "]";//  want to stop the array here
                }
            }
        }
        return result == null ? "" : result;
    }

    /**
     * Posts a new order to the shop's orders endpoint and returns false straight away. The outcome
     * only shows up in the listeners, so the return value says nothing about whether the order
     * went through. PaymentType is sent as payment_method and also picks the title written into
     * the body.
     */
    public boolean submitOrder(final View view, final String PaymentType) throws AuthFailureError {
        // A fresh RequestQueue is created for each call and lives only in this method.
        RequestQueue queue = Volley.newRequestQueue(view.getContext());
        // Besides the Basic header from getHeaders, the credentials query string from LandingPage
        // is appended to the URL.
        StringRequest stringRequest =
                new StringRequest(Request.Method.POST, view.getResources().getString(R.string.URL_woocommerce_secured) +
                        "/wp-json/wc/v1/orders?" + LandingPage.credentials_woo_url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Runs on the main thread once the shop answers with a success
                                // status. If the reply does not parse as JSON, the catch below is
                                // reached before the bag is touched, so the bag is kept.
                                try {
                                    JSONObject jObject = new JSONObject(response);
                                    // optString yields the order id as text. It is passed to
                                    // ChangeStatusOrder, which sends a separate PUT moving the
                                    // order to "processing".
                                    String order_id = jObject.optString("id").toString();
                                            ChangeStatusOrder(order_id,"processing",view) ;
                                    // The bag is cleared right after the status PUT is queued,
                                    // without waiting for that PUT's reply. The helper is closed
                                    // in finally even if the delete throws.
                                    DBMyBagHelper db = new DBMyBagHelper(view.getContext());
                                    try {
                                        db.deleteAllData("mybag");
                                    } finally {db.close();}
                                } catch (JSONException e) {e.printStackTrace(); }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // The order step thanked the user when it opened; an order the
                                // shop refused or never got says so instead.
                                ((TextView) view.findViewById(R.id.tvPaymentOptionCC)).setText(
                                        "Your order was not sent. Your bag is kept, please try again.");
                            }
                        }) {
                    // Declares the body as UTF-8 JSON so that the server reads the concatenated
                    // text as JSON.
                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    // Volley calls getBody when it sends the request, on its network thread. The
                    // bag, the addresses and the shipping fee are therefore read at send time, not
                    // at the moment submitOrder was called.
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        // The title starts as null and is matched with contains. A PaymentType
                        // containing neither "paypal" nor "bacs" keeps it null, and string
                        // concatenation then writes the text null between the quotes.
                        String payment_method_title = null;
                        try {
                            if (PaymentType.contains("paypal")){
                                payment_method_title = "paypall";
                            } else if  (PaymentType.contains("bacs")) {
                                payment_method_title = "Direct Bank Transfer";
                            }
                            // The three fragments each begin with a comma or are empty, so they
                            // must come after set_paid and before the closing brace. With no
                            // addresses and an empty bag the body is still well formed, ending
                            // with set_paid followed by the shipping_lines array.
                            String customerJSONData = "{" +
                                    "    \"payment_method\":\"" + PaymentType + "\"," +
                                    "    \"payment_method_title\": \"" + payment_method_title + "\"," +
                                    "    \"set_paid\": \"true\"" +
                                    prepareJSONAddress(view)+
                                    prepareJSONProduct(view)+
                                    prepareShippingLines(view)+
                                    "}";
                            String requestBody = customerJSONData.toString();
                            return requestBody == null ? null : requestBody.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            // Every Java platform must support UTF-8, so this branch is not
                            // expected to run; if it did, null would be sent as the body.
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                                    "utf-8");
                            return null;
                        }
                    }

                    // Builds the Basic Authorization header from LandingPage.credentials_woo.
                    // NO_WRAP keeps the Base64 text on one line, because a header value cannot
                    // contain a line break.
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<String, String>();
                        String userpass = LandingPage.credentials_woo;
                        String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
                        params.put("Authorization", basicAuth);
                        return params;
                    }

                };
        // 5000 ms timeout, one retry, backoff multiplier 1.0. The first try waits 5000 ms and the
        // retry waits 5000 + 5000 × 1.0 = 10000 ms, so an unresponsive server is given up after
        // two tries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        queue.add(stringRequest);
        return false;
    }
    /**
     * Sends a PUT to the order with the given ID, carrying only the new status. Both listeners are
     * empty, so neither success nor failure is reported anywhere. By the time this reply comes,
     * submitOrder has already emptied the bag.
     */
    private void ChangeStatusOrder (final String ID , final String Status , final View view){
        RequestQueue queue = Volley.newRequestQueue(view.getContext());
        // The order id goes into the path; for example, ID "57" targets /wp-json/wc/v1/orders/57
        // followed by the credentials query string.
        StringRequest stringRequest =
                new StringRequest(Request.Method.PUT, view.getResources().getString(R.string.URL_woocommerce_secured) +
                        "/wp-json/wc/v1/orders/"+ID+"?" + LandingPage.credentials_woo_url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        try {
                            // For example, Status "processing" gives a body whose only field is
                            // "status":"processing".
                            String customerJSONData = "{" +
                                    "    \"status\":\"" + Status + "\"" +
                                    "}";
                            String requestBody = customerJSONData.toString();
                            return requestBody == null ? null : requestBody.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                                    "utf-8");
                            return null;
                        }
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<String, String>();
                        String userpass = LandingPage.credentials_woo;
                        String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
                        params.put("Authorization", basicAuth);
                        return params;
                    }

                };
        // Uses the same timing as submitOrder: 5000 ms for the first try, then one retry at 10000
        // ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        queue.add(stringRequest);
    }
    String resultJsonData2 = null;
    /**
     * Fetches a customer record from the LandingPage.URLv3 base and feeds the reply to the
     * "address" branch of LoadResultContent. Failures are dropped by the empty error listener, so
     * Checkout_shipping_list.startGate is counted down only when a reply body arrives.
     */
    public void getAddress2(final View view , final String userID){
        // The credentials query string follows the customer id; for example, userID "42" gives
        // /customers/42 followed by the credentials query string.
        final String URL = LandingPage.URLv3 + "/customers/" + userID + "?" + LandingPage.credentials_woo_url;
        RequestQueue queue = Volley.newRequestQueue(view.getContext());
        StringRequest stringRequest =
                new StringRequest(Request.Method.GET, URL ,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                LoadResultContent("address",response,view);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<String, String>();
                        String userpass = LandingPage.credentials_woo;
                        String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
                        params.put("Authorization", basicAuth);
                        return params;
                    }
                };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        queue.add(stringRequest);
    }

    /**
     * Same flow as getAddress2, but built on URLBaseSecured and the /wp-json/wc/v1/customers path.
     * Its reply also goes to the "address" branch, which accepts both the flat and the
     * "customer"-wrapped shape.
     */
    public void getAddress(final View view ,final String userID){
        final String URL = LandingPage.URLBaseSecured + "/wp-json/wc/v1/customers/" + userID + "?" + LandingPage.credentials_woo_url;
        RequestQueue queue = Volley.newRequestQueue(view.getContext());
        StringRequest stringRequest =
                new StringRequest(Request.Method.GET, URL ,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                LoadResultContent("address",response,view);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<String, String>();
                        String userpass = LandingPage.credentials_woo;
                        String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
                        params.put("Authorization", basicAuth);
                        return params;
                    }
                };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        queue.add(stringRequest);
    }

    /**
     * Asks the login endpoint for an auth cookie, using the nonce that getNonce stored in
     * preferences, so the nonce reply must have been stored first. LoginActivity.startGate is
     * released once that has happened. With no stored nonce, getPrefs returns "" and the request
     * goes out with an empty nonce.
     */
    public void getLogin(final View view ,final String UserName , final String pwd){
        RequestQueue queue = Volley.newRequestQueue(view.getContext());
        String nonce = getPrefs(view,"nonce");
        // Uri.encode escapes the user name and password for the query string. For example, a
        // password "a&b c" is sent as "a%26b%20c", so its & cannot start a new parameter.
        final String URL = LandingPage.URLBaseSecured + "/api/user/generate_auth_cookie/?nonce=" + nonce +
                "&username=" + Uri.encode(UserName) + "&password=" + Uri.encode(pwd);
        StringRequest stringRequest =
                new StringRequest(Request.Method.GET, URL ,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The "login" branch stores the user or clears preferences, then
                                // counts down LoginActivity.endGate. An error reply is dropped,
                                // and endGate is left as it was.
                                LoadResultContent("login",response,view);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<String, String>();
                        String userpass = LandingPage.credentials_woo;
                        String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
                        params.put("Authorization", basicAuth);
                        return params;
                    }
                };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        queue.add(stringRequest);
    }
    /**
     * Requests a fresh nonce for the generate_auth_cookie method. The "nonce" branch of
     * LoadResultContent saves the nonce and status in preferences, then counts down
     * LoginActivity.startGate.
     */
    public void getNonce(final View view ){
        RequestQueue queue = Volley.newRequestQueue(view.getContext());
        final String URL = LandingPage.URLBaseSecured + "/api/get_nonce/?controller=user&method=generate_auth_cookie";
        StringRequest stringRequest =
                new StringRequest(Request.Method.GET, URL ,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                LoadResultContent("nonce",response,view);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<String, String>();
                        String userpass = LandingPage.credentials_woo;
                        String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
                        params.put("Authorization", basicAuth);
                        return params;
                    }
                };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        queue.add(stringRequest);
    }

    // Blocks the calling thread for up to 10 seconds waiting for the nonce response.
    public String getNonceFuture(final View view) {
        RequestQueue queue = Volley.newRequestQueue(view.getContext());
        final String URL = LandingPage.URLBaseSecured + "/api/get_nonce/?controller=user&method=generate_auth_cookie";
        // The RequestFuture serves as the success listener, and the timed wait below reads from
        // it. Volley posts replies to the main thread, so waiting here from the main thread can
        // only end by the timeout.
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest stringRequest =
                new StringRequest(Request.Method.POST, URL , future,null) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<String, String>();
                        String userpass = LandingPage.credentials_woo;
                        String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
                        params.put("Authorization", basicAuth);
                        return params;
                    }
                };
        queue.add(stringRequest);
        try {
            // Returns the raw reply text, not the parsed nonce, so the caller has to pull the
            // "nonce" field out itself.
            return future.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        // Each caught exception only prints its trace and falls through to here, so null is the
        // one signal for interruption, failure, or a reply slower than 10 seconds.
        return null;
    }


    /**
     * Holds the last raw config reply seen by getConfigSetupW. It is written from that request's
     * listener when the reply arrives.
     */
    String result;
    /**
     * Downloads the config setup list, upserts each entry into the local database, and then counts
     * down SplashScreen.startGate. It returns null at once because the work happens in the
     * listener. The progress bar reads 20 on entry, 50 just before queuing, 80 when the reply
     * arrives and 100 on the first entry.
     */
    public String getConfigSetup(final Context context , final NumberProgressBar progressBar){
        progressBar.setProgress(20);
        RequestQueue queue = Volley.newRequestQueue(context.getApplicationContext());
        final DBMyBagHelper mydb = new DBMyBagHelper(context.getApplicationContext());
        StringRequest stringRequest =
                new StringRequest(Request.Method.GET, SplashScreen.URL_get_config_setup ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            progressBar.setProgress(80);
                            JSONObject jResponse= new JSONObject (response);
                            // Entries are expected in an array under the key "0" of the reply
                            // object, each with name, value, keyword and notification fields;
                            // optString turns a missing field into "".
                            JSONArray productsJsonArray = jResponse.optJSONArray("0");
                            int counts = productsJsonArray.length();
                            // The gate is counted down only when the array has at least one entry.
                            // An empty list, a parse failure or a network error leaves
                            // SplashScreen.startGate untouched.
                            if (counts > 0) {
                                for (int d = 0; d < productsJsonArray.length(); d++) {
                                    try {
                                        progressBar.setProgress(100);
                                        JSONObject DataConfigSetup = productsJsonArray.getJSONObject(d);
                                        // Each entry's four fields are handed to
                                        // insertOrUpdateConfigSetup. An entry that cannot be read
                                        // is skipped by the inner catch, and the loop carries on
                                        // with the next.
                                        mydb.insertOrUpdateConfigSetup(DataConfigSetup.optString("name"),
                                                DataConfigSetup.optString("value"),
                                                DataConfigSetup.optString("keyword"),
                                                DataConfigSetup.optString("notification")
                                        );
                                    } catch (JSONException e) {
                                        // Unexpected JSON exception
                                        e.printStackTrace();
                                    }
                                }
                                // Counted down after every entry has been written, so a thread
                                // waiting on this gate finds the whole table already filled.
                                SplashScreen.startGate.countDown();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    // A null body means this GET carries no payload.
                    @Override
                    public byte[] getBody() {return null;}

                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> params = new HashMap<String, String>();
                        // The credentials here come from SplashScreen.credentials_woo, not from
                        // LandingPage.
                        String userpass = SplashScreen.credentials_woo;
                        String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
                        params.put("Authorization", basicAuth);

                        return params;
                    }
                };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        progressBar.setProgress(50);
        queue.add(stringRequest);
        return null;
    }
    /**
     * Performs the same config download as getConfigSetup for callers that have only a Context:
     * there is no progress bar, and the credentials are made from the consumer_key and
     * consumer_secret string resources. On success it counts down three service and notification
     * gates. It returns null at once.
     */
    public String getConfigSetupW (final Context context ){
        RequestQueue queue = Volley.newRequestQueue(context.getApplicationContext());
        final DBMyBagHelper mydb = new DBMyBagHelper(context.getApplicationContext());

        // Formats the pair as key:secret; for example, key "ck" and secret "cs" become "ck:cs",
        // which getHeaders then Base64-encodes.
        final String autho = String.format("%s:%s",
                context.getResources().getString(R.string.consumer_key),
                context.getResources().getString(R.string.consumer_secret));
        final String url = context.getResources().getString(R.string.URL_woocommerce_secured)+"/api/configsetup/get_configsetup/";
        StringRequest stringRequest =
                new StringRequest(Request.Method.GET, url ,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // The raw reply is saved in the result field before parsing,
                                    // so it is kept even when parsing then fails.
                                    result = response;
                                    JSONObject jResponse= new JSONObject (response);
                                    JSONArray productsJsonArray = jResponse.optJSONArray("0");
                                    int counts = productsJsonArray.length();
                                    if (counts > 0) {
                                        for (int d = 0; d < productsJsonArray.length(); d++) {
                                            try {
                                                JSONObject DataConfigSetup = productsJsonArray.getJSONObject(d);
                                                mydb.insertOrUpdateConfigSetup(DataConfigSetup.optString("name"),
                                                        DataConfigSetup.optString("value"),
                                                        DataConfigSetup.optString("keyword"),
                                                        DataConfigSetup.optString("notification")
                                                );
                                            } catch (JSONException e) {
                                                // Unexpected JSON exception
                                                e.printStackTrace();
                                            }
                                        }
                                        // All three gates are counted down together, and only when
                                        // the list has at least one entry, so each of those
                                        // components waits on the same single download.
                                        ForegroundService.startGate.countDown();
                                        AlarmNotification.startGate.countDown();
                                        NotificationPullService.startGate.countDown();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    public byte[] getBody() {return null;}

                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> params = new HashMap<String, String>();

                        String basicAuth = "Basic " + Base64.encodeToString(autho.getBytes(), Base64.NO_WRAP);
                        params.put("Authorization", basicAuth);

                        return params;
                    }
                };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        queue.add(stringRequest);
        return null ;
    }
    /**
     * Looks up a coupon by code and reports it through the listener, not through the return value:
     * the returned float is the 0 held in amount, sent back before the reply arrives. On success
     * the coupon object is set as the view's tag before onEventCompleted(view) runs, so the
     * listener reads it with view.getTag().
     */
    public float getCoupon(final Context context, final  String Code , final View view, final MyEventListener listener){
        final float amount=0;
        RequestQueue queue = Volley.newRequestQueue(context.getApplicationContext());

        // The code is appended as a query parameter. The reply is read as an array of matching
        // coupons, and only element 0 is used.
        String url = context.getResources().getString(R.string.URL_woocommerce_secured)+"/wp-json/wc/v1/coupons/?code="+Code;
        StringRequest stringRequest =
                new StringRequest(Request.Method.GET, url ,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // A reply that is not a JSON array also fails here and is
                                    // reported through onEventFailed.
                                    JSONArray jsonarray = new JSONArray(response);
                                    JSONObject jsonobject = jsonarray.getJSONObject(0);

                                    // getString throws when a key is absent, so a coupon lacking
                                    // amount, expiry_date or minimum_amount goes to onEventFailed
                                    // instead of onEventCompleted.
                                    String couponAmount = jsonobject.getString("amount");
                                    String expired = jsonobject.getString("expiry_date");
                                    String min_amount = jsonobject.getString("minimum_amount");
                                    // The tag must be set before the callback, because
                                    // onEventCompleted receives only the view.
                                    view.setTag(jsonobject);
                                    listener.onEventCompleted(view);
                                } catch (JSONException e) {
                                    // an unknown code gives an empty array, so there is no element 0
                                    listener.onEventFailed(view);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            // A network error calls neither listener method, so the caller gets no
                            // callback at all in that case.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    public byte[] getBody() {return null;}

                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> params = new HashMap<String, String>();
                        String userpass = SplashScreen.credentials_woo;
                        String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
                        params.put("Authorization", basicAuth);

                        return params;
                    }
                };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        queue.add(stringRequest);
        return amount ;
    }
    /**
     * Reads a string from the default shared preferences, giving "" when the key was never
     * written.
     */
    public String getPrefs (View v , String input){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(v.getContext());
        return sp.getString(input,"");
    }
    /**
     * Mind the argument order: input is the value and what is the key. For example, putPrefs(v,
     * nonce, "nonce") stores the nonce under "nonce". apply() updates memory at once and writes to
     * disk in the background, so a getPrefs right after sees the new value.
     */
    public void putPrefs (View v , String input , String what){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(v.getContext());
        sp.edit().putString(what,input).apply();
    }
    /**
     * Routes a reply by what: "nonce", "login" or "address"; any other tag, or a null reply, is
     * ignored. Each branch counts down its gate both after storing its data and when the JSON
     * fails to parse, so a thread waiting on that gate is released either way.
     */
    public void LoadResultContent(String what ,String jsonResult,View v) {
        if (jsonResult != null){
            if (what.equals("nonce")){

                try {
                    JSONObject jObject = new JSONObject (jsonResult);
                    // optString gives "" for missing fields, so a reply without a nonce stores "",
                    // and getLogin then sends an empty nonce.
                    String status = jObject.optString("status").toString();
                    String nonce = jObject.optString("nonce").toString();
                    // Both values reach preferences before the gate is released, so getLogin, run
                    // after the wait, reads the fresh nonce.
                    putPrefs(v,nonce,"nonce");
                    putPrefs(v,status,"status");
                    LoginActivity.startGate.countDown();
                }catch (JSONException e) {
                    e.printStackTrace();
                    LoginActivity.startGate.countDown();
                }
            } else if (what.equals("login")){
                try {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(v.getContext());
                    JSONObject jObject = new JSONObject (jsonResult);
                    String status = jObject.optString("status").toString();
                    String cookie = jObject.optString("cookie").toString();
                    String cookie_name = jObject.optString("cookie_name").toString();
                    // Only status "ok" counts as a successful login. Any other status, including a
                    // missing one that optString turns into "", takes the else branch.
                    if (status.equals("ok")) {
                        // Islogin is a boolean, so it is written directly instead of through
                        // putPrefs, which stores only strings.
                        sp.edit().putBoolean("Islogin",true).apply();
                        putPrefs(v,cookie,"cookie");
                        putPrefs(v,cookie_name,"cookie_name");
                        JSONObject jObjectUser = new JSONObject (jsonResult);
                        // The profile sits in the nested "user" object; its id is stored under the
                        // key "usernameID", not "id".
                        JSONObject jsonObjectUser = jObjectUser.optJSONObject("user");
                        String username = jsonObjectUser.optString("username").toString();
                        String id = jsonObjectUser.optString("id").toString() ;
                        String email = jsonObjectUser.optString("email").toString();
                        String firstname = jsonObjectUser.optString("first_name").toString();
                        String lastname = jsonObjectUser.optString("last_name").toString() ;
                        String display = jsonObjectUser.optString("displayname").toString();
                        putPrefs(v,username,"username");
                        putPrefs(v,id,"usernameID");
                        putPrefs(v,email,"email");
                        putPrefs(v,firstname,"firstname");
                        putPrefs(v,lastname,"lastname");
                        putPrefs(v,display,"displayname");
                        LoginActivity.endGate.countDown();
                    } else {
                        // clear() removes every key in the default preferences, not just the login
                        // ones, so the nonce, email, address fields and Islogin all go. commit()
                        // writes synchronously, so the cleared state is on disk before endGate is
                        // released.
                        sp.edit().clear().commit();
                        LoginActivity.endGate.countDown();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    LoginActivity.endGate.countDown();
                }
            } else if (what.equals("address")){
                // Opened before parsing so that the finally block closes it on every path.
                DBMyBagHelper db = new DBMyBagHelper(v.getContext());
                try {
                    JSONObject jObject = new JSONObject (jsonResult);
                    String id = jObject.optString("id").toString() ;
                    // older API versions wrap the data in a "customer" object
                    if (id.isEmpty()){
                        jObject = jObject.optJSONObject("customer");
                        id = jObject.optString("id").toString() ;
                    }
                    String username = jObject.optString("username").toString();

                    String email = jObject.optString("email").toString();
                    // Billing and shipping are looked up under "billing" and "shipping" first and
                    // under "billing_address" and "shipping_address" second, so both payload
                    // shapes fill the same variables.
                    JSONObject jsonObjectBilling = jObject.optJSONObject("billing");
                    if (jsonObjectBilling==null){
                        jsonObjectBilling = jObject.optJSONObject("billing_address");
                    }
                    JSONObject jsonObjectShipping = jObject.optJSONObject("shipping");
                    if (jsonObjectShipping==null){
                        jsonObjectShipping = jObject.optJSONObject("shipping_address");
                    }

                    // The billing phone is kept aside and later passed to both
                    // insertBillingAddress and insertShippingAddress, so the stored shipping
                    // address carries the billing phone.
                    String phone = jsonObjectBilling.optString("phone");
                    phone = "" + phone;
                    // A billing object without a non-empty first_name, last_name and address_1 is
                    // neither copied to preferences nor inserted.
                    if (validate(jsonObjectBilling)) {
                        putPrefs(v,jsonObjectBilling.optString("first_name"),"first_name");
                        putPrefs(v,jsonObjectBilling.optString("last_name"),"last_name");
                        putPrefs(v,jsonObjectBilling.optString("company"),"company");
                        putPrefs(v,jsonObjectBilling.optString("address_1"),"address_1");
                        putPrefs(v,jsonObjectBilling.optString("address_2"),"address_2");
                        putPrefs(v,jsonObjectBilling.optString("city"),"city");
                        putPrefs(v,jsonObjectBilling.optString("state"),"state");
                        putPrefs(v,jsonObjectBilling.optString("postcode"),"postcode");
                        putPrefs(v,jsonObjectBilling.optString("country"),"country");
                        putPrefs(v,jsonObjectBilling.optString("phone"),"phone");
                        // Integer.parseInt turns the customer id text into the database key; for
                        // example, "42" becomes 42.
                        db.insertBillingAddress(
                                Integer.parseInt(id),
                                username,
                                email,
                                jsonObjectBilling.optString("first_name"),
                                jsonObjectBilling.optString("last_name"),
                                jsonObjectBilling.optString("company"),
                                jsonObjectBilling.optString("address_1"),
                                jsonObjectBilling.optString("address_2"),
                                jsonObjectBilling.optString("city"),
                                jsonObjectBilling.optString("state"),
                                jsonObjectBilling.optString("postcode"),
                                jsonObjectBilling.optString("country"),
                                phone
                        );
                    }
                    // Shipping writes to the same preference keys as billing and runs second, so
                    // when both are valid the preferences end up holding the shipping values. For
                    // example, billing city "Leeds" and shipping city "York" leave "York" under
                    // "city", and a shipping object without a phone overwrites the phone with "".
                    if (validate(jsonObjectShipping)) {
                        putPrefs(v,jsonObjectShipping.optString("first_name"),"first_name");
                        putPrefs(v,jsonObjectShipping.optString("last_name"),"last_name");
                        putPrefs(v,jsonObjectShipping.optString("company"),"company");
                        putPrefs(v,jsonObjectShipping.optString("address_1"),"address_1");
                        putPrefs(v,jsonObjectShipping.optString("address_2"),"address_2");
                        putPrefs(v,jsonObjectShipping.optString("city"),"city");
                        putPrefs(v,jsonObjectShipping.optString("state"),"state");
                        putPrefs(v,jsonObjectShipping.optString("postcode"),"postcode");
                        putPrefs(v,jsonObjectShipping.optString("country"),"country");
                        putPrefs(v,jsonObjectShipping.optString("phone"),"phone");
                        db.insertShippingAddress(
                                Integer.parseInt(id),
                                username,
                                email,
                                jsonObjectShipping.optString("first_name"),
                                jsonObjectShipping.optString("last_name"),
                                jsonObjectShipping.optString("company"),
                                jsonObjectShipping.optString("address_1"),
                                jsonObjectShipping.optString("address_2"),
                                jsonObjectShipping.optString("city"),
                                jsonObjectShipping.optString("state"),
                                jsonObjectShipping.optString("postcode"),
                                jsonObjectShipping.optString("country"),
                                phone
                        );
                    }
                    // Counted down after both blocks, whether or not either address passed
                    // validate, so the checkout screen is released even when nothing was stored.
                    Checkout_shipping_list.startGate.countDown();
                }catch (JSONException e) {
                    e.printStackTrace();
                    Checkout_shipping_list.startGate.countDown();
                }finally {
                    db.close();
                }
            }
        }
    }
    /**
     * Checks first_name, last_name and address_1 in that order and returns false at the first
     * empty one. optString returns "" for a missing key, so an absent field fails too; for
     * example, first_name "Ann" with an empty last_name gives false. It is used for billing
     * objects as well, whatever the parameter name says.
     */
    public boolean validate(JSONObject jsonObjectShipping){
        boolean Valid = true;
        if (jsonObjectShipping.optString("first_name").isEmpty()){
            Valid = false;
        } else if (jsonObjectShipping.optString("last_name").isEmpty()) {
            Valid = false;
        } else if (jsonObjectShipping.optString("address_1").isEmpty()) {
            Valid = false;
        }
        return  Valid;
    }


    /**
     * Builds the shipping_lines array with a single line. A MyBag.shippingFees of exactly 0 gives
     * the free method with total "0"; any other value gives the flat-rate method, with the fee's
     * string form as total. Like the other fragments it starts with a comma, but it is never
     * empty, so every order body carries a shipping line.
     */
    private String prepareShippingLines(View view) {
        String result = "";
        if (MyBag.shippingFees == 0) {
            result = ",\"shipping_lines\": [" +
                    "  {" +
                    "    \"method_id\": \"free\"," +
                    "    \"method_title\": \"Free\"," +
                    "    \"total\": \"0\"" +
                    "  }" +
                    "]";
        } else {
            result = ",\"shipping_lines\": [" +
                    "  {" +
                    "    \"method_id\": \"flat_rate\"," +
                    "    \"method_title\": \"Flat Rate\"," +
                    "    \"total\": \"" + MyBag.shippingFees + "\"" +
                    "  }" +
                    "]";
        }
        return result;//  want to stop the array here
    }


}
