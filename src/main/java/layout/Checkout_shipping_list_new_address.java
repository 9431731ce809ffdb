/*
 * Builds a checkout screen that shows a shipping-address form, either empty or filled from the
 * locally stored shipping address, and sends the entered address to a remote customer endpoint.
 * onCreateView reads the local data, picks one of the two form builders, and then sets up the
 * title bar, a spacer and the two buttons. The save button runs validation; if it passes,
 * NewShipping sends an authenticated PUT whose JSON body repeats the address at top level and
 * again as billing and shipping. A successful reply updates the account keys in default shared
 * preferences, clears the stored address keys and swaps in the shipping list fragment; a failure
 * shows a toast. The EditTexts, the spinner and countryISO are fields shared by the builders,
 * validation and the request body, so a form must be built before validation or the body can run.
 */
package layout;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.quavarex.e_shop.DBMyBagHelper;
import com.quavarex.e_shop.LandingPage;
import com.quavarex.e_shop.MyViewController;
import com.quavarex.e_shop.OnProductSelectedListener;
import com.quavarex.e_shop.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activities that contain this fragment must implement the
 * {@link Checkout_shipping_list_new_address.InterfaceDataCommunicator} interface.
 * Use the {@link Checkout_shipping_list_new_address#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Checkout_shipping_list_new_address extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Keys under which newInstance stores its two strings in the arguments bundle and onCreate
     * reads them back.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * Static, so one value is shared by every instance and holds whatever the most recent onCreate
     * read from its arguments.
     */
    public static String mParam1;
    private String mParam2;
    /**
     * Set to the hosting activity in onCreate and cleared in onDetach, so it is non-null only
     * between those two calls.
     */
    public InterfaceDataCommunicator interfaceDataCommunicator;
    public OnProductSelectedListener OnProductSelectedListeners;
    /**
     * True when the form is built empty. InsertButton reads it to choose the save button label, so
     * onCreateView sets it before calling buttonArrangment.
     */
    boolean isNoAddress = true;
    /**
     * Address values copied from the local shippingaddress data in onCreateView. They stay null
     * when no row exists and fill the prefilled form.
     */
    String first_nameS=null,last_nameS=null,address_1S=null,companyS=null,address_2S=null,cityS=null,postcodeS=null,countryS=null,phoneS=null,stateS=null;


    /**
     * Form inputs, created anew by whichever form builder runs. validation and the request body
     * read their current text, so they are null until ShippingAddressNew or ShippingAddressOption
     * has run.
     */
    EditText firstname, lastname, address1, address2, city, phone, postcode,state;
    Spinner country;
    /**
     * Two-letter country code, written only by the spinner listeners (position 0 is MY, 1 is SG, 2
     * is BN). It is put into the request body without escaping.
     */
    String countryISO;
    RadioGroup rg;
    public Checkout_shipping_list_new_address() {
        // Required empty public constructor
    }
    DataPassListener mCallback;

    public interface DataPassListener {
        public void passData(String data);
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Checkout_shipping_list_new_address.
     */
    public static Checkout_shipping_list_new_address newInstance(String param1, String param2) {
        // The framework keeps the arguments bundle when it recreates the fragment, so the
        // parameters survive in it and onCreate restores them from there.
        Checkout_shipping_list_new_address fragment = new Checkout_shipping_list_new_address();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is made with the public constructor, and then
        // both params keep their previous values.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);

        }

        // The host activity must implement InterfaceDataCommunicator. A failed cast is rethrown
        // with the activity's name in the message, so creation fails at once.
        try {
            interfaceDataCommunicator = (InterfaceDataCommunicator) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity() + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_checkout_shipping_list_new_address, container, false);


        //OPENING DATABASE
        DBMyBagHelper checkDB = new DBMyBagHelper(view.getContext());
        // get cursor to read data
        Cursor c = checkDB.getData("shippingaddress");
        // if row is not null
        if(c!= null)
        {
            // move the row to the first
            boolean cursorExists = c.moveToFirst();
            // moveToFirst returns false on an empty result; then no column is read and all address
            // fields stay null.
            if(cursorExists)
            {
                // Each row overwrites the same fields, so when several rows exist the form shows
                // the values of the last one.
                do{
                    first_nameS =   c.getString(c.getColumnIndex("first_name"));
                    last_nameS =  c.getString(c.getColumnIndex("last_name"));
                    address_1S =  c.getString(c.getColumnIndex("address_1"));
                    companyS =  c.getString(c.getColumnIndex("company"));
                    address_2S =  c.getString(c.getColumnIndex("address_2"));
                    cityS =  c.getString(c.getColumnIndex("city"));
                    postcodeS =  c.getString(c.getColumnIndex("postcode"));
                    countryS =  c.getString(c.getColumnIndex("country"));
                    phoneS =  c.getString(c.getColumnIndex("phone"));
                    stateS =  c.getString(c.getColumnIndex("state"));
                }
                while(c.moveToNext());
            }

        }
        // The cursor and the helper are closed before the form is built; the values needed later
        // have already been copied into the string fields.
        c.close();
        checkDB.close();


        // Only address_1, first name and last name decide whether a stored address counts. Other
        // columns may be null and the prefilled form is still chosen.
        if(
                address_1S == null
                        || first_nameS == null
                        || last_nameS == null

                )
        {
            // The empty form is shown, and the flag makes the save button read add new shipping
            // address.
            isNoAddress = true;
            ShippingAddressNew(view);
            buttonArrangment(view,"SELECT SHIPPING METHOD or ADD NEW");
        }
        else
        {
            // The stored address is shown for editing, and the save button reads Save.
            isNoAddress = false;
            ShippingAddressOption(view);
            buttonArrangment(view,"SELECT SHIPPING METHOD or ADD NEW");
        }

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (interfaceDataCommunicator != null) {

        }
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the activity reference is null, so code that uses it must check first, as
        // onButtonPressed does.
        interfaceDataCommunicator = null;
    }

    public void Test()
    {

    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface InterfaceDataCommunicator {


        /**
         * Implemented by the hosting activity, which onCreate casts to this type.
         */
        public void updateData(String firstname, String lastname, String address1, String address2, String city, String postcode, String country, String state, String phone);

    }

    //do show section input field
    public void ShippingAddressNew(View view)
    {
        // The new inputs go into a fresh vertical layout that is appended to
        // linearHorizontalShippingOptionNew. Calling this twice on the same view adds a second set
        // of inputs.
        LinearLayout ll = (LinearLayout)view.findViewById(R.id.linearHorizontalShippingOptionNew);
        LinearLayout ll1 = new LinearLayout(view.getContext()) ;
        ll1.setOrientation(LinearLayout.VERTICAL);
        firstname = new EditText(view.getContext());
        lastname = new EditText(view.getContext());
        phone = new EditText(view.getContext());
        address1 = new EditText(view.getContext());
        address2 = new EditText(view.getContext());
        city = new EditText(view.getContext());
        postcode = new EditText(view.getContext());
        state = new EditText(view.getContext());


        //spinner
        String[] listCountry = {"Malaysia", "Singapore", "Brunei",};

        // MyViewController supplies the spinner and its adapter. The position switch below assumes
        // the entries appear in listCountry order.
        MyViewController viewController =new MyViewController(view.getContext());
        country =  viewController.getSpinner();
        ArrayAdapter adapter = viewController.getAdapter(android.R.layout.simple_spinner_dropdown_item,listCountry);

        country.setAdapter(adapter);
        country.setSelection(0);

        // Positions map to codes in list order; for example, choosing Singapore at position 1 sets
        // countryISO to SG. Any other position leaves the previous code in place.
        country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        countryISO = "MY";
                        break;
                    case 1:
                        countryISO = "SG";
                        break;
                    case 2:
                        countryISO = "BN";
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        /* END SPINNER*/


        firstname.setHint("First name*");
        // Hints with an asterisk mark the fields the form labels as required. validation also
        // rejects a blank address2, city, postcode or state.
        lastname.setHint("Last name*");
        phone.setHint("Phone*");
        address1.setHint("address1*");
        address2.setHint("address2");
        city.setHint("city");
        postcode.setHint("postcode");
        state.setHint("state");


        // The order of the addView calls sets the order on screen: names, phone, address lines,
        // city, postcode, state, then the country spinner.
        ll1.addView(firstname);
        ll1.addView(lastname);
        ll1.addView(phone);
        ll1.addView(address1);
        ll1.addView(address2);
        ll1.addView(city);
        ll1.addView(postcode);
        ll1.addView(state);
        ll1.addView(country);

        ll.addView(ll1);
        // Padding is in pixels: 30 on the left and right, none at top and bottom.
        ll.setPadding(30,0,30,0);


    }
    /**
     * Builds the same inputs and spinner as ShippingAddressNew, then fills them from the values
     * onCreateView read from local storage.
     */
    public void ShippingAddressOption(View view)
    {
        LinearLayout ll = (LinearLayout)view.findViewById(R.id.linearHorizontalShippingOptionNew);
        LinearLayout ll1 = new LinearLayout(view.getContext()) ;
        ll1.setOrientation(LinearLayout.VERTICAL);
        firstname = new EditText(view.getContext());
        lastname = new EditText(view.getContext());
        phone = new EditText(view.getContext());
        address1 = new EditText(view.getContext());
        address2 = new EditText(view.getContext());
        city = new EditText(view.getContext());
        postcode = new EditText(view.getContext());
        state = new EditText(view.getContext());


        //spinner
        String[] listCountry = {"Malaysia", "Singapore", "Brunei",};

        MyViewController viewController =new MyViewController(view.getContext());
        country =  viewController.getSpinner();
        ArrayAdapter adapter = viewController.getAdapter(android.R.layout.simple_spinner_dropdown_item,listCountry);

        country.setAdapter(adapter);
        country.setSelection(0);

        country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        countryISO = "MY";
                        break;
                    case 1:
                        countryISO = "SG";
                        break;
                    case 2:
                        countryISO = "BN";
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        /* END SPINNER*/

        firstname.setText(first_nameS);
        lastname.setText(last_nameS);
        phone.setText(phoneS);
        address1.setText(address_1S);
        address2.setText(address_2S);
        city.setText(cityS);
        postcode.setText(postcodeS);
        state.setText(stateS);

        // Maps the stored code back to a spinner position; for example, SG selects position 1. A
        // code matching none of the three cases keeps the selection at position 0.
        switch (countryS){
            case "MY":
               country.setSelection(0);
                break;
            case "SG":
                country.setSelection(1);
                break;
            case "BN":
                country.setSelection(2);
                break;
        }




        ll1.addView(firstname);
        ll1.addView(lastname);
        ll1.addView(phone);
        ll1.addView(address1);
        ll1.addView(address2);
        ll1.addView(city);
        ll1.addView(postcode);
        ll1.addView(state);
        ll1.addView(country);


        ll.addView(ll1);
        ll.setPadding(30,0,30,0);


    }

    /**
     * Adds a text label to the title bar, appends a spacer to linearHorizontalShippingOption and
     * then sets up the two buttons. Each call adds another label and spacer, so it runs once per
     * created view.
     */
    public void buttonArrangment(View view,String title) {

        LinearLayout titleBar = (LinearLayout) view.findViewById(R.id.titleBar);
        titleBar.setBackgroundColor(getResources().getColor(R.color.iron));
        titleBar.setPadding(20, 20, 10, 20);
        TextView tv = new TextView(view.getContext());
        tv.setText(title);
        tv.setTextColor(getResources().getColor(R.color.colorBlack));
        titleBar.addView(tv);

        //create default margin
        LinearLayout linearHorizontalPaymentOption = (LinearLayout) view.findViewById(R.id.linearHorizontalShippingOption);

        // addSpace(view, 20) gives a block only 20 px tall, because its twenty children sit side
        // by side in a horizontal layout.
        linearHorizontalPaymentOption.addView(addSpace(view,20));
        InsertButton(view);


    }

    public void InsertButton(View view)
    {
        //sizeScreen

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Button widths are fractions of the screen width in pixels; on a 1080 px screen, save is
        // 540 px wide and back is 360 px.
        int widthScreen  = metrics.widthPixels;

        // Both buttons come from the inflated layout; here only their text, size, colours and
        // click handlers are set.
        Button ButtonSaveAddress = (Button) view.findViewById(R.id.ButtonReviewOrder);

        // onCreateView has set isNoAddress before this runs, so the label matches the form that
        // was built.
        if(isNoAddress)
        {
            ButtonSaveAddress.setText("add new shipping address");
        }
        else
        {
            ButtonSaveAddress.setText("Save");
        }

        ButtonSaveAddress.setLayoutParams(new LinearLayout.LayoutParams(
                widthScreen/2, LinearLayout.LayoutParams.MATCH_PARENT));
        ButtonSaveAddress.setTextColor(getResources().getColor(R.color.colorWhite));
        ButtonSaveAddress.setBackgroundColor(getResources().getColor(R.color.colorBlack));
        ButtonSaveAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // The request is sent only when every checked field is non-blank; otherwise
                // validation has already shown its own toast.
                if (validation()) {
                    NewShipping(v);



                }

            }

        });


        Button ButtonBack = (Button) view.findViewById(R.id.ButtonBack);

        ButtonBack.setText("Back");

        ButtonBack.setLayoutParams(new LinearLayout.LayoutParams(
                widthScreen/3, LinearLayout.LayoutParams.MATCH_PARENT));
        ButtonBack.setTextColor(getResources().getColor(R.color.black));
        ButtonBack.setBackgroundColor(getResources().getColor(R.color.colorlightgray));
        ButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Back goes through the activity's normal back handling, not a fragment
                // transaction.
                getActivity().onBackPressed();


            }

        });
    }

    // escapes a value for use inside a JSON string literal
    private static String escapeJson(String value) {
        // JSONObject.quote escapes quotes, backslashes and control characters and wraps the result
        // in double quotes; the substring removes those outer quotes. For input He said "hi" this
        // returns He said \"hi\".
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    // send data
    public void NewShipping(final View v)
    {
        // Create access to url
        RequestQueue queue = Volley.newRequestQueue(getActivity());

        // A new request queue is made on each save. The progress dialog stays up until one of the
        // two listeners dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Updating Account...");
        progressDialog.show();
        //usernameID , replace username
        final String ID =PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("usernameID","");
        // The customer id comes from the usernameID preference; if that is empty, the path ends at
        // /customers/.
        final String URL_save = getResources().getString(R.string.URL_woocommerce_secured)+"/wp-json/wc/v1/customers/"+ID;

        StringRequest stringRequest = new StringRequest(Request.Method.PUT, URL_save,new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                // response
                progressDialog.dismiss();
                // The user may have left the form meanwhile: a detached fragment has no activity.
                if (getActivity() == null) {
                    return;
                }


                try {
                    // Only username, id and email are taken from the reply. optString returns an
                    // empty string for a missing key, so those preferences can be overwritten with
                    // empty values.
                    JSONObject jObject = new JSONObject(response);

                    String username = jObject.optString("username").toString();
                    String usernameID = jObject.optString("id").toString();
                    String email= jObject.optString("email").toString();


                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // Each edit is committed on its own and synchronously. The user is marked as
                    // logged in, and the stored address keys are then reset to empty strings.
                    prefs.edit().putString("username", username).commit();
                    prefs.edit().putString("email",email).commit();
                    prefs.edit().putString("usernameID", usernameID).commit();
                    prefs.edit().putBoolean("Islogin", true).commit();
                    prefs.edit().putString("first_name", "").commit();
                    prefs.edit().putString("last_name", "").commit();
                    prefs.edit().putString("address_1", "").commit();
                    prefs.edit().putString("address_2", "").commit();
                    prefs.edit().putString("city", "").commit();
                    prefs.edit().putString("state", "").commit();
                    prefs.edit().putString("postcode", "").commit();
                    prefs.edit().putString("country", "").commit();
                    prefs.edit().putString("phone", "").commit();


                    // The shipping list replaces this fragment in checkout_main without being
                    // added to the back stack.
                    Fragment fr = new Checkout_shipping_list();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.replace(R.id.checkout_main, fr);
                    fragmentTransaction.commit();


                } catch (JSONException e) {
                    // A reply that is not a JSON object is only logged: preferences stay unchanged
                    // and the screen does not switch.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every failure, including a timeout after the retries, dismisses the dialog and
                // shows the same toast. The body of an error reply is read but does not change the
                // message.
                progressDialog.dismiss();
                NetworkResponse response = error.networkResponse;
                if(response != null && response.data != null){
                    String json = new String(response.data);
                    if(json != null && !json.contains("An account is already registered with your email address")
                            && json.contains("An account is already registered with that username"))
                    {
                    }
                }
                Toast.makeText(v.getContext(), "Shipping address not saved. Please try again", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public String getBodyContentType() {
                // Declares the body as UTF-8 JSON, the same encoding getBody uses for its bytes.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // The text is read from the form inputs when Volley asks for the body, not when
                // the save was pressed; email comes from preferences.
                String mRequestBody = "";
                try {

                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    final String email =prefs.getString("email","");
                    // The JSON is built by hand: the same address appears at top level and again
                    // in the billing and shipping objects. Every user-typed value and the email
                    // pass through escapeJson; countryISO is inserted as it is.
                    mRequestBody =  "{    \"first_name\": \""+ escapeJson(firstname.getText().toString())+"\"," +
                            "    \"last_name\": \""+ escapeJson(lastname.getText().toString())+"\"," +
                            "    \"address_1\": \""+ escapeJson(address1.getText().toString())+"\"," +
                            "    \"address_2\": \""+ escapeJson(address2.getText().toString())+"\"," +
                            "    \"city\": \""+ escapeJson(city.getText().toString())+"\"," +
                            "    \"state\": \""+ escapeJson(state.getText().toString())+"\"," +
                            "    \"postcode\": \""+ escapeJson(postcode.getText().toString())+"\"," +
                            "    \"country\": \""+ countryISO+"\"," +
                            "    \"phone\": \""+ escapeJson(phone.getText().toString())+"\"," +
                            "    \"email\": \""+ escapeJson(email)+"\"," +
                            "\"billing\": {" +
                            "    \"first_name\": \""+ escapeJson(firstname.getText().toString())+"\"," +
                            "    \"last_name\": \""+ escapeJson(lastname.getText().toString())+"\"," +
                            "    \"address_1\": \""+ escapeJson(address1.getText().toString())+"\"," +
                            "    \"address_2\": \""+ escapeJson(address2.getText().toString())+"\"," +
                            "    \"city\": \""+ escapeJson(city.getText().toString())+"\"," +
                            "    \"state\": \""+ escapeJson(state.getText().toString())+"\"," +
                            "    \"postcode\": \""+ escapeJson(postcode.getText().toString())+"\"," +
                            "    \"country\": \""+ countryISO+"\"," +
                            "    \"phone\": \""+ escapeJson(phone.getText().toString())+"\"," +
                            "    \"email\": \""+ escapeJson(email)+"\"" +
                            "  }," +
                            "\"shipping\": {" +
                            "    \"first_name\": \""+ escapeJson(firstname.getText().toString())+"\"," +
                            "    \"last_name\": \""+ escapeJson(lastname.getText().toString())+"\"," +
                            "    \"address_1\": \""+ escapeJson(address1.getText().toString())+"\"," +
                            "    \"address_2\": \""+ escapeJson(address2.getText().toString())+"\"," +
                            "    \"city\": \""+ escapeJson(city.getText().toString())+"\"," +
                            "    \"state\": \""+ escapeJson(state.getText().toString())+"\"," +
                            "    \"postcode\": \""+ escapeJson(postcode.getText().toString())+"\"," +
                            "    \"country\": \""+ countryISO+"\"," +
                            "    \"phone\": \""+ escapeJson(phone.getText().toString())+"\"," +
                            "    \"email\": \""+ escapeJson(email)+"\"" +
                            "  }}";


                    if (mRequestBody != null) {
                        // The body is the UTF-8 bytes of the built string. An
                        // UnsupportedEncodingException is logged and the request then has no body.
                        return mRequestBody.getBytes("utf-8");
                    }
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", "utf-8");
                    return null;
                }
                return null;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Basic authentication: the credentials string held by LandingPage is
                // Base64-encoded without line breaks and sent as Authorization: Basic followed by
                // that value.
                String MAURSA_credentials = LandingPage.credentials_woo;
                byte[] data = new byte[0];
                String base64 = "";
                data = MAURSA_credentials.getBytes();
                base64 = Base64.encodeToString(data, Base64.NO_WRAP);
                String auth = "Basic " + base64.toString();
                params.put("Authorization", auth);

                return params;
            }


        };

        // Each attempt times out after 5000 ms. Volley's default retry count and backoff
        // multiplier apply before the error listener runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);

    }



    /**
     * Checks the fields in screen order and stops at the first blank one, so at most one toast
     * appears. trim() makes whitespace-only input count as blank; the country spinner is not
     * checked.
     */
    public boolean validation(){
        boolean validate = true;
        if (firstname.getText().toString().trim().matches("")) {
            //some sort of message
            Toast.makeText(getActivity(), "Please fill in first name"+firstname.getText().toString(), Toast.LENGTH_LONG).show();
            validate = false;
        }
        else if (lastname.getText().toString().trim().matches("")) {
            //some sort of message
            Toast.makeText(getActivity(), "Please fill in last name" , Toast.LENGTH_LONG).show();
            validate = false;
        }
        else if (phone.getText().toString().trim().matches("")) {
            //some sort of message
            Toast.makeText(getActivity(), "Please fill in phone" , Toast.LENGTH_LONG).show();
            validate = false;
        }
        else if (address1.getText().toString().trim().matches("")) {
            //some sort of message
            Toast.makeText(getActivity(), "Please fill in address 1" , Toast.LENGTH_LONG).show();
            validate = false;
        }
        else if (address2.getText().toString().trim().matches("")) {
            //some sort of message
            Toast.makeText(getActivity(), "Please fill in address 2" , Toast.LENGTH_LONG).show();
            validate = false;
        }
        else if (city.getText().toString().trim().matches("")) {
            //some sort of message
            Toast.makeText(getActivity(), "Please fill in city" , Toast.LENGTH_LONG).show();
            validate = false;
        }
        else if (postcode.getText().toString().trim().matches("")) {
            //some sort of message
            Toast.makeText(getActivity(), "Please fill in postcode" , Toast.LENGTH_LONG).show();
            validate = false;
        }
        else if (state.getText().toString().trim().matches("")) {
            //some sort of message
            Toast.makeText(getActivity(), "Please fill in state", Toast.LENGTH_LONG).show();
            validate = false;
        }
        return validate;
    }
    /**
     * Returns a container holding row empty layouts, each MATCH_PARENT wide and 20 px high. The
     * container keeps LinearLayout's default horizontal orientation, so its height stays 20 px
     * whatever row is.
     */
    public LinearLayout addSpace(View v, int row)
    {
        //1) create new linear for empty space
        LinearLayout linearEmptySpaceMain = new LinearLayout(v.getContext()) ;

        for(int i = 0;i<row;i++) {


            LinearLayout linearEmptySpace = new LinearLayout(v.getContext()) ;
            linearEmptySpace.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            20
                    )
            );


            linearEmptySpaceMain.addView(linearEmptySpace);


        }
        //2) returned to be added to the option list
        return linearEmptySpaceMain;



    }
}
