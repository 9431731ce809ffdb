/*
 * Shows a Maybank2u payment screen for the bag's grand total, with a grey title bar, the amount to
 * pay and an embedded WebView that opens the bank's page with a form POST. HelloWebViewClient
 * keeps every navigation inside that WebView and toggles the loading panel. When the bank's verify
 * page finishes loading, it swaps the checkout container for Checkout_payment_submit.
 * buttonArrangment must run first, because it sets the spinner and ButtonSubmitOrder fields that
 * the client later reads. A separate search path runs contentLoad, then getDataFromServerBySearch,
 * then LoadResultContent, which lays the returned products out two per row and opens
 * ProductGallery when one is tapped.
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that hosts the bank payment WebView plus the product search helpers; its views are
 * built in onCreateView through buttonArrangment.
 */
public class Checkout_payment_Maybank extends Fragment {
    /**
     * Argument keys for newInstance; newInstance writes the same literal strings, so the keys and
     * the literals must stay equal.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static, so one value is shared by every instance; the last onCreate that had arguments wins.
     */
    public static String mParam1;
    Button ButtonSubmitOrder;
    public OnProductSelectedListener OnProductSelectedListeners;
    String data;
    /**
     * Set from outside; the product tile click handler calls it directly, so it must be assigned
     * before a tile is tapped. onDetach resets it to null.
     */
    public InterfaceDataCommunicator interfaceDataCommunicator;
    DataPassListener mCallback;
    private String mParam2;
    RadioGroup rg;
    String URL = R.string.URL_woocommerce + "/wp-content/uploads/2016/06/";
    String fields = "fields=title,id,price,regular_price,short_description,related_ids,images,total_sales,";
    String URLv3 = LandingPage.URLv3;
    /**
     * Filled by the Volley response listener once a search reply arrives.
     */
    String resultJsonData = null;
    /**
     * Loading panel found in buttonArrangment and shown or hidden by HelloWebViewClient as pages
     * start and finish.
     */
    RelativeLayout spinner = null;
    int radiobuttonchecked = 0;
    String paymentToPay = "";
    TextView tvPaymentOptionCC = null;
    public Checkout_payment_Maybank() {
    }

