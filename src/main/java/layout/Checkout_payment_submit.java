/*
 * Shows the order-done screen at the end of checkout. When its view is first created, it submits
 * the order through HttpRequest using the static paymentType. It then fills the title bar, a
 * thank-you message and a close button that leads back to LandingPage. It also carries a product
 * search path: contentLoad reads the shared Catalog.searchQuery, getDataFromServerBySearch fetches
 * matching products over Volley with Basic auth, and LoadResultContent lays the results out as a
 * two-column grid whose buttons open ProductGallery. State is shared through statics on this
 * class, Catalog, LandingPage and ProductInfo.
 */
package layout;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.quavarex.e_shop.Catalog;
import com.quavarex.e_shop.HttpRequest;
import com.quavarex.e_shop.LandingPage;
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

/**
 * Fragment for the checkout payment submit form.
 */
public class Checkout_payment_submit extends Fragment {
    private static final String ARG_PARAM2 = "param2";
    public static String mParam1;
    private String mParam2;
    public InterfaceDataCommunicator interfaceDataCommunicator;
    String URL = R.string.URL_woocommerce + "/wp-content/uploads/2016/06/";
    /**
     * Query parameter appended to every search URL so the server returns only these product
     * fields.
     */
    String fields = "fields=title,id,price,regular_price,short_description,related_ids,images,total_sales,";

    /**
     * Copied from LandingPage.URLv3 when each instance is constructed, so a later change to the
     * static does not reach an existing fragment.
     */
    String URLv3 = LandingPage.URLv3;
    /**
     * Holds the body of the most recent successful search response; it stays null until one
     * arrives.
     */
    String resultJsonData = null;
    int radiobuttonchecked = 0;
    RadioGroup rg;
    public OnProductSelectedListener OnProductSelectedListeners;

    DataPassListener mCallback;

    /**
     * Stores only param2 in the arguments bundle, under ARG_PARAM2, so that onCreate can read it
     * back even after the system recreates the fragment.
     */
    public static Checkout_payment_submit newInstance(String param1, String param2) {
        Checkout_payment_submit fragment = new Checkout_payment_submit();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Static, so one value is shared by every instance and is read by submitOrder at view
     * creation.
     */
    public static String paymentType = "";

    String data;

    public Checkout_payment_submit() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkout_payment_submit, container, false);

        // The order is submitted when this view is first created; a fragment recreated from saved
        // state (rotation) does not submit it again. The static paymentType must already be set
        // before the fragment is shown.
        if (savedInstanceState == null) {
            try {
                this.submitOrder(view);
            } catch (AuthFailureError authFailureError) {
                authFailureError.printStackTrace();
            }
        }

        // Runs on every view creation, including a recreation, because the confirmation layout
        // must be rebuilt each time even though the order is not resubmitted.
        this.buttonArrangment(view);

