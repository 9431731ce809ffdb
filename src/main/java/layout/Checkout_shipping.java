/*
 * Builds one checkout step that shows one of two layouts, chosen from what is already stored in
 * the default SharedPreferences. If both "address_1" and "first_name" are non-empty, it shows a
 * radio list of four options and a "Review Order" button. Otherwise it shows a nine-field address
 * form with Save and Cancel buttons. Save runs validation() and then NewShipping(), which sends a
 * PUT with the form as JSON and, on success, writes the returned customer data and the form values
 * back to the preferences. That write is what makes the next onCreateView pick the saved-address
 * layout. onCreateView must set isNoAddress before buttonArrangment runs, because InsertButton
 * reads it to choose its buttons.
 */
package layout;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableRow;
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
import com.quavarex.e_shop.LandingPage;
import com.quavarex.e_shop.OnProductSelectedListener;
import com.quavarex.e_shop.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement InterfaceDataCommunicator. onCreate casts getActivity() to it
 * and fails fast with a ClassCastException if it does not.
 */
public class Checkout_shipping extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    DataPassListener mCallback;
    String resultJsonData = null;
    /**
     * Static, so every instance shares this one value. Each onCreate that has arguments overwrites
     * it, and the last created fragment wins.
     */
    public static String mParam1;
    private String mParam2;
    RadioGroup rg;
    int radiobuttonchecked;
    /**
     * These are created only by ShippingAddressNew. In the saved-address layout they stay null, so
     * validation() and NewShipping() rely on the form layout having been built.
     */
    EditText firstname, lastname, phone, country, address1, address2, city, postcode, state;
    /**
     * Set by onCreateView before buttonArrangment runs. InsertButton branches on it, so the
     * buttons always match the layout built a moment earlier.
     */
    boolean isNoAddress = true;

    // Container Activity must implement this interface
    public interface InterfaceDataCommunicator {
        /**
         * The nine parameters follow the order first name, last name, address 1, address 2, city,
         * state, postcode, country, phone. Callers must pass them in that order, since all are
         * plain strings and a mix-up would not be caught by the compiler.
         */
        void updateData( String firstName,String lastName,String address1,String address2,String city,String state,String postcode,String country,String phone );

    }

    public interface DataPassListener {
        void passData(String data);
    }

    public InterfaceDataCommunicator interfaceDataCommunicator;
    public OnProductSelectedListener OnProductSelectedListeners;

    public Checkout_shipping() {
        // Required empty public constructor
    }

    /**
     * Puts both strings in the arguments Bundle rather than in fields, so the framework restores
     * them when it re-creates the fragment. onCreate reads them back.
     */
    public static Checkout_shipping newInstance(String param1, String param2) {
        Checkout_shipping fragment = new Checkout_shipping();
        Bundle args = new Bundle();
        args.putString( ARG_PARAM1, param1 );
        args.putString( ARG_PARAM2, param2 );
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // getArguments() is null when the public constructor is used directly. In that case
        // mParam2 stays null and the static mParam1 keeps whatever an earlier instance set.
        if (getArguments() != null) {
            mParam1 = getArguments().getString( ARG_PARAM1 );
            mParam2 = getArguments().getString( ARG_PARAM2 );
        }

        // this makes sure the container activity has implemented the callback interface. If not, it throws an exception
        try {
            // A failed cast is caught and rethrown as a new ClassCastException whose message
            // starts with the activity's toString.
            interfaceDataCommunicator = (InterfaceDataCommunicator) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException( getActivity() + " must implement OnArticleSelectedListener" );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate( R.layout.fragment_checkout_shipping, container, false );
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( view.getContext() );
        String address_1 = prefs.getString( "address_1", "" );
        String first_name = prefs.getString( "first_name", "" );

        // Both keys must be non-empty. For example, address_1 "12 Main St" with first_name ""
        // still leads to the blank form.
        if (address_1.isEmpty() == false && first_name.isEmpty() == false) {
            isNoAddress = false;
            ShippingAddressOption( view );
            buttonArrangment( view, "SELECT SHIPPING METHOD" );
        } else {
            isNoAddress = true;
            ShippingAddressNew( view );
            buttonArrangment( view, "SHIPPING ADDRESS" );
        }

        return view;

    }

    public void onButtonPressed(Uri uri) {
        if (interfaceDataCommunicator != null) {

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach( context );

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops later code from calling back into an activity the fragment
        // no longer belongs to.
        interfaceDataCommunicator = null;
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public void Test() {

    }

    //------------------------------------- GUI FRAGMENT ONE(SHIPPING ADDRESS)------------------------------
    public void ShippingAddressNew(View view) {
        // TRADITIONAL SHIPPING ADDRESS FORM
        LinearLayout ll = (LinearLayout) view.findViewById( R.id.linearHorizontalShippingOptionNew );
        // Vertical container for the form fields
        LinearLayout ll1 = new LinearLayout( view.getContext() );
        // Vertical, so the fields stack one under another.
        ll1.setOrientation( LinearLayout.VERTICAL );

        firstname = new EditText( view.getContext() );
        lastname = new EditText( view.getContext() );
        phone = new EditText( view.getContext() );
        country = new EditText( view.getContext() );

        address1 = new EditText( view.getContext() );
        address2 = new EditText( view.getContext() );
        city = new EditText( view.getContext() );
        postcode = new EditText( view.getContext() );
        state = new EditText( view.getContext() );

        firstname.setHint( "First name*" );
        lastname.setHint( "Last name*" );
        phone.setHint( "Phone*" );
        country.setHint( "Country" );
        address1.setHint( "address1*" );
        address2.setHint( "address2" );
        city.setHint( "city" );
        postcode.setHint( "postcode" );
        state.setHint( "state" );

        // The add order fixes the order on screen: names, phone, both address lines, city,
        // postcode, state, then country last, even though country is created fourth.
        ll1.addView( firstname );
        ll1.addView( lastname );
        ll1.addView( phone );
        ll1.addView( address1 );
        ll1.addView( address2 );
        ll1.addView( city );
        ll1.addView( postcode );
        ll1.addView( state );
        ll1.addView( country );

        ll.addView( ll1 );
        // Padding is in raw pixels: 30 px on the left and right, none on the top or bottom.
        ll.setPadding( 30, 0, 30, 0 );
    }

    public void ShippingAddressOption(View view) {
        // SHIPPING ADDRESS OPTION PANEL;

        TableRow tr1 = (TableRow) view.findViewById( R.id.ShippingOption1 );
        final AppCompatRadioButton rbCreditCard = new AppCompatRadioButton( view.getContext() );
        rbCreditCard.setText( "Credit / Debit Card" );
        // Small fixed ids 1 to 4 are what RadioGroup.getCheckedRadioButtonId() returns for these
        // buttons. They identify the choice without any resource ids.
        rbCreditCard.setId( 1 );
        rg = (RadioGroup) view.findViewById( R.id.RadioGroupShippingOption );
        // Clearing the group first means a repeated call does not stack a second set of four
        // buttons.
        rg.removeAllViews();
        final AppCompatRadioButton rbOnlineBanking = new AppCompatRadioButton( view.getContext() );
        rbOnlineBanking.setText( "Online Banking" );
        rbOnlineBanking.setId( 2 );
        final AppCompatRadioButton rbPaypal = new AppCompatRadioButton( view.getContext() );
        rbPaypal.setText( "Paypal" );
        rbPaypal.setId( 3 );
        final AppCompatRadioButton rbCDM = new AppCompatRadioButton( view.getContext() );
        rbCDM.setText( "CDM / ATMl" );
        rbCDM.setId( 4 );
        rg.addView( rbCreditCard );
        rg.addView( rbOnlineBanking );
        rg.addView( rbPaypal );
        rg.addView( rbCDM );
        // addView throws IllegalStateException if rg still has a parent. Clearing tr1 detaches rg
        // whenever tr1 is that parent, and the next line then places rg as tr1's only child.
        tr1.removeAllViews();
        tr1.addView( rg );
    }

    //------------------------------------- GUI common interface------------------------------
    public void buttonArrangment(View view, String title) {

        // TOOL BAR TITLE . AFTER TOOL BAR IS 20PX EMPTY SPACE AND BUTTONS
        final LinearLayout titleBar = (LinearLayout) view.findViewById( R.id.titleBar );
        // The bar gets 20 px padding on the top, bottom and left and 10 px on the right. The title
        // TextView is appended after any views the layout already holds.
        titleBar.setBackgroundColor( getResources().getColor( R.color.iron ) );
        titleBar.setPadding( 20, 20, 10, 20 );
        //Title
        final TextView tv = new TextView( view.getContext() );
        tv.setText( title );
        tv.setTextColor( getResources().getColor( R.color.colorBlack ) );
        titleBar.addView( tv );
        LinearLayout linearHorizontalPaymentOption = (LinearLayout) view.findViewById( R.id.linearHorizontalShippingOption );
        // addSpace(view, 20) returns one LinearLayout holding 20 empty children, each asking for
        // full width and 20 px height.
        linearHorizontalPaymentOption.addView( addSpace( view, 20 ) );
        InsertButton( view );

    }

    //------------------------------------- GUI REVIEW ORDER BUTTON------------------------------
    public void InsertButton(View view) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Each button gets half the screen width in pixels. For example, a 1080 px wide display
        // gives 540 px per button.
        int widthScreen = metrics.widthPixels;

        // Mirrors the branch in onCreateView. The form layout gets Save and Cancel, and the
        // saved-address layout gets only Review Order.
        if (isNoAddress == true) {
            // The same view id serves both layouts. Only the text and click handler differ, so the
            // layout needs just one primary button.
            Button ButtonSaveAddress = (Button) view.findViewById( R.id.ButtonReviewOrder );
            ButtonSaveAddress.setText( "Save shipping address" );
            ButtonSaveAddress.setLayoutParams( new LinearLayout.LayoutParams( widthScreen / 2, LinearLayout.LayoutParams.MATCH_PARENT ) );
            ButtonSaveAddress.setTextColor( getResources().getColor( R.color.colorWhite ) );
            ButtonSaveAddress.setBackgroundColor( getResources().getColor( R.color.colorBlack ) );
            ButtonSaveAddress.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // validation() shows its own Toast for the first empty field, so nothing else
                    // is shown here when it returns false.
                    if (validation()) {
                        NewShipping( v );
                    }

                }
            } );

            Button ButtonCancel = (Button) view.findViewById( R.id.ButtonCancel );
            ButtonCancel.setText( "Cancel" );
            ButtonCancel.setLayoutParams( new LinearLayout.LayoutParams( widthScreen / 2, LinearLayout.LayoutParams.MATCH_PARENT ) );
            ButtonCancel.setTextColor( getResources().getColor( R.color.black ) );
            ButtonCancel.setBackgroundColor( getResources().getColor( R.color.colorlightgray ) );
            ButtonCancel.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes the whole host activity, not just this fragment, which leaves the
                    // checkout flow entirely.
                    getActivity().finish();

                }
            } );

        } else {
            //ReviewOrder
            Button ButtonReviewOrder = (Button) view.findViewById( R.id.ButtonReviewOrder );
            ButtonReviewOrder.setText( "Review Order" );
            ButtonReviewOrder.setLayoutParams( new LinearLayout.LayoutParams( widthScreen / 2, LinearLayout.LayoutParams.MATCH_PARENT ) );
            ButtonReviewOrder.setTextColor( getResources().getColor( R.color.colorWhite ) );
            ButtonReviewOrder.setBackgroundColor( getResources().getColor( R.color.colorBlack ) );
            ButtonReviewOrder.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                }
            } );
        }
    }

    // Escapes a value for use inside a JSON string literal
    private static String escapeJson(String value) {
        // JSONObject.quote wraps the value in double quotes and escapes characters that are
        // special in JSON. The substring then strips only the outer quotes. For example, a"b
        // becomes "a\"b" and then a\"b, which is ready to paste between quotes in the hand-built
        // body.
        String quoted = JSONObject.quote( value );
        return quoted.substring( 1, quoted.length() - 1 );
    }

    //------------------------------------- BACKEND------------------------------
    public void NewShipping(View v) {

        // A new queue is created on every save rather than being reused.
        RequestQueue queue = Volley.newRequestQueue( getActivity() );

        final ProgressDialog progressDialog = new ProgressDialog( getActivity(),
                R.style.AppTheme_Dark_Dialog );
        progressDialog.setIndeterminate( true );
        progressDialog.setMessage( "Updating Account..." );
        // Shown before the request is queued. Both the success and the error listener dismiss it
        // first.
        progressDialog.show();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );
        // With no stored id this is the empty string, and the URL then ends at "/customers/".
        String ID = prefs.getString( "usernameID", "" );

        // The URL is the string resource plus "/wc-api/v3/customers/" plus the stored id. The
        // anonymous subclass below supplies the body, content type and auth header.
        StringRequest stringRequest = new StringRequest( Request.Method.PUT, getResources().getString( R.string.URL_woocommerce_secured ) + "/wc-api/v3/customers/" + ID, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // The user may have left the form meanwhile: a detached fragment has no activity.
                if (getActivity() == null) {
                    return;
                }
                try {

                    JSONObject jObject = new JSONObject( response );
                    // optString returns "" when "customer" is missing. new JSONObject("") then
                    // throws JSONException, which lands in the catch below before any preference
                    // is written.
                    String resultJsonData = jObject.optString( "customer" ).toString();

                    JSONObject jObject2 = new JSONObject( resultJsonData );

                    String username = jObject2.optString( "username" ).toString();
                    String usernameID = jObject2.optString( "id" ).toString();
                    String email = jObject2.optString( "email" ).toString();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );
                    // Each write uses its own editor and a synchronous commit(). The preferences
                    // are fully updated when onResponse returns.
                    prefs.edit().putString( "username", username ).commit();
                    prefs.edit().putString( "email", email ).commit();
                    prefs.edit().putString( "usernameID", usernameID ).commit();
                    prefs.edit().putBoolean( "Islogin", true ).commit();
                    // These keys are the ones onCreateView reads, so saving first_name and
                    // address_1 switches the next view to the saved-address layout.
                    prefs.edit().putString( "first_name", firstname.getText().toString() ).commit();
                    prefs.edit().putString( "last_name", lastname.getText().toString() ).commit();
                    prefs.edit().putString( "address_1", address1.getText().toString() ).commit();
                    prefs.edit().putString( "address_2", address2.getText().toString() ).commit();
                    prefs.edit().putString( "city", city.getText().toString() ).commit();
                    prefs.edit().putString( "state", state.getText().toString() ).commit();
                    prefs.edit().putString( "postcode", postcode.getText().toString() ).commit();
                    prefs.edit().putString( "country", country.getText().toString() ).commit();
                    prefs.edit().putString( "phone", phone.getText().toString() ).commit();


                } catch (JSONException e) {
                    // On a parse failure only the stack trace is printed. The dialog is already
                    // gone and no preference changes.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // This default message is kept unless the error body contains one of the two
                // phrases checked below.
                String message = "Shipping address not saved. Please try again";
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    // Decodes the raw body with the platform default charset before the phrase
                    // checks.
                    String jsonError = new String( networkResponse.data );
                    if (jsonError != null && jsonError.contains( "An account is already registered with your email address" )) {
                        message = "An account is already registered with your email address";
                    } else if (jsonError != null && jsonError.contains( "An account is already registered with that username" )) {
                        message = "An account is already registered with that username";
                    }
                }
                // v is the button that started the save, so its Context serves for the Toast
                // without going through getActivity().
                Toast.makeText( v.getContext(), message, Toast.LENGTH_LONG ).show();
            }
        } ) {
            @Override
            public String getBodyContentType() {
                // Matches the JSON text that getBody produces and declares the charset used to
                // encode it.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );
                    String email = prefs.getString( "email", "" );
                    // The body is one "customer" object. It holds the nine form values and the
                    // stored email as flat fields, plus nested "billing_address" and
                    // "shipping_address" objects that repeat the same ten values. Every value goes
                    // through escapeJson, so a quote or backslash typed into a field cannot break
                    // the JSON structure.
                    String jsonData = "{"
                            + "\"customer\": {"
                            + "    \"first_name\": \"" + escapeJson( firstname.getText().toString() ) + "\","
                            + "    \"last_name\": \"" + escapeJson( lastname.getText().toString() ) + "\","
                            + "    \"address_1\": \"" + escapeJson( address1.getText().toString() ) + "\","
                            + "    \"address_2\": \"" + escapeJson( address2.getText().toString() ) + "\","
                            + "    \"city\": \"" + escapeJson( city.getText().toString() ) + "\","
                            + "    \"state\": \"" + escapeJson( state.getText().toString() ) + "\","
                            + "    \"postcode\": \"" + escapeJson( postcode.getText().toString() ) + "\","
                            + "    \"country\": \"" + escapeJson( country.getText().toString() ) + "\","
                            + "    \"phone\": \"" + escapeJson( phone.getText().toString() ) + "\","
                            + "    \"email\": \"" + escapeJson( email ) + "\","
                            + "\"billing_address\": {"
                            + "    \"first_name\": \"" + escapeJson( firstname.getText().toString() ) + "\","
                            + "    \"last_name\": \"" + escapeJson( lastname.getText().toString() ) + "\","
                            + "    \"address_1\": \"" + escapeJson( address1.getText().toString() ) + "\","
                            + "    \"address_2\": \"" + escapeJson( address2.getText().toString() ) + "\","
                            + "    \"city\": \"" + escapeJson( city.getText().toString() ) + "\","
                            + "    \"state\": \"" + escapeJson( state.getText().toString() ) + "\","
                            + "    \"postcode\": \"" + escapeJson( postcode.getText().toString() ) + "\","
                            + "    \"country\": \"" + escapeJson( country.getText().toString() ) + "\","
                            + "    \"phone\": \"" + escapeJson( phone.getText().toString() ) + "\","
                            + "    \"email\": \"" + escapeJson( email ) + "\""
                            + "  },"
                            + "\"shipping_address\": {"
                            + "    \"first_name\": \"" + escapeJson( firstname.getText().toString() ) + "\","
                            + "    \"last_name\": \"" + escapeJson( lastname.getText().toString() ) + "\","
                            + "    \"address_1\": \"" + escapeJson( address1.getText().toString() ) + "\","
                            + "    \"address_2\": \"" + escapeJson( address2.getText().toString() ) + "\","
                            + "    \"city\": \"" + escapeJson( city.getText().toString() ) + "\","
                            + "    \"state\": \"" + escapeJson( state.getText().toString() ) + "\","
                            + "    \"postcode\": \"" + escapeJson( postcode.getText().toString() ) + "\","
                            + "    \"country\": \"" + escapeJson( country.getText().toString() ) + "\","
                            + "    \"phone\": \"" + escapeJson( phone.getText().toString() ) + "\","
                            + "    \"email\": \"" + escapeJson( email ) + "\""
                            + "  }"
                            + "  }"
                            + "}";


                    String mRequestBody = jsonData.toString();
                    // Encodes the text as UTF-8, which matches the charset declared in
                    // getBodyContentType.
                    return mRequestBody == null ? null : mRequestBody.getBytes( "utf-8" );
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf( "Unsupported Encoding while trying to get the bytes of %s using %s", "utf-8" );
                    // If UTF-8 encoding fails, the request is sent without a body.
                    return null;
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The header is "Basic " followed by Base64 of the credentials string from
                // LandingPage, using the platform default charset for the bytes.
                String credentials = LandingPage.credentials_woo;
                String auth = "Basic "
                        + Base64.encodeToString( credentials.getBytes(), Base64.NO_WRAP );
                params.put( "Authorization", auth );
                return params;
            }
        };
        final int Time_OUT = 5 * 1000;
        // The first attempt times out after 5000 ms. One retry is allowed, and with a backoff
        // multiplier of 1.0 its timeout grows to 5000 + 5000 × 1.0 = 10000 ms.
        stringRequest.setRetryPolicy( new DefaultRetryPolicy( Time_OUT, 1, 1.0f ) );
        queue.add( stringRequest );
    }

    //------------------------------------- VALIDATION------------------------------
    public boolean validation() {
        // The else-if chain stops at the first empty field, so a press shows at most one Toast.
        // Fields are checked in this order: first name, last name, phone, country, address 1,
        // address 2, city, postcode, state.
        Boolean status = true;
        // trim() comes before matches(""), and that regex matches only the empty string. A field
        // holding only spaces therefore counts as empty.
        if (firstname.getText().toString().trim().matches( "" )) {
            Toast.makeText( getActivity(), "Please fill in first name" + firstname.getText().toString(), Toast.LENGTH_LONG ).show();
            status = false;
        } else if (lastname.getText().toString().trim().matches( "" )) {
            Toast.makeText( getActivity(), "Please fill in last name", Toast.LENGTH_LONG ).show();
            status = false;
        } else if (phone.getText().toString().trim().matches( "" )) {
            Toast.makeText( getActivity(), "Please fill in phone", Toast.LENGTH_LONG ).show();
            status = false;
        } else if (country.getText().toString().trim().matches( "" )) {
            Toast.makeText( getActivity(), "Please choose country", Toast.LENGTH_LONG ).show();
            status = false;
        } else if (address1.getText().toString().trim().matches( "" )) {
            Toast.makeText( getActivity(), "Please fill in address 1", Toast.LENGTH_LONG ).show();
            status = false;
        } else if (address2.getText().toString().trim().matches( "" )) {
            Toast.makeText( getActivity(), "Please fill in address 2", Toast.LENGTH_LONG ).show();
            status = false;
        } else if (city.getText().toString().trim().matches( "" )) {
            Toast.makeText( getActivity(), "Please fill in city", Toast.LENGTH_LONG ).show();
            status = false;
        } else if (postcode.getText().toString().trim().matches( "" )) {
            Toast.makeText( getActivity(), "Please fill in postcode", Toast.LENGTH_LONG ).show();
            status = false;
        } else if (state.getText().toString().trim().matches( "" )) {
            Toast.makeText( getActivity(), "Please fill in state", Toast.LENGTH_LONG ).show();
            status = false;
        }
        return status;
    }

    //------------------------------------- COMMON------------------------------
    public LinearLayout addSpace(View v, int row) {
        // The container keeps LinearLayout's default orientation. Each child asks for full width
        // and 20 px height, so row sets how many children are added, and zero gives an empty
        // container.
        LinearLayout linearEmptySpaceMain = new LinearLayout( v.getContext() );
        for (int i = 0; i < row; i++) {
            LinearLayout linearEmptySpace = new LinearLayout( v.getContext() );
            linearEmptySpace.setLayoutParams( new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 20 ) );


            linearEmptySpaceMain.addView( linearEmptySpace );
        }
        return linearEmptySpaceMain;
    }

}
