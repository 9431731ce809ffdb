/*
 * Runs a checkout payment screen that posts a PayPal payment form, carrying the bag's grand total,
 * into an embedded WebView, and shows the loading progress in a status line with a spinner. When
 * the WebView finishes loading the return page or a matching PayPal page, or the user taps Submit
 * Order, the screen is replaced by Checkout_payment_submit; Cancel closes the host activity. A
 * second path, contentLoad to getDataFromServerBySearch to LoadResultContent, runs an
 * authenticated product search and lays the results out as a two-column grid of image buttons that
 * open ProductGallery. buttonArrangment, called from onCreateView, binds tvPaymentOptionCC and
 * spinner; the WebView client's callbacks read these fields and rewrite statusLink, so they depend
 * on that binding having happened.
 */
package layout;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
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
import com.quavarex.e_shop.Catalog;
import com.quavarex.e_shop.LandingPage;
import com.quavarex.e_shop.MyBag;
import com.quavarex.e_shop.OnProductSelectedListener;
import com.quavarex.e_shop.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Checkout_payment_cc extends Fragment {

    /**
     * Static, so it is shared by every instance; onCreate overwrites it only when arguments are
     * present.
     */
    public static String mParam1;
    private String mParam2;
    DataPassListener mCallback;
    RadioGroup rg;
    String URL = R.string.URL_woocommerce + "/wp-content/uploads/2016/06/";
    /**
     * Query fields appended after the search parameters in getDataFromServerBySearch, which limit
     * what each returned product carries.
     */
    String fields = "fields=title,id,price,regular_price,short_description,related_ids,images,total_sales,";
    String URLv3 = LandingPage.URLv3;
    /**
     * Holds the body of the last successful search response; it is written in onResponse on the
     * main thread.
     */
    String resultJsonData = null;
    public OnProductSelectedListener OnProductSelectedListeners;
    public InterfaceDataCommunicator interfaceDataCommunicator;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    String data;
    /**
     * Status text shown in small type under the PayPal heading; it starts empty and is rewritten
     * by the WebView client as pages start and finish loading.
     */
    String statusLink = "";
    /**
     * Bound in buttonArrangment and read again by the WebView client callbacks, which update its
     * text and icon.
     */
    TextView tvPaymentOptionCC = null;
    int radiobuttonchecked = 0;
    /**
     * Loading panel from the layout, bound in buttonArrangment; onPageStarted shows it and
     * onPageFinished hides it.
     */
    LinearLayout spinner = null;

    /**
     * Both strings go into the arguments bundle, which Android keeps across fragment recreation;
     * onCreate reads them back.
     */
    public static Checkout_payment_cc newInstance(String param1, String param2) {
        Checkout_payment_cc fragment = new Checkout_payment_cc();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the plain constructor, and then both
        // fields keep their earlier values.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_checkout_payment_cc, container, false);
        buttonArrangment(view);
        return view;
    }

    private void progressBar(View view) {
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
        // onAttach does not set this field; it is public, and the product click listener calls it.
        interfaceDataCommunicator = null;
    }

    public void Test() {
    }

    public void buttonArrangment(View view) {

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int widthScreen = displayMetrics.widthPixels;
        int heightScreen = displayMetrics.heightPixels;
        // Sized to the full screen width and the screen height minus 50 pixels; on a 1080 by 1920
        // screen it is 1080 by 1870. It is applied to the WebView.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widthScreen, heightScreen - 50);

        final LinearLayout titleBar = (LinearLayout) view.findViewById(R.id.titleBar);
        titleBar.setBackgroundColor(getResources().getColor(R.color.iron));
        titleBar.setPadding(20, 20, 10, 20);
        TextView tv = new TextView(view.getContext());
        tv.setText("Online banking");
        tv.setTextColor(getResources().getColor(R.color.colorBlack));
        titleBar.addView(tv);

        tvPaymentOptionCC = (TextView) view.findViewById(R.id.tvPaymentOptionCC);
        // statusLink is still empty at this point, so the first line under the heading is blank
        // until a page starts loading.
        tvPaymentOptionCC.setText((Html.fromHtml("<b>" +"Pay via Paypal"+ "</b>" +
                "<br /><small>" + statusLink + "</small>" +
                "<br /><small>" + "" + "</small>")));

        ImageView ivPaymentOptionCCvisa = new ImageView(view.getContext());
        ImageView ivPaymentOptionCCmaster = new ImageView(view.getContext());
        ivPaymentOptionCCvisa.setImageResource(R.drawable.visa);
        ivPaymentOptionCCmaster.setImageResource(R.drawable.mc);

        final LinearLayout llPaymentOptionCC2 = (LinearLayout) view.findViewById(R.id.llPaymentOptionCC);
        // The inner layout holds the scroll view with the WebView and is added to the layout from
        // XML further down.
        LinearLayout llPaymentOptionCC = new LinearLayout(view.getContext());
        spinner = (LinearLayout)view.findViewById(R.id.loadingPanel);

        final WebView wvPaypal = new WebView(view.getContext());

        String businessID="YOUR_PAYPAL_BUSINESS_ID";
        // The form body is concatenated as it stands: the amount is MyBag.grandTotal in string
        // form and the currency is MYR. Its return address is the host that onPageFinished checks
        // to recognise a completed payment.
        String input = "cmd=_xclick&item_name=Checkout&amount="+MyBag.grandTotal+"&business="+businessID+"&lc=my&" +
                "button_subtype=services&no_note=1&currency_code=MYR&bn=PP-BuyNowBF:btn_buynowCC_LG.gif:NonHosted"+
                "&cancel_return=http://www.google.com&return=http://www.msn.com";


        String url = "https://www.paypal.com/cgi-bin/webscr";
        // postUrl sends these bytes as the body of a POST to the PayPal form endpoint, so the
        // first page loaded is the payment page.
        wvPaypal.postUrl(url,   input.getBytes());

        wvPaypal.setLayoutParams(lp);
        WebSettings webWebSettings = wvPaypal.getSettings();
        webWebSettings.setJavaScriptEnabled(true);

        ScrollView sv = new ScrollView(view.getContext());
        sv.addView(wvPaypal);
        // This client updates the status line and spinner and moves to the submit screen when a
        // completing page finishes loading.
        wvPaypal.setWebViewClient(new Checkout_payment_cc.HelloWebViewClient());
        llPaymentOptionCC.addView(sv);

        llPaymentOptionCC2.addView(llPaymentOptionCC);

        Button ButtonCancel = (Button) view.findViewById(R.id.ButtonReviewOrder_Cancel);
        ButtonCancel.setText("Cancel");
        // Cancel takes a third of the screen width and Submit Order takes half, each filling the
        // height of its parent.
        ButtonCancel.setLayoutParams(new LinearLayout.LayoutParams(widthScreen / 3, LinearLayout.LayoutParams.MATCH_PARENT));
        ButtonCancel.setTextColor(getResources().getColor(R.color.black));
        ButtonCancel.setBackgroundColor(getResources().getColor(R.color.colorlightgray));
        ButtonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // This finishes the whole host activity, not only this fragment, so the checkout
                // is left entirely.
                getActivity().finish();
            }
        });


        Button ButtonSubmitOrder = (Button) view.findViewById(R.id.ButtonReviewOrder);
        ButtonSubmitOrder.setText("SUBMIT ORDER");
        ButtonSubmitOrder.setLayoutParams(new LinearLayout.LayoutParams(widthScreen / 2, LinearLayout.LayoutParams.MATCH_PARENT));
        ButtonSubmitOrder.setTextColor(getResources().getColor(R.color.colorWhite));
        ButtonSubmitOrder.setBackgroundColor(getResources().getColor(R.color.colorBlack));
        ButtonSubmitOrder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The submit fragment replaces the content of checkout_main under the tag
                // SUBMIT_DONE, and is put on the back stack so Back returns here. onPageFinished
                // runs the same transaction.
                Fragment fr = new Checkout_payment_submit();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.checkout_main, fr,"SUBMIT_DONE");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

    }

    public void contentLoad(String keyword, View view) {
        // The search term is read from Catalog.searchQuery, and nothing is requested when it is
        // null.
        String keywordSearch = Catalog.searchQuery;
        if (keywordSearch != null) {
            getDataFromServerBySearch(view, keywordSearch);

        }
    }

    public String getDataFromServerBySearch(final View view, final String keyword) {
        // A new request queue is created for each call.
        RequestQueue queue = Volley.newRequestQueue(view.getContext());

        // The keyword is percent-encoded and results are capped at 50; for example "red shoe"
        // becomes "red%20shoe" in the q filter.
        final String keywordURL = URLv3
                + "/products?filter[limit]=50&filter[q]=" + Uri.encode(keyword) + "&" + fields;

        final ProgressDialog dialog = new ProgressDialog(view.getContext());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog blocks touches outside it and is dismissed on both the success and the error
        // path.
        dialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, keywordURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        resultJsonData = response;
                        LoadResultContent(response, view);
                        dialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                // Any failure, including a timeout or an HTTP error, is reported as no product for
                // the keyword.
                Toast.makeText(getActivity(), "No product for " + keyword, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                String creds = LandingPage.credentials_woo;

                // NO_WRAP keeps the Base64 output on one line, since a header value cannot contain
                // a line break.
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);


                params.put("Authorization", auth);

                return params;
            }

        };
        // Each attempt times out after 5000 ms, with one retry and the default backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);

        // The request finishes asynchronously, so this returns the field as it stood when the
        // request was queued; the new response is rendered through LoadResultContent.
        return resultJsonData;
    }

    public void LoadResultContent(String jsonResult, final View view) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int widthScreen = displayMetrics.widthPixels;
        int heightScreen = displayMetrics.heightPixels;

        int columnThatYouWant = 2;
        int rowThatYouWant = 1;

        final LinearLayout llo3 = new LinearLayout(view.getContext());
        llo3.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout linearHorizontalCatalog = (LinearLayout) view.findViewById(R.id.linearHorizontalCatalog);

        // Each cell is half the screen wide and a third of it tall, so two cells fill a row.
        final TableRow.LayoutParams lp = new TableRow.LayoutParams(
                widthScreen / 2,//column width
                heightScreen / 3);//column height

        // With a null result no rows are built, but the container is still cleared and given an
        // empty layout below.
        if (jsonResult != null) {
            JSONObject jsonObjTotal = null;
            try {
                jsonObjTotal = new JSONObject(jsonResult);
                JSONArray productsJsonArray = jsonObjTotal.optJSONArray("products");

                // Products are taken two at a time, one pair per row; with 5 products d is 0, 2
                // and 4, giving rows (0,1), (2,3) and (4).
                for (int d = 0; d < productsJsonArray.length(); d = d + 2) {


                    JSONObject jsonObject = productsJsonArray.getJSONObject(d);

                    JSONObject jsonObject2 = d + 1 < productsJsonArray.length() ? productsJsonArray.getJSONObject(d + 1) : null;

                    // rowThatYouWant is 1, so this loop builds exactly one row for each pair.
                    for (int row = 1; row <= rowThatYouWant; row++) {
                        LinearLayout llo2 = new LinearLayout(view.getContext());
                        for (int c = 1; c <= columnThatYouWant; c++) {
                            // With an odd product count, the second slot of the last row is left
                            // empty.
                            if (c != 1 && jsonObject2 == null) {
                                break;
                            }
                            JSONObject jsonObjectToUse;
                            if (c == 1) {
                                jsonObjectToUse = jsonObject;
                            } else {
                                jsonObjectToUse = jsonObject2;
                            }
                            final String title = jsonObjectToUse.optString("title").toString();
                            final String id = jsonObjectToUse.optString("id").toString();
                            final String price = jsonObjectToUse.optString("price").toString();
                            final String short_description = jsonObjectToUse.optString("short_description").toString();
                            JSONArray productsJsonArrayImg = jsonObjectToUse.optJSONArray("images");

                            // no image: a null source, so Picasso shows the placeholder
                            JSONObject jsonObjectImg = productsJsonArrayImg == null ? null : productsJsonArrayImg.optJSONObject(0);
                            String img_src = jsonObjectImg == null ? null : jsonObjectImg.optString("src").toString();

                            LinearLayout llo = new LinearLayout(view.getContext());

                            llo.setOrientation(LinearLayout.VERTICAL);

                            final ImageButton b1 = new ImageButton(view.getContext());

                            final TextView tv = new TextView(view.getContext());
                            tv.setGravity(Gravity.CENTER);
                            tv.setText(Html.fromHtml("<small>" + title + "</small>" +
                                    "<br /><b>RM " + price + "</b>"));

                            b1.setPadding(0, 0, 0, 0);
                            b1.setLayoutParams(lp);
                            b1.setBackgroundColor(Color.WHITE);
                            b1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            // The id is the column number, 1 or 2, so buttons in different rows
                            // share ids.
                            b1.setId(c);
                            b1.setTag("IDJuma");

                            // Both caches are bypassed, so every image is downloaded again each
                            // time; it is scaled to 512 by 512 and the spinner drawable shows
                            // while it loads.
                            Picasso.with(view.getContext())
                                    .load(img_src)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .networkPolicy(NetworkPolicy.NO_CACHE)
                                    .resize(512, 512)
                                    .noFade()
                                    .placeholder(R.drawable.progress_spinner)
                                    .into(b1);

                            try {
                                b1.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // pass the product details on, then open ProductGallery
                                        interfaceDataCommunicator.updateData(id,title,price,short_description);
                                        // ProductInfo.productName is a static field, so the title
                                        // is left there for whichever screen reads it next.
                                        ProductInfo.productName=title;

                                        Fragment fr = new ProductGallery();
                                        FragmentManager fm = getFragmentManager();
                                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                                        // The gallery replaces the content of catalog_list and
                                        // goes on the back stack, so Back returns to the results.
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
                        }
                        llo3.addView(llo2);
                    }
                }

            } catch (JSONException e) {
                // Rows built before a JSONException are kept, because the container below is
                // filled after the catch.
                e.printStackTrace();
            }
        }
        // Clearing first means a new search replaces the earlier results instead of adding to
        // them.
        linearHorizontalCatalog.removeAllViews();
        linearHorizontalCatalog.addView(llo3);
    }

    // adds rows of empty space to a layout
    public LinearLayout addSpace(View v, int row) {
        // Each of the row children is full width and 20 pixels tall; a row count of zero or less
        // gives an empty layout.
        LinearLayout linearEmptySpaceMain = new LinearLayout(v.getContext());
        for (int i = 0; i < row; i++) {
            LinearLayout linearEmptySpace = new LinearLayout(v.getContext());
            linearEmptySpace.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, //width
                    20//height
            ));

            linearEmptySpaceMain.addView(linearEmptySpace);
        }
        return linearEmptySpaceMain;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public interface DataPassListener {
        public void passData(String data);
    }

    public interface InterfaceDataCommunicator {
        /**
         * Called with the four string fields of the tapped product, before the gallery opens.
         */
        void updateData(String id,String title,String price,String short_description);
    }

    // web view client that follows the PayPal payment flow
    private class HelloWebViewClient extends WebViewClient {
        /**
         * Every link is loaded in this same WebView, and returning true tells WebView that the app
         * has handled the navigation, so no other app is opened.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);

            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // The return address posted above is told by its host, and PayPal's page by its host,
            // path and anchor, not by a substring of the address.
            Uri page = Uri.parse(url), paid = Uri.parse(LandingPage.payPalURL + "/cgi-bin/webscr#m-3");
            // The return host in the posted form only loads after PayPal sends the user back, so
            // reaching it leads to the submit screen.
            if ("www.msn.com".equals(page.getHost())) {

                Fragment fr = new Checkout_payment_submit();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.checkout_main, fr,"SUBMIT_DONE");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();


            }
            else if(paid.getHost().equals(page.getHost()) && paid.getPath().equals(page.getPath())
                    && paid.getFragment().equals(page.getFragment())){

                Fragment fr = new Checkout_payment_submit();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.checkout_main, fr,"SUBMIT_DONE");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();


            }

            // This runs after every finished page, whichever branch was taken: the status switches
            // to the secured message in larger type, the secured icon appears on the left, and the
            // spinner is hidden.
            statusLink = "You are in secured site";
            tvPaymentOptionCC.setText(Html.fromHtml(
                    "<b>" +"Pay via Paypal"+ "</b>" +
                            "<br /><big>" + statusLink + "</big>" +
                            "<br /><small>" + "" + "</small>"));
            tvPaymentOptionCC.setCompoundDrawablesWithIntrinsicBounds(R.drawable.secured,0,0,0);
            spinner.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only addresses containing paypal.com show the loading message and the spinner; any
            // other page leaves the status line as it was.
            if (url.contains("paypal.com")) {
                statusLink = "Loading Paypal payment gateway... please wait";
                tvPaymentOptionCC.setText(Html.fromHtml(
                        "<b>" +"Pay via Paypal"+ "</b>" +
                                "<br /><small>" + statusLink + "</small>" +
                                "<br /><small>" + "" + "</small>"));
                spinner.setVisibility(View.VISIBLE);
            }


        }
    }
}
