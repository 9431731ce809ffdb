/*
 * Shows the product catalog list, titled with the active search query or "Catalog". onCreate
 * settles the query from either the "keyword" extra or a search-framework QUERY extra, records the
 * latter in search history, then sets the title and adds the CatalogList fragment. Selected
 * product details come back through updateData and are kept in static fields for other screens.
 * The options menu routes to home, search, wishlist and the bag.
 */
package com.quavarex.e_shop;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SearchView;

import layout.CatalogList;

import org.json.JSONArray;

public class  Catalog extends AppCompatActivity implements CatalogList.InterfaceDataCommunicator {
    public static final String EXTRA_MESSAGE = "com.quavarex.e_shop.Catalog.MESSAGE";
    /**
     * Static and shared: AlarmNotification writes it before opening this activity, and onCreate
     * overwrites it from the launching intent.
     */
    public static String searchQuery = null;
    public static boolean isFromSearchPage = false;
    /**
     * Filled by updateData when the list fragment reports a product.
     */
    public static String currentID, currentName, currentImage, currentProductDescription, currentPrice, currentColor, currentLink;
    /**
     * Inflated from R.layout.iv_refresh in onCreateOptionsMenu; this file attaches it to no menu
     * item.
     */
    public static ImageView iv;
    public static MenuItem checkOut;
    public static JSONArray productsJsonArrayImg;
    private CatalogList.InterfaceDataCommunicator interfaceDataCommunicatorFromActivity;
    private CatalogList mListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog);
        // getStringExtra returns null when there is no "keyword" extra. In that case
        // getIntentFromSearchORID below falls back to the search QUERY extra.
        searchQuery = getIntent().getStringExtra("keyword");
        getIntentFromSearchORID(getIntent());
        // Must run before selectFrag: displayTitle calls setContentView again, which replaces the
        // view hierarchy that holds R.id.catalog_list.
        displayTitle();
        // A recreated activity gets its list fragment back from the fragment manager.
        if (savedInstanceState == null) {
            selectFrag();
        }
        // This updateData ignores its arguments.
        interfaceDataCommunicatorFromActivity = new CatalogList.InterfaceDataCommunicator() {

            @Override
            public void updateData(String ID, String name, String price, String short_description, JSONArray productsJsonArrayImg, String link) {
            }
        };

    }
    @Override
    protected void onResume() {
        super.onResume();

    }
    /**
     * Attaches the app's searchable configuration to the search view, if the layout has one.
     */
    private void handleIntent(Intent intent) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) findViewById(R.id.action_search);

        if (searchView != null) {
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getComponentName()));
        }
    }
    public void getIntentFromSearchORID(Intent intent) {
        if (searchQuery != null) {
            if (SearchPage.isHistory == true) {
            }
        } else {
            // Fallback for launches from the search framework. Whatever that extra holds is stored
            // through insertOrUpdateSearchHistory before the title is set.
            searchQuery = intent.getStringExtra(SearchManager.QUERY);
            DBMyBagHelper db = new DBMyBagHelper(this);
            db.insertOrUpdateSearchHistory(searchQuery, null);
            db.close();
        }
    }

    /**
     * Relaunches this activity with EXTRA_MESSAGE set to "exit"; nothing in this class reads that
     * extra.
     */
    public void sendQuery() {
        if (searchQuery != null) {
            Intent intentToFrag = new Intent(this, Catalog.class);
            intentToFrag.putExtra(EXTRA_MESSAGE, "exit");
            startActivity(intentToFrag);

        }


    }
    /**
     * Uses add rather than replace and does not put the transaction on the back stack. The initial
     * list is therefore not removed by back presses handled in onBackPressed.
     */
    public void selectFrag() {
        Fragment fr;
        fr = new CatalogList();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(R.id.catalog_list, fr);
        fragmentTransaction.commit();
    }

    /**
     * An empty query counts as no query, so the title falls back to "Catalog".
     */
    public void displayTitle() {
        if (searchQuery != null && !searchQuery.equals("")) {
            setTitle(searchQuery);
        } else {
            setTitle("Catalog");
        }
        setContentView(R.layout.activity_catalog);
    }
    public void onNavFragmentInteraction(String string) {
    }
    public void onContentFragmentInteraction(String string) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_icon, menu);
        // Removing the action view makes the search item a plain button, handled by
        // onOptionsItemSelected, which opens SearchPage.
        menu.findItem(R.id.action_search).setActionView(null);
        if (LandingPage.isWishListEnable) {
            menu.findItem(R.id.action_wishlist).setVisible(true);
        } else {
            menu.findItem(R.id.action_wishlist).setVisible(false);
        }
        // This listener returns true for the checkout item, which consumes the click before
        // onOptionsItemSelected sees it.
        checkOut = menu.findItem(R.id.action_checkout);
        checkOut.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                boolean eventConsumed = false;

                if (item.getItemId() == R.id.action_checkout) {

                    startActivity(new Intent(getApplication(), MyBag.class));
                    eventConsumed = true;
                }
                return eventConsumed;

            }
        });
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        iv = (ImageView) inflater.inflate(R.layout.iv_refresh, null);

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);

    }
    @Override
    public void onBackPressed() {
        // Pops fragments pushed by the list first; only when the back stack is empty does back
        // close the activity.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
        } else {
            super.onBackPressed();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to consumed; only unknown items defer to the superclass result.
        boolean eventConsumed = true;

        switch (item.getItemId()) {
            case R.id.action_home:
                // Finishes this screen before opening SplashScreen, so home does not leave the
                // catalog underneath.
                finish();
                startActivity(new Intent(this, SplashScreen.class));
                break;
            case R.id.action_search:
                startActivity(new Intent(this, SearchPage.class));
                break;
            case R.id.action_wishlist:
                startActivity(new Intent(this, Wishlist.class));
                break;
            case R.id.action_checkout:
                startActivity(new Intent(this, MyBag.class));
                break;
            default:
                eventConsumed = super.onOptionsItemSelected(item);
        }
        return eventConsumed;
    }

    public void goToSearchpage() {
        Intent intent = new Intent(this, SearchPage.class);
        startActivity(intent);

    }

    /**
     * Called by CatalogList. It first forwards to the no-op communicator built in onCreate, then
     * stores the values in the static fields.
     */
    @Override
    public void updateData(String ID, String name, String price, String short_description, JSONArray productsJsonArrayImg, String link) {
        interfaceDataCommunicatorFromActivity.updateData(ID, name, price, short_description, productsJsonArrayImg, link);
        currentID = ID;
        currentName = name;
        currentPrice = price;
        currentProductDescription = short_description;
        currentLink = link;

        Catalog.productsJsonArrayImg = productsJsonArrayImg;
    }

    public interface InterfaceDataCommunicatorFromActivity {
        public void updateData(String ID, String name, String price, String short_description, JSONArray productsJsonArrayImg, String link);


    }

}