    /**
     * Packs both strings into the argument Bundle so onCreate can read them back, including after
     * the system recreates the fragment.
     */
    public static Checkout_payment_Maybank newInstance(String param1, String param2) {
        Checkout_payment_Maybank fragment = new Checkout_payment_Maybank();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the arguments into the fields only when arguments exist; otherwise mParam1 keeps
     * whatever another instance last stored.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    /**
     * Inflates the layout and builds the whole payment screen into it in one pass.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkout_payment_maybank, container, false);
        buttonArrangment(view);
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (interfaceDataCommunicator != null) {
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public interface DataPassListener {
        void passData(String data);
    }

    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Drops the communicator reference so a detached fragment does not call back into its old
     * host.
     */
    public void onDetach() {
        super.onDetach();
        interfaceDataCommunicator = null;
    }

    public void Test() {
    }

    /**
     * Builds the title bar, the amount label, the bank WebView and the two buttons, and stores
     * spinner and ButtonSubmitOrder for later use by HelloWebViewClient.
     */
    public void buttonArrangment(View view) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthScreen = metrics.widthPixels;
        int heightScreen = metrics.heightPixels;
        // The WebView size is the full screen width and the height minus 50 pixels, so a 1080x1920
        // screen gives 1080x1870.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widthScreen, heightScreen - 50);

        LinearLayout titleBar = (LinearLayout) view.findViewById(R.id.titleBar);
        titleBar.setBackgroundColor(getResources().getColor(R.color.iron));
        titleBar.setPadding(20, 20, 10, 20);
        TextView tv = new TextView(view.getContext());

        tv.setText("Maybank2u");
        tv.setTextColor(getResources().getColor(R.color.colorBlack));
        titleBar.addView(tv);

        // The amount comes from MyBag.grandTotal at the moment the view is built; later changes to
        // the bag are not reflected.
        paymentToPay = String.valueOf(MyBag.grandTotal);
        TextView tvPaymentOptionCC = (TextView) view.findViewById(R.id.tvPaymentOptionCC);
        // The label shows two bold lines, a prompt and then "RM" followed by the total, for
        // example "RM 120.5".
        tvPaymentOptionCC.setText(Html.fromHtml("<b>Please pay amount</b><br /><b>RM " + paymentToPay + "</b><br /><small></small>"));

        ImageView ivPaymentOptionCCvisa = new ImageView(view.getContext());
        ImageView ivPaymentOptionCCmaster = new ImageView(view.getContext());
        ivPaymentOptionCCvisa.setImageResource(R.drawable.visa);
        ivPaymentOptionCCmaster.setImageResource(R.drawable.mc);

        LinearLayout llPaymentOptionCC2 = (LinearLayout) view.findViewById(R.id.llPaymentOptionCC);
        // Inner layout that wraps the ScrollView before it is added to the llPaymentOptionCC
        // container from the layout.
        LinearLayout llPaymentOptionCC = new LinearLayout(view.getContext());
        spinner = (RelativeLayout)view.findViewById(R.id.loadingPanel);

        WebView wvMaybank = new WebView(view.getContext());

        // Post the Maybank2u login payload into the embedded web view
        String sendString="Login$9542372$1$2$1$$$81221l mr5rr2c 21e31v6s241r41r7a201r1b $";
        // The body is form-encoded as a single field named sendString; the one-argument
        // URLEncoder.encode uses the platform default charset.
        String input="sendString="+URLEncoder.encode(sendString);

        String url="https://www.maybank2u.com.my/mbb/m2u/m1105/m2uM2UPayLogin.do";
        // postUrl sends the bytes as the POST body of the first page load.
        wvMaybank.postUrl(url,  input.getBytes());

        wvMaybank.setLayoutParams(lp);
        WebSettings webSettings = wvMaybank.getSettings();
        webSettings.setJavaScriptEnabled(true);
        ScrollView sv = new ScrollView(view.getContext());
        sv.addView(wvMaybank);
        // This client drives the loading panel and the automatic move to the submit screen;
        // without it, link clicks could leave the WebView.
        wvMaybank.setWebViewClient(new HelloWebViewClient());
        llPaymentOptionCC.addView(sv);
        llPaymentOptionCC2.addView(llPaymentOptionCC);

        Button ButtonCancel = (Button) view.findViewById(R.id.ButtonReviewOrder_Cancel);
        ButtonCancel.setText("Cancel");
        ButtonCancel.setLayoutParams(new LinearLayout.LayoutParams(widthScreen / 3, LinearLayout.LayoutParams.MATCH_PARENT));
        ButtonCancel.setTextColor(getResources().getColor(R.color.black));
        ButtonCancel.setBackgroundColor(getResources().getColor(R.color.colorlightgray));
        ButtonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel finishes the hosting activity, which leaves the whole checkout rather
                // than just this step.
                getActivity().finish();
            }
        });

        ButtonSubmitOrder = (Button) view.findViewById(R.id.ButtonReviewOrder);
        ButtonSubmitOrder.setText("SUBMIT ORDER");
        ButtonSubmitOrder.setLayoutParams(new LinearLayout.LayoutParams(widthScreen / 2, LinearLayout.LayoutParams.MATCH_PARENT));
        ButtonSubmitOrder.setTextColor(getResources().getColor(R.color.colorWhite));
        ButtonSubmitOrder.setBackgroundColor(getResources().getColor(R.color.colorBlack));
        // Starts disabled, and nothing in this class enables it; the screen moves on when
        // HelloWebViewClient sees the verify page.
        ButtonSubmitOrder.setEnabled(false);
        ButtonSubmitOrder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Fragment fr;
                fr = new Checkout_payment_submit();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                // Replaces the checkout container and tags the new fragment SUBMIT_DONE;
                // addToBackStack lets Back return to this screen.
                fragmentTransaction.replace(R.id.checkout_main, fr,"SUBMIT_DONE");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit(); // save the changes


            }
        });
    }

    /**
     * The keyword parameter is not used; the search text is read from Catalog.searchQuery, and
     * nothing is fetched when that is null.
     */
    public void contentLoad(String keyword, View view) {
        String keywordSearch = Catalog.searchQuery;
        if (keywordSearch != null) {
            getDataFromServerBySearch(view, keywordSearch);
        }
    }

    /**
     * Creates a new request queue on each call and asks the products endpoint for at most 50
     * matches. The returned value is whatever resultJsonData held when the call was made, because
     * the reply arrives later in onResponse.
     */
    public String getDataFromServerBySearch(final View view, final String keyword) {
        RequestQueue queue = Volley.newRequestQueue(view.getContext());
        String keywordURL = URLv3 + "/products?filter[limit]=50&filter[q]=" + URLEncoder.encode(String.valueOf(keyword)) + "&" + fields;
        // The modal spinner dialog is dismissed on both success and error, so it never stays up
        // after the request ends.
        final ProgressDialog dialog = new ProgressDialog(view.getContext());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        StringRequest stringRequest = new StringRequest(keywordURL, new Response.Listener<String>() {
            public void onResponse(String response) {
                resultJsonData = response;
                LoadResultContent(response, view);
                dialog.dismiss();
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Toast.makeText(getActivity(), "No product for " + keyword, Toast.LENGTH_LONG).show();

            }
        }) {

            // Each request carries HTTP Basic auth built from LandingPage.credentials_woo,
            // Base64-encoded with NO_WRAP so the header has no line break.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                String creds = LandingPage.credentials_woo;
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Authorization", auth);
                return params;
            }
        };
        // Allows 5000 ms per attempt, with Volley's default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);

        return resultJsonData;
    }

    /**
     * Parses the products array and builds one horizontal row per pair of products inside a
     * vertical column. Five products give i = 0, 2, 4 and rows of 2, 2 and 1 tiles.
     */
    public void LoadResultContent(String jsonResult, View view) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthScreen = metrics.widthPixels;
        int heightScreen = metrics.heightPixels;
        LinearLayout llo3 = new LinearLayout(view.getContext());
        llo3.setOrientation(LinearLayout.VERTICAL);
        LinearLayout linearHorizontalCatalog = (LinearLayout) view.findViewById(R.id.linearHorizontalCatalog);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(widthScreen / 2, heightScreen / 3);
        if (jsonResult != null) {
            JSONArray productsJsonArray = null;
            try {
                JSONObject jsonObject = new JSONObject(jsonResult);
                productsJsonArray = jsonObject.optJSONArray("products");
                JSONObject jsonObject2 = null;
                for (int i = 0; i < productsJsonArray.length(); i = i + 2) {
                    jsonObject = productsJsonArray.getJSONObject(i);
                    jsonObject2 = i + 1 < productsJsonArray.length() ? productsJsonArray.getJSONObject(i + 1) : null;
                    // Runs exactly once, so each step of i yields a single row.
                    for (int row = 1; row <= 1; row++) {
                        LinearLayout llo2 = new LinearLayout(view.getContext());
                        for (int c = 1; c <= 2; c++) {

                            // With an odd product count, the second slot of the last row is left
                            // empty.
                            if (c != 1 && jsonObject2 == null) {
                                break;
                            }
                            // The first slot uses the product at index i; the second switches
                            // jsonObject to the product at i + 1.
                            if (c == 1) {
                            } else {
                                jsonObject = jsonObject2;
                            }
                            final String title = jsonObject.optString("title").toString();
                            final String id = jsonObject.optString("id").toString();
                            final String price = jsonObject.optString("price").toString();
                            final String short_description = jsonObject.optString("short_description").toString();
                            JSONArray productsJsonArrayImg = jsonObject.optJSONArray("images");
                            // no image: a null source, so Picasso shows the placeholder
                            JSONObject jsonObjectImg = productsJsonArrayImg == null ? null : productsJsonArrayImg.optJSONObject(0);
                            final String img_src = jsonObjectImg == null ? null : jsonObjectImg.optString("src").toString();
                            final LinearLayout llo = new LinearLayout(view.getContext());
                            llo.setOrientation(LinearLayout.VERTICAL);
                            ImageButton b1 = new ImageButton(view.getContext());
                            final TextView tv = new TextView(view.getContext());
                            tv.setGravity(Gravity.CENTER);
                            tv.setText(Html.fromHtml("<small>" + title + "</small><br /><b>RM " + price + "</b>"));
                            b1.setPadding(0, 0, 0, 0);
                            b1.setLayoutParams(lp);
                            b1.setBackgroundColor(Color.WHITE);
                            b1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            // The ids are only 1 or 2, so every row repeats the same pair of view
                            // ids.
                            b1.setId(c);
                            b1.setTag("IDJuma");
                            // Both memory and network caching are bypassed, so each tile downloads
                            // its image again, scaled to 512x512.
                            Picasso.with(view.getContext())
                                    .load(img_src)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .networkPolicy(NetworkPolicy.NO_CACHE)
                                    .resize(512, 512)
                                    .noFade()
                                    .placeholder(R.drawable.progress_spinner) //this is optional the image to display while the url image is downloading
                                    .into(b1);
                            try {
                                b1.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // A tap hands the product fields to the communicator,
                                        // records the name in ProductInfo and replaces
                                        // catalog_list with ProductGallery on the back stack.
                                        interfaceDataCommunicator.updateData(id, title, price, short_description);
                                        ProductInfo.productName = title;
                                        Fragment fr;
                                        fr = new ProductGallery();
                                        FragmentManager fm = getFragmentManager();
                                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                                        fragmentTransaction.replace(R.id.catalog_list, fr);
                                        fragmentTransaction.addToBackStack(null);
                                        fragmentTransaction.commit(); // save the changes
                                    }
                                });
                            } catch (Exception ex) {

                            }
                            llo.addView(b1);
                            llo.addView(tv);
                            llo2.addView(llo);
                        }
                        llo3.addView(llo2);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Clears the old results first, so a null reply leaves an empty container rather than
        // stale tiles.
        linearHorizontalCatalog.removeAllViews();
        linearHorizontalCatalog.addView(llo3);
    }

    /**
     * Returns a layout holding row blank strips, each 20 pixels high; a row of 0 gives an empty
     * layout.
     */
    public LinearLayout addSpace(View v, int row) {
        LinearLayout linearEmptySpaceMain = new LinearLayout(v.getContext());
        for (int i = 0; i < row; i++) {
            LinearLayout linearEmptySpace = new LinearLayout(v.getContext());
            linearEmptySpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
            linearEmptySpaceMain.addView(linearEmptySpace);
        }
        return linearEmptySpaceMain;
    }

    /**
     * Callback that receives a tapped product's id, name, price and short description.
     */
    public interface InterfaceDataCommunicator {
        void updateData(String id, String name, String price, String short_description);
    }

    /**
     * Keeps all navigation inside the embedded WebView and watches page loads for the login and
     * verify pages.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps every followed link in this WebView
            // instead of handing it to another app.
            view.loadUrl(url);
            return true;
        }

        public void onPageFinished(WebView view, String url) {
            // Hides the loading panel after every page, including pages other than the login page.
            spinner.setVisibility(View.GONE);
            // When the verify page finishes, the fragment leaves the payment screen the same way
            // the Submit button would.
            if(isPage(url, "https://www.maybank2u.com.my/mbb/m2u/m1105/m2uFundTransfer3rdPartyAdaptVerify.do")){
                ButtonSubmitOrder.setEnabled(false);
                Fragment fr;
                fr = new Checkout_payment_submit();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.checkout_main, fr,"SUBMIT_DONE");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit(); // save the changes
            }
        }
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The loading panel is shown only when the login page starts, so later pages load
            // without it.
            if(isPage(url, "https://www.maybank2u.com.my/mbb/m2u/m1105/m2uM2UPayLogin.do")){
                spinner.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Scheme and host are compared ignoring case and the path exactly, while query and
         * fragment are ignored. An upper-case scheme and host with "?x=1" appended to the login
         * path still matches, and a null URL never matches.
         */
        private boolean isPage(String url, String expected) {
            if (url == null) {
                return false;
            }
            Uri actual = Uri.parse(url);
            Uri target = Uri.parse(expected);
            return target.getScheme().equalsIgnoreCase(String.valueOf(actual.getScheme()))
                    && target.getHost().equalsIgnoreCase(String.valueOf(actual.getHost()))
                    && target.getPath().equals(actual.getPath());
        }
    }

}
