/*
 * Hosts the checkout steps as fragments inside R.id.checkout_main, starting with the saved
 * shipping address list. onCreate takes any search QUERY extra as the title, falling back to
 * "Checkout", then adds the first step. Step fragments report address data through updateData,
 * which forwards it to a communicator whose updateData is empty. Back presses walk back through
 * the fragment steps and are swallowed while the order-submitted fragment is visible.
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
import android.widget.SearchView;

import layout.Checkout_payment;
import layout.Checkout_shipping;
import layout.Checkout_shipping_list;
import layout.Checkout_shipping_list_new_address;

import org.json.JSONArray;

/**
 * One class serves as the callback for all four checkout step fragments through a single
 * updateData method with the address-field signature.
 */
public class Checkout extends AppCompatActivity implements Checkout_payment.InterfaceDataCommunicator, Checkout_shipping.InterfaceDataCommunicator, Checkout_shipping_list.InterfaceDataCommunicator, Checkout_shipping_list_new_address.InterfaceDataCommunicator {
    public static final String EXTRA_MESSAGE = "com.quavarex.e_shop.Checkout.MESSAGE";
    /**
     * Set from the launching intent's QUERY extra and null when that extra is absent.
     */
    public static String searchQuery = null;
    public static boolean isFromSearchPage = false;
    public static String currentID, currentName, currentImage, currentProductDescription, currentPrice, currentColor;
    public static JSONArray productsJsonArrayImg;
    private Checkout_payment.InterfaceDataCommunicator interfaceDataCommunicatorFromActivity;
    private Checkout_payment mListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        getIntentFromSearchORID(getIntent());
        displayTitle();
        // A recreated activity gets its steps back from the saved state.
        if (savedInstanceState == null) {
            selectFrag();
        }
        // Its updateData has an empty body, so forwarded address data is not kept here.
        interfaceDataCommunicatorFromActivity = new Checkout_payment.InterfaceDataCommunicator() {

            @Override
            public void updateData(String first_name, String last_name, String company, String address_1, String address_2, String city, String postcode, String country, String phone) {
            }
        };

    }

    /**
     * Attaches the app's searchable configuration to a search view, if the layout has one.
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
        searchQuery = intent.getStringExtra(SearchManager.QUERY);
    }

    /**
     * Relaunches this activity with EXTRA_MESSAGE set to "exit"; nothing in this class reads that
     * extra.
     */
    public void sendQuery() {
        if (searchQuery != null) {
            Intent intentToFrag = new Intent(this, Checkout.class);
            intentToFrag.putExtra(EXTRA_MESSAGE, "exit");
            startActivity(intentToFrag);

        }
    }
    /**
     * Added without the back stack, so the address list stays when later steps are popped.
     */
    public void selectFrag() {
        Fragment fr;
        fr = new Checkout_shipping_list();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(R.id.checkout_main, fr);
        fragmentTransaction.commit();
    }
    /**
     * Calls setContentView again after the title is set. selectFrag runs later in onCreate, so its
     * fragment goes into this final layout.
     */
    public void displayTitle() {
        if (searchQuery != null && !searchQuery.equals("")) {
            setTitle(searchQuery);
        } else {
            setTitle("Checkout");
        }
        setContentView(R.layout.activity_checkout);
    }
    public void onNavFragmentInteraction(String string) {
    }
    public void onContentFragmentInteraction(String string) {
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
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            // Back is blocked while the order-submitted screen is showing
            Fragment myFragment = getFragmentManager().findFragmentByTag("SUBMIT_DONE");
            // The fragment is looked up by the "SUBMIT_DONE" tag. While it is visible, neither a
            // pop nor an activity exit happens.
            if (myFragment != null && myFragment.isVisible()) {


            } else {
                getFragmentManager().popBackStackImmediate();
            }

        } else {
            super.onBackPressed();
        }
    }

    public void goToSearchpage() {
        Intent intent = new Intent(this, SearchPage.class);
        startActivity(intent);

    }

    @Override
    public void updateData(String first_name, String last_name, String company, String address_1, String address_2, String city, String postcode, String country, String phone) {
        // Forwards to the communicator built in onCreate before touching productsJsonArrayImg.
        interfaceDataCommunicatorFromActivity.updateData(first_name, last_name, company, address_1, address_2, city, postcode, country, phone);

        Checkout.productsJsonArrayImg = productsJsonArrayImg;
    }



    public interface InterfaceDataCommunicatorFromActivity {



        public void updateData(String first_name, String last_name, String company, String address_1, String address_2, String city, String postcode, String country, String phone);


    }
}
