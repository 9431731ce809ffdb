/*
 * Builds the checkout screen where the user picks how to pay, then routes the order to the next
 * checkout fragment. getPaymentOption reads three on/off config rows from the local database into
 * the is* flags, and paymentOption then adds one radio button per enabled flag to rg.
 * buttonArrangment wires Cancel and Submit, and Submit maps the checked button id (1, 2 or 3) to a
 * paymentType and a replacement fragment in R.id.checkout_main. A separate search path fetches
 * products over HTTP with Volley and lays them out two per row with images loaded by Picasso.
 */
package layout;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.quavarex.e_shop.DBMyBagHelper;
import com.quavarex.e_shop.LandingPage;
import com.quavarex.e_shop.OnProductSelectedListener;
import com.quavarex.e_shop.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout step that lets the user pick a payment method.
 * The host activity must implement {@link Checkout_payment.InterfaceDataCommunicator}.
 */
public class Checkout_payment extends Fragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Static, so all instances share it; each onCreate that finds arguments overwrites it with its
     * own param1.
     */
    public static  String mParam1;
    private String mParam2;

    public OnProductSelectedListener OnProductSelectedListeners;
    public InterfaceDataCommunicator interfaceDataCommunicator;
    DataPassListener mCallback;

    /**
     * Set on Submit to the checked radio id (1, 2 or 3).
     */
    int radiobuttonchecked;
    /**
     * Assigned in paymentOption and read later by the Submit click listener, so paymentOption must
     * have run before Submit is pressed; onCreateView calls it before returning the view.
     */
    RadioGroup rg;

    /**
     * Query suffix appended after "&" in the search URL to limit which product fields come back.
     */
    String fields = "fields=title,id,price,regular_price,"
            + "short_description,related_ids,images,total_sales,";

    String URLv3=LandingPage.URLv3;

    /**
     * Written by the Volley response callback; getDataFromServerBySearch returns whatever value it
     * holds at the moment of return.
     */
    String resultJsonData = null;

    /**
     * The three flags start true, so a payment option stays visible unless its config row holds
     * "OFF" in any letter case.
     */
    Boolean isCreditCard = true;
    Boolean isMaybank2u = true;
    Boolean isOnlineBanking = true;




    /**
     * The host activity is cast to this type in onCreate; no method of this class calls
     * updateData.
     */
    public interface InterfaceDataCommunicator {
        public void updateData(String addressCity, String addressCountry, String addressState, String addressPostCode, String addressAddress1, String addressAddress2, String fname,String lname,String company);
    }

    String data;

    /**
     * Packs both strings into the argument Bundle so they survive re-creation of the fragment by
     * the framework.
     */
    public static Checkout_payment newInstance(String param1, String param2) {
        Checkout_payment fragment = new Checkout_payment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public Checkout_payment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the bare constructor, so both
        // params then keep their earlier values.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Make sure that container activity implement the callback interface
        try {
            // Fails at creation rather than later if the host activity does not implement the
            // interface.
            interfaceDataCommunicator = (InterfaceDataCommunicator) getActivity();

        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity()
                    + " must implement OnArticleSelectedListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_checkout_payment, container, false);
        // Order matters: the flags must be read before paymentOption decides which radio buttons
        // to add.
        getPaymentOption(view);
        buttonArrangment(view);


        paymentOption(view);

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
        // Drops the activity reference so the detached fragment no longer holds it.
        interfaceDataCommunicator = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public void Test(){
    }

    public interface DataPassListener {
        public void passData(String data);
    }


    /**
     * Loads the payment switches from the local config table and sets isMaybank2u, isCreditCard
     * and isOnlineBanking; a name that matches none of the three is ignored.
     */
    public void getPaymentOption (View view){

        DBMyBagHelper  mydb = new  DBMyBagHelper(view.getContext());
        ArrayList<Cursor> arrCur = new ArrayList<Cursor>();

        // The three names go in as one string with each name single-quoted and separated by
        // commas.
        Cursor listPayment = mydb.getConfigValueByNameList("'maybank','creditcard','onlinebanking'");

        arrCur.add(listPayment);


        for (int i=0; i<arrCur.size();i++){
            // moveToFirst returns false on an empty cursor, so with no rows every flag keeps its
            // default of true.
            if (arrCur!=null&&arrCur.get(i).moveToFirst())
            {
                do
                {
                    String value = arrCur.get(i).getString(arrCur.get(i).getColumnIndex("value"));
                    String name = arrCur.get(i).getString(arrCur.get(i).getColumnIndex("name"));
                    switch (name)
                    {
                        case "maybank":
                            // Comparison is made after upper-casing, so "on", "On" and "ON" all
                            // enable the option; a value other than ON or OFF leaves the flag
                            // unchanged.
                            if(value.toUpperCase().equals("ON"))
                            {
                                isMaybank2u = true;
                            }
                            else if (value.toUpperCase().equals("OFF"))
                            {
                                isMaybank2u = false;
                            }
                            break;
                        case "creditcard":
                            if(value.toUpperCase().equals("ON"))
                            {
                                isCreditCard = true;
                            }
                            else if (value.toUpperCase().equals("OFF"))
                            {
                                isCreditCard = false;
                            }
                            break;

                        case "onlinebanking":
                            if(value.toUpperCase().equals("ON"))
                            {
                                isOnlineBanking = true;
                            }
                            else if (value.toUpperCase().equals("OFF"))
                            {
                                isOnlineBanking = false;
                            }
                            break;

                        default:
                            break;
                    }
                }
                while (arrCur.get(i).moveToNext());
            }

        }

        // Closes the cursor before the helper that produced it.
        listPayment.close();
        mydb.close();
    }


    /**
     * Creates three radio buttons and a note view, and adds to rg only those whose flag is set:
     * isCreditCard gates the card button, isMaybank2u the online banking button, isOnlineBanking
     * the CDM / ATM button.
     */
    public void paymentOption (View view){

        LinearLayout tr1 = (LinearLayout) view.findViewById(R.id.PaymentOption1);


        // Holds the manual-payment instructions; stays empty until the CDM / ATM button is
        // checked.
        final TextView CDMNote = new TextView(view.getContext());
        CDMNote.setText("");

        final AppCompatRadioButton rbCreditCard = new AppCompatRadioButton(view.getContext());
        rbCreditCard.setText("Credit / Debit Card");
        // These fixed ids 1, 2 and 3 are the values the Submit listener compares against, so they
        // must not change independently.
        rbCreditCard.setId(1);


        rg = (RadioGroup) view.findViewById(R.id.RadioGroupPaymentOption);
        // Clears any children the layout declares, so the group holds only the buttons added
        // below.
        rg.removeAllViews();


        final AppCompatRadioButton rbOnlineBanking = new AppCompatRadioButton(view.getContext());


        rbOnlineBanking.setText("Maybank2u Online Banking (Malaysia only)");
        rbOnlineBanking.setId(2);

        final AppCompatRadioButton rbCDM = new AppCompatRadioButton(view.getContext());


        rbCDM.setText("CDM / ATM");
        rbCDM.setId(3);

        rbCDM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills the note when CDM / ATM becomes checked and blanks it otherwise.
                if(rbCDM.isChecked()){
                    CDMNote.setText("\nPlease pay to \n\n" +
                            "Maybank account: 000011112222 \n" +
                            "or \n" +
                            "CIMB bank : 0000111122 . \n\n" +
                            "Under name JANE DOE. \n\n" +
                            "Please screen shot this screen." +
                            "We will email payment instruction for your reference. Make sure your email is workable. \n" +
                            "If you have Telegram account, we will send message there. ");
                }else{
                    CDMNote.setText("");
                }
            }
        });

        rbCreditCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting another option unchecks CDM / ATM in the group, so the else branch
                // runs and the note is cleared.
                if(rbCDM.isChecked()){

                }else{
                    CDMNote.setText("");
                }
            }
        });

        rbOnlineBanking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rbCDM.isChecked()){

                }else{
                    CDMNote.setText("");
                }
            }
        });

        // A disabled option's button is never added, so its id can never be the checked id.
        if(isCreditCard){

            rg.addView(rbCreditCard);
        }
        if(isMaybank2u){

            rg.addView(rbOnlineBanking);
        }
        if(isOnlineBanking){

            rg.addView(rbCDM);
        }


        // Removing tr1's children first detaches rg if it sits inside tr1, because addView throws
        // for a view that still has a parent.
        tr1.removeAllViews();
        tr1.addView(rg);
        tr1.addView(CDMNote);



    }



    /**
     * Styles the title bar and sizes the two bottom buttons from the screen width; on a 1080 px
     * wide screen Cancel is 1080/3 = 360 px wide and Submit is 1080/2 = 540 px.
     */
    public void buttonArrangment(View view){

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        int widthScreen = metrics.widthPixels;


        LinearLayout titleBar = (LinearLayout) view.findViewById(R.id.titleBar);

        titleBar.setBackgroundColor(getResources().getColor(R.color.iron));
        titleBar.setPadding(20, 20, 10, 20);


        TextView tv = new TextView(view.getContext());

        tv.setText("SELECT PAYMENT METHOD");
        tv.setTextColor(getResources().getColor(R.color.colorBlack));

        titleBar.addView(tv);


        Button ButtonCancel = (Button) view.findViewById(R.id.ButtonReviewOrder_Cancel);
        ButtonCancel.setText("Cancel");
        ButtonCancel.setLayoutParams(new LinearLayout.LayoutParams(widthScreen / 3, LinearLayout.LayoutParams.MATCH_PARENT));
        ButtonCancel.setTextColor(getResources().getColor(R.color.black));
        ButtonCancel.setBackgroundColor(getResources().getColor(R.color.colorlightgray));
        ButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });



        Button ButtonReviewOrder = (Button) view.findViewById(R.id.ButtonReviewOrder);
        ButtonReviewOrder.setText("SUBMIT ORDER");
        ButtonReviewOrder.setLayoutParams(new LinearLayout.LayoutParams(widthScreen / 2, LinearLayout.LayoutParams.MATCH_PARENT));
        ButtonReviewOrder.setTextColor(getResources().getColor(R.color.colorWhite));
        ButtonReviewOrder.setBackgroundColor(getResources().getColor(R.color.colorBlack));

        ButtonReviewOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comparison is against 0, and none of the ids 1 to 3 matches that; a checked
                // id outside 1 to 3 falls through every branch below and nothing happens.
                if(rg.getCheckedRadioButtonId() != 0) {
                    radiobuttonchecked = rg.getCheckedRadioButtonId();
                    if (rg.getCheckedRadioButtonId() == 1) {
                        // paymentType is a static on the submit fragment, so it is set before
                        // navigating and read there later: id 1 gives "paypal", ids 2 and 3 give
                        // "bacs".
                        Checkout_payment_submit.paymentType = "paypal";


                        Fragment fr = new Checkout_payment_cc();
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        fragmentTransaction.replace(R.id.checkout_main, fr);
                        // Adding to the back stack lets Back return to this payment choice.
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();

                    } else if (rg.getCheckedRadioButtonId() == 2) {
                        Checkout_payment_submit.paymentType = "bacs";
                        Fragment fr = new Checkout_payment_Maybank();
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        fragmentTransaction.replace(R.id.checkout_main, fr);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    } else if (rg.getCheckedRadioButtonId() == 3) {
                        Checkout_payment_submit.paymentType = "bacs";
                        Fragment fr = new Checkout_payment_submit();
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        // The "SUBMIT_DONE" tag lets other code find this submit fragment through
                        // findFragmentByTag.
                        fragmentTransaction.replace(R.id.checkout_main, fr, "SUBMIT_DONE");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                }
            }
        });

    }




    /**
     * Sends an asynchronous GET for up to 50 products matching keyword, shows a spinner until it
     * finishes, and on success stores the body and renders it with LoadResultContent.
     */
    public String getDataFromServerBySearch (final View view, final String keyword){

        // A new request queue is created on every call.
        RequestQueue queue = Volley.newRequestQueue (view.getContext());


        // Uri.encode escapes the keyword, so "red shoe" becomes "red%20shoe" and the URL ends in
        // "filter[q]=red%20shoe&fields=title,id,...".
        String keywordURL = URLv3 + "/products?filter[limit]=50&filter[q]="+Uri.encode(keyword)+"&"+ fields;

        final ProgressDialog dialog = new ProgressDialog(view.getContext());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is dismissed in both the success and the error callback, so it closes either
        // way.
        dialog.show();


        StringRequest stringRequest = new StringRequest(Request.Method.GET, keywordURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response)
                    {
                        resultJsonData = response;
                        // Runs on the main thread, as Volley delivers responses there, so building
                        // views here is allowed.
                        LoadResultContent (response, view);

                        dialog.dismiss();
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                dialog.dismiss();
                // Any failure, whether a network error, timeout or bad status, is reported as no
                // product for the keyword.
                Toast toast = Toast.makeText(getActivity(), "No product for " + keyword, Toast.LENGTH_LONG);
                toast.show();
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                HashMap<String, String> params = new HashMap<String, String>();
                // The header value is "Basic " plus the Base64 of the credential string; NO_WRAP
                // keeps line breaks out of the header.
                String creds = LandingPage.credentials_woo;

                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                params.put("Authorization", auth);
                return params;
            }
        };

        // Each attempt waits 5000 ms before timing out, with Volley's default retry count and
        // backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);


        // Read right after queuing, before this request's callback can run, so it holds the body
        // of an earlier response or null.
        return resultJsonData;
    }


    /**
     * Parses the "products" array and fills linearHorizontalCatalog with rows of two tappable
     * product cells, each an image button above a title and price label.
     */
    public void LoadResultContent (String jsonResult, View view){

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        final int widthScreen =  metrics.widthPixels;
        final int heightScreen =  metrics.heightPixels;



        //For Adding big layout
        LinearLayout llo3 = new LinearLayout(view.getContext());
        llo3.setOrientation(LinearLayout.VERTICAL);

        LinearLayout linearHorizontalCatalog = (LinearLayout) view.findViewById(R.id.linearHorizontalCatalog);

        // One LayoutParams shared by every image button; on a 1080 by 1920 screen each cell image
        // is 540 by 640 px.
        TableRow.LayoutParams lp = new TableRow.LayoutParams(widthScreen / 2, heightScreen / 3);



        // A null result skips parsing, but the catalog is still cleared below and given an empty
        // container.
        if (jsonResult != null) {

            JSONObject jObject = null;
            try {

                jObject = new JSONObject(jsonResult);

                JSONArray productsJsonArray = jObject.optJSONArray("products");

                // Products are laid out two per row
                for(int d=0;d<productsJsonArray.length(); d=d+2){


                    JSONObject jsonObject =productsJsonArray.getJSONObject(d);
                    // With 5 products d takes 0, 2 and 4; at d = 4 there is no index 5, so
                    // jsonObject2 is null and the last row holds one cell.
                    JSONObject jsonObject2 = d+1<productsJsonArray.length() ? productsJsonArray.getJSONObject(d+1) : null;

                    // Runs exactly once, so each pair of products becomes one horizontal row.
                    for(int row = 1; row<=1; row++) {

                        LinearLayout llo2 = new LinearLayout(view.getContext());

                        for (int c = 1; c <= 2; c++) {



                            // Stops after the first cell when the pair has no second product.
                            if (c != 1 && jsonObject2 == null) {
                                break;
                            }
                            if (c == 1) {

                                jsonObject = jsonObject;
                            } else {

                                jsonObject = jsonObject2;
                            }

                            // optString yields an empty string for a missing key, so a product
                            // without title or price still renders.
                            final String title = jsonObject.optString("title").toString();
                            String price = jsonObject.optString("price").toString();


                            JSONArray productsJsonArrayImg = jsonObject.optJSONArray("images");


                            // Only the first image is used. With none, the source is null and
                            // Picasso shows the placeholder.
                            JSONObject jsonObjectImg = productsJsonArrayImg == null ? null : productsJsonArrayImg.optJSONObject(0);//images


                            String img_src = jsonObjectImg == null ? null : jsonObjectImg.optString("src").toString();//src


                            LinearLayout llo = new LinearLayout(view.getContext());
                            llo.setOrientation(LinearLayout.VERTICAL);

                            final ImageButton b1 = new ImageButton(view.getContext());

                            TextView tv = new TextView(view.getContext());
                            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                            // Html.fromHtml renders the title small and the price in bold on a new
                            // line, prefixed with "RM ".
                            tv.setText(Html.fromHtml("<small>" + title + "</small>" +
                                    "<br />" + "<b>" + "RM " + price + "</b>"));

                            //image button


                            b1.setPadding(0, 0, 0, 0);
                            b1.setLayoutParams(lp);
                            b1.setBackgroundColor(Color.WHITE);
                            b1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            // Ids are only 1 or 2 by column, so they repeat in every row.
                            b1.setId(c);
                            b1.setTag("IDJuma");

                            // Both caches are bypassed, so every render downloads the image again,
                            // resized to 512 by 512 px, with the spinner drawable shown meanwhile.
                            Picasso.with(view.getContext()).
                                    load(img_src).
                                    memoryPolicy(MemoryPolicy.NO_CACHE).
                                    networkPolicy(NetworkPolicy.NO_CACHE).
                                    resize(512, 512).
                                    noFade().
                                    placeholder(R.drawable.progress_spinner).
                                    into(b1);
                            try {
                                b1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // The title is passed through a static field that must be
                                        // set before the gallery fragment replaces the catalog
                                        // list.
                                        ProductInfo.productName = title;
                                        Fragment fr = new ProductGallery();
                                        FragmentManager fm = getFragmentManager();
                                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                                        fragmentTransaction.replace(R.id.catalog_list, fr);
                                        fragmentTransaction.addToBackStack(null);
                                        fragmentTransaction.commit();
                                    }
                                });
                            } catch (Exception e) {

                            }
                            llo.addView(b1);
                            llo.addView(tv);

                            llo2.addView(llo);

                        }//for c
                        // The row is appended once both cells, or the single last cell, have been
                        // added.
                        llo3.addView(llo2);

                    }//for row
                }//for d


            } catch (JSONException e) {
                // A malformed body stops the loop; rows built so far stay in llo3 and are still
                // shown.
                e.printStackTrace();
            }


        }//outter if

        // Replaces any previous results instead of appending to them.
        linearHorizontalCatalog.removeAllViews();
        linearHorizontalCatalog.addView(llo3);

    }//loadresult



}