        return view;
    }

    /**
     * Delegates the whole submission to HttpRequest, passing the freshly inflated view and the
     * shared paymentType. Any AuthFailureError propagates to onCreateView, which only logs it.
     */
    private void submitOrder(View view) throws AuthFailureError {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.submitOrder(view, this.paymentType);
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
        // Dropped on detach so the fragment no longer holds the host's listener after it leaves
        // the activity.
        interfaceDataCommunicator = null;
    }


    public void Test() {
    }


    /**
     * Builds the confirmation UI in code on top of the inflated layout. The paddings given here
     * are raw pixels, not dp.
     */
    public void buttonArrangment(View view) {
        LinearLayout titleBar = (LinearLayout) view.findViewById(R.id.titleBar);
        titleBar.setBackgroundColor(this.getResources().getColor(R.color.iron));
        titleBar.setPadding(20, 20, 10, 20);

        TextView tv = new TextView(view.getContext());
        tv.setText("Order done");
        tv.setTextColor(this.getResources().getColor(R.color.colorBlack));
        titleBar.addView(tv);

        TextView tvPaymentOptionCC = (TextView) view.findViewById(R.id.tvPaymentOptionCC);
        tvPaymentOptionCC.setText(Html.fromHtml("<b>Thank you for shopping!</b><br />" +
                "<b>We already received your order. We will send email within 10 minutes for order confirmation.</b><br />" +
                "<small></small>"));

        Button ButtonClose = (Button) view.findViewById(R.id.ButtonReviewOrder_Cancel);

        ButtonClose.setText("CLOSE");
        ButtonClose.setPadding(10, 0, 10, 0);
        ButtonClose.setTextColor(this.getResources().getColor(R.color.colorWhite));
        ButtonClose.setBackgroundColor(this.getResources().getColor(R.color.colorBlack));

        ButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes the activity hosting the checkout, then opens LandingPage with the view's
                // context, so the user lands on a fresh landing page instead of returning to
                // checkout.
                getActivity().finish();

                startActivity(new Intent(view.getContext(), LandingPage.class));
            }
        });
    }


    /**
     * Takes the search term from the static Catalog.searchQuery; when that is null, no request is
     * made and the current content is left as it is.
     */
    public void contentLoad(String keyword, View view) {
        String keywordSearch = Catalog.searchQuery;

        if (keywordSearch != null) {
            this.getDataFromServerBySearch(view, keywordSearch);
        }
    }

    /**
     * The request runs asynchronously, so the returned value is whatever an earlier response
     * stored in resultJsonData, or null if none has arrived yet. The fresh result reaches the
     * screen only through LoadResultContent in the response listener.
     */
    public String getDataFromServerBySearch(final View view, final String keyword) {
        // A new request queue is created on every call.
        RequestQueue queue = Volley.newRequestQueue(view.getContext());

        // Allows up to 50 products and percent-encodes the keyword. For example, "red shoe"
        // becomes filter[q]=red%20shoe, followed by "&" and the fields list.
        String keywordURL = this.URLv3 + "/products?filter[limit]=50&filter[q]=" + Uri.encode(keyword) + "&" + this.fields;

        final ProgressDialog dialog = new ProgressDialog(view.getContext());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be dismissed by touching outside it; it closes only when either
        // listener below runs.
        dialog.show();

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, keywordURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response is stored before the layout is built so that later calls to
                        // this method can return it.
                        resultJsonData = response;
                        LoadResultContent(response, view);
                        dialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                // Any failure, including a timeout or rejected credentials, is reported as no
                // product for the keyword.
                Toast.makeText(getActivity(), "No product for " + keyword, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();

                String creds = LandingPage.credentials_woo;
                // Credentials are encoded with NO_WRAP because a line break inside the header
                // value would corrupt the Authorization header.
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Authorization", auth);

                return params;
            }
        };

        // The first attempt times out after 5 s and there is one retry. Volley grows the timeout
        // by the current timeout times the multiplier, so the retry waits 5000 + 5000 = 10000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);

        return resultJsonData;
    }

    // Lays the products out in rows of two image buttons with a caption below each.
    public void LoadResultContent(String jsonResult, View view) {
        // Cell size comes from the raw screen size. On a 1080x1920 display, each image button gets
        // 540 by 640 pixels.
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        int widthScreen = displayMetrics.widthPixels;
        int heightScreen = displayMetrics.heightPixels;


        LinearLayout llo3 = new LinearLayout(view.getContext());
        llo3.setOrientation(LinearLayout.VERTICAL);

        LinearLayout linearHorizontalCatalog = (LinearLayout) view.findViewById(R.id.linearHorizontalCatalog);

        // One params object is shared by every button in the grid.
        TableRow.LayoutParams lp = new TableRow.LayoutParams(widthScreen / 2, (heightScreen / 3));
        if (jsonResult != null) {
            try {
                JSONObject jsonObject2;

                JSONObject jObject = new JSONObject(jsonResult);
                // The response is read as an object holding a "products" array.
                JSONArray productsJsonArray = jObject.optJSONArray("products");


                String img_src = "";

                int c;
                // Products are taken in pairs, one pair per row. With an odd count, the second
                // slot of the last row is left empty.
                for (int d = 0; d < productsJsonArray.length(); d = d + 2) {

                    final JSONObject jsonObject = productsJsonArray.getJSONObject(d);
                    // For the last product of an odd count this is null, which the column loop
                    // uses to skip the second slot.
                    jsonObject2 = d + 1 < productsJsonArray.length() ? productsJsonArray.getJSONObject(d + 1) : null;

                    // This loop runs exactly once, so each pair of products produces a single row.
                    for (int row = 1; row <= 1; row++) {
                        LinearLayout llo2 = new LinearLayout(view.getContext());

                        for (c = 1; c <= 2; c++) {

                            // Stops after the left cell when there is no partner product, leaving
                            // the right half of the row empty.
                            if (c != 1 && jsonObject2 == null) {
                                break;
                            }
                            final String id, title, price, short_description;
                            final JSONObject jsonObjectToUse;
                            if (c == 1) {
                                jsonObjectToUse = jsonObject;
                            } else {
                                jsonObjectToUse = jsonObject2;
                            }

                            // optString yields an empty string for a missing key, so a product
                            // without a title or price still gets a cell.
                            title = jsonObjectToUse.optString("title").toString();
                            id = jsonObjectToUse.optString("id").toString();
                            price = jsonObjectToUse.optString("price").toString();
                            short_description = jsonObjectToUse.optString("short_description").toString();

                            JSONArray productsJsonArrayImg = jsonObjectToUse.optJSONArray("images");
                            // Only the first image of each product is shown. With none, the
                            // source is null and Picasso shows the placeholder.
                            JSONObject jsonObjectImg = productsJsonArrayImg == null ? null : productsJsonArrayImg.optJSONObject(0);
                            img_src = jsonObjectImg == null ? null : jsonObjectImg.optString("src").toString();

                            LinearLayout llo = new LinearLayout(view.getContext());
                            llo.setOrientation(LinearLayout.VERTICAL);


                            ImageButton b1 = new ImageButton(view.getContext());

                            TextView tv = new TextView(view.getContext());
                            tv.setGravity(Gravity.CENTER);
                            // Title and price are inserted into HTML, so any markup they contain
                            // is rendered, and the price is prefixed with RM.
                            tv.setText(Html.fromHtml("<small>" + title + "</small><br /><b>RM " + price + "</b>"));

                            b1.setPadding(0, 0, 0, 0);
                            b1.setLayoutParams(lp);
                            b1.setBackgroundColor(Color.WHITE);

                            b1.setScaleType(ImageView.ScaleType.FIT_CENTER);

                            // The id marks the column slot: 1 for the left cell and 2 for the
                            // right. The same two ids repeat on every row.
                            b1.setId(c);
                            b1.setTag("IDJuma");


                            // Both caches are bypassed, so each image is downloaded again every
                            // time the grid is built. It is scaled to 512x512 and then fitted
                            // inside the button by FIT_CENTER.
                            Picasso.with(view.getContext()).load(img_src)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
                                    .resize(512, 512)
                                    .noFade()
                                    .placeholder(R.drawable.progress_spinner)
                                    .into(b1);

                            try {
                                b1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // Sends the product's fields to the host and records the
                                        // name in ProductInfo before swapping in the gallery. The
                                        // transaction is added to the back stack, so Back returns
                                        // to this list.
                                        interfaceDataCommunicator.updateData(id, title, price, short_description);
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
                        }

                        llo3.addView(llo2);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Old results are always cleared. With a null input, the empty llo3 is added, so the list
        // ends up blank.
        linearHorizontalCatalog.removeAllViews();
        linearHorizontalCatalog.addView(llo3);
    }

    /**
     * Returns a container holding row spacer layouts, each full width and 20 pixels tall. A row of
     * zero or less gives an empty container.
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
     * Keeps navigation inside the WebView: every requested URL is loaded in place, and returning
     * true stops the system from handing it to another app.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }


    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }


    /**
     * Callback type of mCallback, carrying a single string from this fragment to its receiver.
     */
    public interface DataPassListener {
        public void passData(String data);
    }

    /**
     * Implemented by the host to receive a tapped product's id, name, price and short description,
     * all as strings taken from the JSON.
     */
    public interface InterfaceDataCommunicator {
        public void updateData(String id, String name, String price, String short_description);
    }
}
