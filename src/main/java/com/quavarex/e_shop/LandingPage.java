/*
 * Serves as the shop's home screen. On creation it loads endpoint addresses and API credentials
 * from string resources into static fields, wires the toolbar and navigation drawer, then builds
 * banner rows of image buttons from config rows read through DBMyBagHelper. Tapping a banner
 * either opens Catalog with a search keyword or, for category banners, goes through menuOption,
 * which sets the static status_menu and category fields before starting Catalog. Action-bar and
 * drawer items lead to the search, wishlist, bag and catalog screens, and each creation also
 * schedules a periodic JobServices job. Back asks for confirmation, then sets an alarm before
 * finishing.
 */
package com.quavarex.e_shop;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself in onCreate as the drawer's item listener, so drawer taps arrive at
 * onNavigationItemSelected and then menuOption.
 */
public class LandingPage extends AppCompatActivity  implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Intent extra key prefixed with the package and class name, which keeps it apart from extras
     * of other screens or apps.
     */
    public final static String EXTRA_MESSAGE = "com.quavarex.e_shop.LandingPage.MESSAGE";
    /**
     * The endpoint and credential fields below are static and written in onCreate, so they keep
     * whatever the latest LandingPage creation set and are null until the first one runs.
     */
    public static String URLBase ;
    public static String URLBaseSecured ;
    public static String URL ;
    public static String URLv3 ;
    public static String consumerKey ;
    public static String consumerSecret ;
    /**
     * Holds "key:secret", which VolleyTest Base64-encodes into a Basic Authorization header.
     */
    public static String credentials_woo;
    /**
     * Holds the same key and secret in query-parameter form, for requests that carry credentials
     * in the URL instead of a header.
     */
    public static String credentials_woo_url;
    /**
     * Query-string fragment that limits a product response to the listed fields.
     */
    public static final String fields = "fields=title,id,price,regular_price,short_description,related_ids,images,total_sales,";
    public static String payPalURL;
    /**
     * Starts true. getWishList overwrites it only when the config row reads ON or OFF, and
     * onCreateOptionsMenu reads it to show or hide the wishlist icon.
     */
    public static boolean isWishListEnable = true;
    /**
     * Set by menuOption just before Catalog starts: "NewArrivals", "Sale" or "Category".
     */
    public static String status_menu ;
    /**
     * Category id as a string, for example "18" after the Hair item, or null after Sale.
     */
    public static String category;
    public static Boolean on_sale;
    public static String nonce ;
    public static String URLnewJson;
    MenuItem home;
    String imagef = "http://g03.a.alicdn.com/kf/HTB1v47SHpXXXXXAaXXXq6xXFXXXo/Sexy-Navy-Blue-Bridesmaid-Dresses-2015-Chiffon-Lace-A-Line-Halter-Neckline-Sleeveless-Sash.jpg_640x640.jpg";
    private static int kJobId = 0;
    private Menu menu;
    public static String URL_get_config_setup;
    JobServices testService;
    JobServices myService;
    /**
     * Built while the activity is constructed on the main thread, so Runnables posted to it run on
     * the main looper.
     */
    private Handler mHandler = new Handler();
    private ListView mDrawerList;

    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing_page);
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int month = cal.get(Calendar.MONTH);
        // Calendar.MONTH counts from zero (January is 0), so adding 1 gives 1 to 12. The path takes
        // the current year and the month zero-padded: March gives "/03/".
        month +=1;
        // The credential strings below are put together from consumerKey and consumerSecret, so
        // these two reads must come first.
        this.consumerKey =  getResources().getString(R.string.consumer_key);
        this.consumerSecret = getResources().getString(R.string.consumer_secret);
        this.credentials_woo =String.format("%s:%s", consumerKey, consumerSecret);
        this.payPalURL = getResources().getString(R.string.payPalURL);
        this.URLBase = getResources().getString(R.string.URL_woocommerce);
        this.URLBaseSecured = getResources().getString(R.string.URL_woocommerce_secured);
        // Config-setup endpoint, placed under the secured base address.
        this.URL_get_config_setup=URLBaseSecured+"/api/configsetup/get_configsetup/";
        // Uploads folder for the current year and month under the plain base address.
        this.URL = URLBase + "/wp-content/uploads/"+cal.get(Calendar.YEAR)+"/"+String.format("%02d", month)+"/";
        this.URLv3 = getResources().getString(R.string.URL_woocommerce_secured)+"/wc-api/v3";
        this.URLnewJson = getResources().getString(R.string.URL_woocommerce_secured)+ "/wp-json/wc/v1";
        this.credentials_woo_url = "consumer_key="+consumerKey+"&consumer_secret="+consumerSecret;
        // Nonce endpoint that asks the user controller for the generate_auth_cookie method.
        this.nonce = getResources().getString(R.string.URL_woocommerce_secured)+ "/api/get_nonce/?controller=user&method=generate_auth_cookie";

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the DrawerLayout. syncState then matches
        // the icon to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();



        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // startup fills the screen from the local database. onClicks then schedules the background
        // job, and does so on every creation of this activity.
        startup();
        onClicks();
    }
    private void startup (){
        // onCreate runs on the main thread, so runOnUiThread runs this Runnable at once instead of
        // queueing it. The wishlist flag and all banner rows are therefore set before onCreate
        // returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWishList();

                ImageRowTop();
                ImageRowMiddle();
                ImageRowBottom();
                ImageRow4();
                ImageRow5();
                ImageRow6();
                handleIntent();
                barTitle();
            }
        });
    }
    /**
     * Reads the "wishlist" config row into isWishListEnable. If the row is missing or holds
     * another value, the flag keeps its current value.
     */
    private void getWishList(){
        final DBMyBagHelper mydb=new DBMyBagHelper(this);
        Cursor cursor = mydb.getConfigValueByName("wishlist");
        if (cursor != null && cursor.moveToFirst()) {
            String value = cursor.getString(cursor.getColumnIndex("value"));
            // Upper-casing first means "on", "On" and "ON" all count as the same setting.
            if(value.toUpperCase().equals("ON")){
                isWishListEnable=true;
            }else if (value.toUpperCase().equals("OFF")){
                isWishListEnable=false;
            }
        }

        mydb.close();
    }

    /**
     * Forwards list-item clicks to the activity's own onItemClick, so both click paths share one
     * switch.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            LandingPage.this.onItemClick(parent, view, position, id);
        }
    }
    /**
     * Fills five section headers with titles from two string resources.
     */
    private void barTitle(){
        String firstTitle= getResources().getString(R.string.firstBarTitle);
        String secondTitle= getResources().getString(R.string.secondBarTitle);
        String thirdTitle= getResources().getString(R.string.firstBarTitle);
        String forthTitle= getResources().getString(R.string.secondBarTitle);
        String fifthTitle= getResources().getString(R.string.firstBarTitle);

        TextView firstBar=(TextView)findViewById(R.id.firstBar);
        // Html.fromHtml renders the title bold and small. The title is inserted without escaping,
        // so markup inside the resource string is interpreted too.
        firstBar.setText(Html.fromHtml("<b><small>"+firstTitle+"</small></b>"));

        TextView secondBar=(TextView)findViewById(R.id.secondBar);
        secondBar.setText(Html.fromHtml("<b><small>"+secondTitle+"</small></b>"));

        TextView thirdBar=(TextView)findViewById(R.id.thirdBar);
        thirdBar.setText(Html.fromHtml("<b><small>"+thirdTitle+"</small></b>"));

        TextView forthBar=(TextView)findViewById(R.id.forthBar);
        forthBar.setText(Html.fromHtml("<b><small>"+forthTitle+"</small></b>"));

        TextView fifthBar=(TextView)findViewById(R.id.fifthBar);
        fifthBar.setText(Html.fromHtml("<b><small>"+fifthTitle+"</small></b>"));
    }

    /**
     * Only positions 1 and 2 react, each with a toast. Position 0 and every other position do
     * nothing.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 1:
                Toast.makeText(this, "New Page: ", Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(this, "New Page: ", Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar_icon, menu);
        // With the action views cleared, search and checkout become plain icons, so taps on them
        // reach onOptionsItemSelected.
        menu.findItem(R.id.action_search)
                .setActionView(null);
        menu.findItem(R.id.action_checkout)
                .setActionView(null);
        // Relies on getWishList having already run in onCreate, since the menu is built from the
        // flag's current value.
        if (isWishListEnable){
            menu.findItem(R.id.action_wishlist).setVisible(true);
        }else{
            menu.findItem(R.id.action_wishlist).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void handleIntent() {

        Intent intent = getIntent();

        // Only a launch with ACTION_SEARCH carries a query extra, so other intents are passed
        // over.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            String query = intent.getStringExtra(SearchManager.QUERY);
        }
    }

    /**
     * Sends one authenticated GET through a new Volley queue. Both listeners are empty, so the
     * response or error is dropped.
     */
    public void VolleyTest(){
        RequestQueue queue = Volley.newRequestQueue(this);
        String productIDUrl = R.string.URL_woocommerce_secured + "/wc-api/v1/products/505";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, productIDUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls getHeaders when it builds the request, so the header uses
                // credentials_woo as it stands at send time.
                HashMap<String, String> params = new HashMap<String, String>();
                String creds = credentials_woo;
                // NO_WRAP keeps the Base64 text on one line. A line break inside the header value
                // would break the Authorization header.
                String auth = "Basic "
                        + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Authorization", auth);

                return params;
            }
        };
        // Volley sends the request on its own worker threads, so adding it here does not block the
        // main thread.
        queue.add(stringRequest);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Rebuilds the local tables through DBMyBagHelper and then wipes every default shared
     * preference, login state included.
     */
    public  void dropTable (){
        DBMyBagHelper myDB = new DBMyBagHelper(this);
        myDB.onDropandCreate();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // commit writes to disk before it returns, so the preferences are already cleared when
        // menuOption shows its "Reset DB Done" toast.
        editor.commit();
    }
    /**
     * Builds one full-width banner from the first cursor row matching "row1". It is a quarter of
     * the screen tall: a 1080x1920 screen gives a 1080x480 button.
     */
    public void ImageRowTop(){
        DBMyBagHelper db = new DBMyBagHelper(this);
        Cursor cur = db.getConfigValueByNamelike("row1");
        if (cur != null && cur.moveToFirst()) {
            String URLimage = cur.getString(cur.getColumnIndex("value"));
            final String keyword = cur.getString(cur.getColumnIndex("keyword"));
            //get Display W and H
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            int widthScreen = metrics.widthPixels;
            int heightScreen = metrics.heightPixels;
            // Each banner method adds buttons to its own container from the layout, so the order
            // of calls in startup only changes which images start loading first.
            TableRow TableRowBottom = (TableRow) findViewById(R.id.imageButtonTop);
            final TableRow.LayoutParams lp = new TableRow.LayoutParams(widthScreen, heightScreen/4);
            ImageButton b1 = new ImageButton(this);
            b1.setPadding(0,0,0,0);
            b1.setLayoutParams(lp);
            b1.setBackgroundColor(Color.WHITE);
            b1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                b1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyword is captured as a final local, so each button keeps its own
                        // keyword. A null category sends the tap to the Catalog search path.
                        sendMessage(v,keyword,null);
                    }
                });

            // NO_STORE lets Picasso read a cached bitmap but not store this one in memory. fit()
            // waits until the button has been measured and then scales the image to its size.
            Picasso.with(this).load(URLimage).memoryPolicy(MemoryPolicy.NO_STORE).fit().noFade().placeholder(R.drawable.progress_spinner).into(b1);
            TableRowBottom.addView(b1);
        }
        // Runs whether or not a row was found, releasing the cursor before the helper closes.
        cur.close();
        db.close();
    }
    /**
     * Adds one half-width button for every matching "row2" row. On a 1080x1920 screen each is
     * 540x480, so two fill the width.
     */
    public void ImageRowMiddle(){
        DBMyBagHelper db = new DBMyBagHelper(this);
        Cursor cur = db.getConfigValueByNamelike("row2");
        if (cur != null && cur.moveToFirst()) {
            //transform the cursor so it can be loop
            do {
                String URLimage = cur.getString(cur.getColumnIndex("value"));
                final String keyword = cur.getString(cur.getColumnIndex("keyword"));
                //get Display W and H
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                int widthScreen = metrics.widthPixels;
                int heightScreen = metrics.heightPixels;
                LinearLayout TableRowBottom = (LinearLayout) findViewById(R.id.tableRowMiddle);
                final TableRow.LayoutParams lp = new TableRow.LayoutParams(widthScreen/2, heightScreen/4);
                ImageButton b1 = new ImageButton(this);
                b1.setPadding(0, 0, 0, 0);
                b1.setLayoutParams(lp);
                b1.setBackgroundColor(Color.WHITE);
                b1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                b1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendMessage(v, keyword,null);
                    }
                });
                // The spinning drawable shows until Picasso sets its placeholder and later the
                // downloaded image.
                b1.setImageResource(R.drawable.spinning);
                Picasso.with(this).load(URLimage).memoryPolicy(MemoryPolicy.NO_STORE).noFade().fit().placeholder(R.drawable.progress_spinner).into(b1);

                TableRowBottom.addView(b1);
            } while (cur.moveToNext());
        }
        cur.close();
        db.close();
    }
    /**
     * Same single full-width banner as ImageRowTop, but from "row4" and into imageButton4, with
     * every cache bypassed.
     */
    public void ImageRow4(){
        DBMyBagHelper db = new DBMyBagHelper(this);
        Cursor cur = db.getConfigValueByNamelike("row4");
        if (cur != null && cur.moveToFirst()) {
            String URLimage = cur.getString(cur.getColumnIndex("value"));
            final String keyword = cur.getString(cur.getColumnIndex("keyword"));
            //get Display W and H
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            int widthScreen = metrics.widthPixels;
            int heightScreen = metrics.heightPixels;
            TableRow TableRowBottom = (TableRow) findViewById(R.id.imageButton4);
            final TableRow.LayoutParams lp = new TableRow.LayoutParams(widthScreen, heightScreen/4);
            ImageButton b1 = new ImageButton(this);
            b1.setPadding(0,0,0,0);
            b1.setLayoutParams(lp);
            b1.setBackgroundColor(Color.WHITE);
            b1.setScaleType(ImageView.ScaleType.FIT_CENTER);
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage(v,keyword,null);
                }
            });
            // MemoryPolicy.NO_CACHE skips reading and writing the memory cache, and
            // NetworkPolicy.NO_CACHE skips the disk cache. Each load comes from the network, so a
            // banner replaced at the same URL shows up at once.
            Picasso.with(this).load(URLimage).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().noFade().placeholder(R.drawable.progress_spinner).into(b1);

            TableRowBottom.addView(b1);
        }
        cur.close();
        db.close();
    }
    /**
     * Same single full-width banner from "row5" into imageButton5, with caches bypassed.
     */
    public void ImageRow5(){
        DBMyBagHelper db = new DBMyBagHelper(this);
        Cursor cur = db.getConfigValueByNamelike("row5");
        if (cur != null && cur.moveToFirst()) {
            String URLimage = cur.getString(cur.getColumnIndex("value"));
            final String keyword = cur.getString(cur.getColumnIndex("keyword"));
            //get Display W and H
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            int widthScreen = metrics.widthPixels;
            int heightScreen = metrics.heightPixels;
            TableRow TableRowBottom = (TableRow) findViewById(R.id.imageButton5);
            final TableRow.LayoutParams lp = new TableRow.LayoutParams(widthScreen, heightScreen/4);
            ImageButton b1 = new ImageButton(this);
            b1.setPadding(0,0,0,0);
            b1.setLayoutParams(lp);
            b1.setBackgroundColor(Color.WHITE);
            b1.setScaleType(ImageView.ScaleType.FIT_CENTER);
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage(v,keyword,null);
                }
            });
            Picasso.with(this).load(URLimage).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().noFade().placeholder(R.drawable.progress_spinner).into(b1);

            TableRowBottom.addView(b1);
        }
        cur.close();
        db.close();
    }
    /**
     * Same half-width loop as ImageRowMiddle, reading "row6" into tableRow6, with caches bypassed.
     */
    public void ImageRow6(){
        DBMyBagHelper db = new DBMyBagHelper(this);
        Cursor cur = db.getConfigValueByNamelike("row6");
        if (cur != null && cur.moveToFirst()) {
            //transform the cursor so it can be loop
            do {
                String URLimage = cur.getString(cur.getColumnIndex("value"));
                final String keyword = cur.getString(cur.getColumnIndex("keyword"));
                //get Display W and H
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                int widthScreen = metrics.widthPixels;
                int heightScreen = metrics.heightPixels;
                LinearLayout TableRowBottom = (LinearLayout) findViewById(R.id.tableRow6);
                final TableRow.LayoutParams lp = new TableRow.LayoutParams(widthScreen/2, heightScreen/4);
                ImageButton b1 = new ImageButton(this);
                b1.setPadding(0, 0, 0, 0);
                b1.setLayoutParams(lp);
                b1.setBackgroundColor(Color.WHITE);
                b1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                b1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendMessage(v, keyword ,null);
                    }
                });
                b1.setImageResource(R.drawable.spinning);
                Picasso.with(this).load(URLimage).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).noFade().fit().placeholder(R.drawable.progress_spinner).into(b1);

                TableRowBottom.addView(b1);
            } while (cur.moveToNext());
        }
        cur.close();
        db.close();
    }

    /**
     * Builds square category tiles from every "row3" row. Unlike the other rows, the keyword
     * column holds a category name here.
     */
    public void ImageRowBottom(){
        DBMyBagHelper db = new DBMyBagHelper(this);
        Cursor cur = db.getConfigValueByNamelike("row3");
        if (cur != null && cur.moveToFirst()) {
            //transform the cursor so it can be loop
            do {
                String URLimage = cur.getString(cur.getColumnIndex("value"));
                final String category = cur.getString(cur.getColumnIndex("keyword"));
                //get Display W and H
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                int widthScreen = metrics.widthPixels;
                LinearLayout TableRowBottom = (LinearLayout) findViewById(R.id.tableRowBottom);
                TableRowBottom.setPadding(0,0,0,0);
                // Both sides come from the screen width, so the tiles stay square. With a
                // 1080-pixel width each tile is 1080/2-50 = 490 pixels, and two tiles take 980
                // pixels.
                final TableRow.LayoutParams lp = new TableRow.LayoutParams(widthScreen/2-50, widthScreen/2-50);
                ImageButton b1 = new ImageButton(this);
                b1.setPadding(0, 0, 0, 0);
                b1.setLayoutParams(lp);
                b1.setBackgroundColor(Color.WHITE);
                b1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                b1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passing a non-null third argument makes sendMessage treat the keyword as
                        // a drawer category, not as a search term.
                        sendMessage(v, category ,"category");
                    }
                });
                b1.setImageResource(R.drawable.spinning);
                Picasso.with(this).load(URLimage).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).noFade().fit().placeholder(R.drawable.progress_spinner).into(b1);

                TableRowBottom.addView(b1);
            } while (cur.moveToNext());
        }
        cur.close();
        db.close();
    }
    /**
     * Returns true only when a HEAD request to the URL answers 200.
     */
    public boolean exists(String URLName){
        boolean result = false;

        try {
            // This setting is static, so it affects every HttpURLConnection made later in the
            // process. A redirect comes back as a 3xx code, and exists then returns false.
            HttpURLConnection.setFollowRedirects(false);
            // note : you may also need
            //        HttpURLConnection.setInstanceFollowRedirects(false)
            HttpURLConnection con =
                    (HttpURLConnection) new URL(URLName).openConnection();
            // HEAD asks only for status and headers, so no body is downloaded.
            con.setRequestMethod("HEAD");
            result = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    public void searchPage (){
        Toast.makeText(this, "New Page: ", Toast.LENGTH_LONG).show();
    }

    public void searchButtonNewPage(){
        Button button=(Button)findViewById(R.id.action_search);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Routes a banner tap. With a category marker the keyword picks a drawer item; without one the
     * keyword becomes a Catalog search.
     */
    public void sendMessage(View view,String keyword, String category) {
        if (category!=null){
            // The keyword is trimmed and upper-cased, so " hair " becomes "HAIR" and leads through
            // menuOption(R.id.Hair) to category "18". A keyword with no case here does nothing.
            switch (keyword.toUpperCase().trim()) {
                case "HAIR":
                    menuOption(R.id.Hair);
                    break;
                case "EYES":
                    menuOption(R.id.Eyes);
                    break;
                case "SKIN":
                    menuOption(R.id.SkinCare);
                    break;
                case "LIPS":
                    menuOption(R.id.Lips);
                    break;
                case "SUPPLEMENT":
                    menuOption(R.id.Supplement);
                    break;
                case "SLIMMING":
                    menuOption(R.id.Slimming);
                    break;
                case "OTHER":
                    menuOption(R.id.Other);
                    break;
            }
        }else {
            // The static flags are set before startActivity, so Catalog and SearchPage can see
            // them when Catalog is created.
            Catalog.isFromSearchPage=true;
            SearchPage.isHistory=true;
            Intent intent = new Intent(this, Catalog.class);
            intent.putExtra("keyword", keyword);
            startActivity(intent);
        }
    }
    /**
     * Marks the user logged out and blanks the stored name, email and id. Each key is committed on
     * its own, so every write is on disk before the next one starts.
     */
    public void clearLogin (View view){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        prefs.edit().putBoolean("Islogin", false).commit();
        prefs.edit().putString("username", "").commit();
        prefs.edit().putString("email", "").commit();
        prefs.edit().putString("usernameID", "").commit();
    }
    public void goToSearchpage(){
        Intent intent = new Intent(this, SearchPage.class);
        startActivity(intent);
    }

    public void goToCheckoutPage(){
        Intent intent = new Intent(this, MyBag.class);
        startActivity(intent);
    }

    /**
     * Each known action id starts its screen and returns true to mark the tap as handled. Other
     * ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_search:
                startActivity(new Intent(this, SearchPage.class));
                return true;
            case R.id.action_wishlist:
                startActivity(new Intent(this, Wishlist.class));
                return true;
            case R.id.action_checkout:
                startActivity(new Intent(this, MyBag.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly. Only the YES button of this dialog finishes the
        // activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm");
        builder.setMessage("Are you sure to exit?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The alarm is set from the application context just before finish, so it does not
                // depend on this activity staying alive.
                AlarmNotification alarm = new AlarmNotification();
                alarm.setAlarm(getApplicationContext());
                finish();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onDestroy(){  Log.i("MAINACT", "onDestroy!");
        super.onDestroy();
    }

    public void onClicks()
    {            ComponentName serviceName = new ComponentName(this, JobServices.class);
        // Uses job id 101. Scheduling again under the same id replaces the pending job, so
        // repeated creations keep a single job. The period is 15 * 1000 = 15,000 ms, and the job
        // needs any network but no idle or charging state.
        JobInfo jobInfo = new JobInfo.Builder( 101, serviceName  ).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 1000).setRequiresDeviceIdle(false).setRequiresCharging(false).build();
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule( jobInfo );
    }

    /**
     * Runs the same menuOption that category banners use, then closes the drawer. Returning true
     * marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        menuOption(id);
        //close drawer menu
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * Every catalog branch sets static state that Catalog reads, then starts Catalog. Logout and
     * ResetDB stay on this screen and show a toast.
     */
    private void menuOption (int id){
        if (id == R.id.NewArrivals) {
            // New Arrivals sets only status_menu. category, on_sale and Catalog.searchQuery keep
            // whatever values earlier selections left.
            status_menu = "NewArrivals";
            Intent NewArrivalsIntent= new Intent(this, Catalog.class);
            startActivity(NewArrivalsIntent);
        } else if (id == R.id.Sale) {
            status_menu = "Sale";
            Catalog.searchQuery=null;
            category = null ;
            // Sale clears the search and category and sets on_sale to true.
            on_sale = true;
            Intent NewArrivalsIntent= new Intent(this, Catalog.class);
            startActivity(NewArrivalsIntent);
        } else if (id == R.id.SkinCare) {
            status_menu = "Category";
            Catalog.searchQuery=null;
            // Each category branch takes the same steps and differs only in the id string:
            // SkinCare 6, Lips 7, Eyes 8, Slimming 20, Hair 18, Supplement 12 and Other 9.
            category = String.valueOf(6);
            Intent NewArrivalsIntent= new Intent(this, Catalog.class);
            startActivity(NewArrivalsIntent);
        } else if (id == R.id.Lips) {
            status_menu = "Category";
            Catalog.searchQuery=null;
            category = String.valueOf(7);
            Intent NewArrivalsIntent= new Intent(this, Catalog.class);
            startActivity(NewArrivalsIntent);
        }
        else if (id == R.id.Eyes) {
            status_menu = "Category";
            Catalog.searchQuery=null;
            category = String.valueOf(8);
            Intent NewArrivalsIntent= new Intent(this, Catalog.class);
            startActivity(NewArrivalsIntent);
        } else if (id == R.id.Slimming) {
            status_menu = "Category";
            Catalog.searchQuery=null;
            category = String.valueOf(20);
            Intent NewArrivalsIntent= new Intent(this, Catalog.class);
            startActivity(NewArrivalsIntent);
        }else if (id == R.id.Hair) {
            status_menu = "Category";
            Catalog.searchQuery=null;
            category = String.valueOf(18);
            Intent NewArrivalsIntent= new Intent(this, Catalog.class);
            startActivity(NewArrivalsIntent);
        }else if (id == R.id.Supplement) {
            status_menu = "Category";
            Catalog.searchQuery=null;
            category = String.valueOf(12);
            Intent NewArrivalsIntent= new Intent(this, Catalog.class);
            startActivity(NewArrivalsIntent);
        } else if (id == R.id.Other) {
            status_menu = "Category";
            Catalog.searchQuery=null;
            category = String.valueOf(9);
            Intent NewArrivalsIntent= new Intent(this, Catalog.class);
            startActivity(NewArrivalsIntent);
        }else if (id == R.id.Logout) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Logout clears every default preference, which is wider than the four keys clearLogin
            // resets.
            prefs.edit().clear().commit();
            Toast.makeText(this, "Logout Done", Toast.LENGTH_LONG).show();
        }else if (id == R.id.ResetDB) {
            dropTable ();
            Toast.makeText(this, "Reset DB Done", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        // Keeps the latest menu passed in, so the activity holds the menu as it was just before it
        // was shown.
        menu = m;
        return super.onPrepareOptionsMenu(m);
    }


    /**
     * Downloads bitmaps from a list of URLs off the main thread and shows them on the main thread
     * in onPostExecute.
     */
    private class MyTask extends AsyncTask<List<String>, Integer, List<Bitmap>> {

        List<String> urls = null;
        List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        List<Bitmap> imgs = new ArrayList<Bitmap>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected List<Bitmap> doInBackground(List<String>... params) {
            // Only the first list passed to execute is read.
            List<String> myString = params[0];
            int i = 0;
            // Publishes 101 progress values, 0 through 100, before any download starts.
            // onProgressUpdate only calls the superclass.
            for (i = 0; i <= 100; i++) {
                // Publishing the progress....
                // After this onProgressUpdate will be
                // called
                publishProgress(i);
            }
            bitmaps = fetchImage(myString);
            return fetchImage(myString);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(List<Bitmap> result) {
            super.onPostExecute(result);
            // Runs on the main thread. It places up to five bitmaps into the views with ids 1 to
            // 5, skips ids that have no view, and does nothing unless imgs holds at least one
            // bitmap.
            if (imgs.size()>0){
                for (int c=0;c<5 && c<result.size();c++){
                    ImageButton imageButtonTop = (ImageButton)findViewById(c+1);
                    if (imageButtonTop != null) imageButtonTop.setImageBitmap(result.get(c));
                }
            }
        }

        /**
         * Downloads the URLs one after another. A failed URL is logged and skipped, so the result
         * can be shorter than the input and its positions then no longer match the URLs.
         */
        private List<Bitmap> fetchImage(List<String> urlstr) {
            List<Bitmap> img =  new ArrayList<Bitmap> ();
            for (int i=0;i<urlstr.size();i++){
                try {
                    URL url = new URL(urlstr.get(i));
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    // decodeStream returns null for data it cannot decode, and that null is still
                    // added to both lists.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    img.add (bitmap);
                    // imgs is a task field, so it collects bitmaps from every fetchImage call made
                    // on this task.
                    imgs.add(bitmap) ;
                    inputStream.close();
                    connection.disconnect();
                } catch (MalformedURLException ex) {
                    Log.d("RemoteImageHandler", "fetchImage passed invalid URL: " + urlstr);
                } catch(IOException ex) {
                    Log.d("RemoteImageHandler", "fetchImage IO exception: " + ex);
                }
            }
            return img;
        }
    }

    /**
     * ProcessJavaScript posts to mHandler, so its Runnable runs on the main thread whatever thread
     * calls it. The Runnable body is empty.
     */
    final class MyJavaScriptInterface {

        public void ProcessJavaScript(final String scriptname, final String args) {
            //  sync to main thread
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                }
            });
        }
    }
}
