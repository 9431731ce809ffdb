/*
 * A product-detail fragment that builds its views in code from values held in Catalog's static
 * fields. onCreateView sets up two tabs and fills the Information panel with the name, price,
 * shipping lines, description and an add-to-bag button. The button writes the product to the local
 * bag database and plays a rotation on Catalog's checkout menu item. A second path runs a product
 * search: contentLoad starts a Volley request with Basic auth, and LoadResultContent turns the
 * JSON reply into a two-column grid of image tiles. Tapping a tile hands its data to
 * interfaceDataCommunicator and swaps in a fresh ProductInfo.
 */
package layout;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.quavarex.e_shop.Catalog;
import com.quavarex.e_shop.DBMyBagHelper;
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
 * Every shown product value is read from Catalog's static fields when the views are built, so
 * Catalog must already hold the selected product before this fragment's view is created.
 */
public class ProductInfo extends Fragment {

    /**
     * Keys under which newInstance stores its two string arguments in the fragment's Bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * These fields are static, so they are shared by every ProductInfo instance rather than held
     * per fragment.
     */
    public static String productName, productDescription, productShortDescription, price, color, id;
    /**
     * These three shipping lines are rendered in the postage text of loadContent. They are public
     * and static, so other code can replace them before a panel is built.
     */
    public static String sell = "Sell by us and will courier by local provider";
    public static String sell2 ="3-5 working day (6 days for Sabah/Sarawak)";
    public static String sell3 ="Free delivery for total price more than Rm 150";
    private String mParam1;
    private String mParam2;
    public OnProductSelectedListener OnProductSelectedListeners;
    /**
     * Appended to the search URL to restrict which product fields the server returns.
     */
    String fields = "fields=title,id,price,regular_price,short_description,related_ids,images,total_sales";
    /**
     * Copied from LandingPage when the instance is constructed, so a later change to
     * LandingPage.URLv3 is not seen by an existing fragment.
     */
    String URLv3 = LandingPage.URLv3;
    /**
     * Written by the search response callback in getDataFromServerBySearch.
     */
    String resultJsonData = null;
    SliderLayout mDemoSlider = null;

    public ProductInfo() {
        // Required empty public constructor
    }


    /**
     * Putting the values in a Bundle through setArguments lets the framework hand them back when
     * it recreates the fragment.
     */
    public static ProductInfo newInstance(String param1, String param2) {
        ProductInfo fragment = new ProductInfo();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_product_info, container, false);
        // The tab listener is registered only after both tabs are added, so this direct
        // loadContent call is what fills the Information panel the first time.
        buttonArrangment(view);
        loadContent(view,0);
        return view;
    }

    /**
     * Builds the button and one DBMyBagHelper that the click listener captures, so every click on
     * this button reuses the same helper.
     */
    public Button insertIntoBag(final View view){
        final DBMyBagHelper mydb = new DBMyBagHelper(view.getContext());
        Button btnAddToBag = new Button(view.getContext());
        btnAddToBag.setText("Add to bag");
        btnAddToBag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first argument is the literal text "null", not a null reference.
                boolean isInserted;
                // Adds the product currently held in Catalog with quantity 1. A product with no
                // price is stored at 0.
                isInserted = mydb.insertBag(
                        "null",
                        Catalog.currentID,
                        Catalog.currentName,
                        1,
                        "Free",
                        Catalog.currentImage,
                        Catalog.currentPrice.isEmpty() ? 0 : Float.parseFloat(Catalog.currentPrice),
                        Catalog.currentLink,
                        false);
                // Nothing visible happens when the insert reports failure: no toast and no
                // animation.
                if(isInserted){
                    Toast.makeText(v.getContext(), "Added to bag"
                            , Toast.LENGTH_SHORT).show();
                    mydb.close();
                    // Turning the item off and then on leaves the checkout item visible even if it
                    // was hidden before.
                    Catalog.checkOut.setVisible(false);
                    Catalog.checkOut.setVisible(true);
                    Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_refresh);
                    // The item's icon is temporarily replaced by Catalog.iv so the rotation can
                    // run on that view. onAnimationEnd clears the action view, which restores the
                    // normal item.
                    Catalog.checkOut.setActionView(Catalog.iv);
                    // A repeat count of zero plays the rotation once, so onAnimationEnd fires
                    // after a single turn.
                    rotation.setRepeatCount(0);
                    Catalog.iv.startAnimation(rotation);
                    rotation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Catalog.checkOut.setActionView(null);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            }
        });
        return btnAddToBag;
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        // The home (Up) button is consumed here without any navigation; every other item is left
        // to the superclass.
        switch(item.getItemId()){
            case android.R.id.home:
                flag = true;
                break;
            default:
                flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Views are appended, never cleared, so a second call without an earlier removeAllViews stacks
     * a duplicate panel. onTabUnselected does that clearing when the user switches tabs.
     */
    public void loadContent(final View view,int tab){

        TextView title = new TextView(view.getContext());
        title.setText("Product Information");
        title.setTextColor(getResources().getColor(R.color.colordimgray));
        title.setTextSize(18);


        // This local shadows the static productName field, so the static value is left unchanged.
        TextView productName = new TextView(view.getContext());
        // Catalog values are concatenated into HTML without escaping, so any tags inside the name
        // or price are rendered as markup.
        productName.setText(
                Html.fromHtml("<br /><small>"
                        + Catalog.currentName + "</small>"
                        +"<br /><b>RM " + Catalog.currentPrice+"</b>"));
        productName.setTextColor(getResources().getColor(R.color.colordimgray));
        productName.setGravity(Gravity.LEFT);
        productName.setTextSize(18);


        TextView postage = new TextView(view.getContext());
        postage.setText(
                Html.fromHtml("<br /><small>"
                        + sell + "</small>"
                        +"<br /><b>"+sell2+"</b>"
                        +"<br /><b>"+sell3+"</b>"
                ));
        postage.setTextColor(getResources().getColor(R.color.colordimgray));
        postage.setGravity(Gravity.LEFT);
        postage.setTextSize(18);

        TextView Description = new TextView(view.getContext());
        Description.setText(
                Html.fromHtml("<br /><small>"+Catalog.currentProductDescription
                        + "</small><br />"
                ));
        Description.setTextColor(getResources().getColor(R.color.colorBlackBlue));
        Description.setGravity(Gravity.LEFT);
        Description.setTextSize(18);

        LinearLayout contentTextViewLinearLayout = (LinearLayout) view.findViewById(R.id.contentTextViewLinearLayout);
        contentTextViewLinearLayout.setPadding(20,30,0,0);
        contentTextViewLinearLayout.setGravity(Gravity.LEFT);
        contentTextViewLinearLayout.addView(title);
        contentTextViewLinearLayout.addView(productName);
        contentTextViewLinearLayout.addView(postage);
        // Catalog.currentProductDescription must not be null, because isEmpty is called on it
        // directly. An empty description leaves out that text view.
        if(!Catalog.currentProductDescription.isEmpty()){
            contentTextViewLinearLayout.addView(Description);
        }
        // Rebuilding the panel creates a new button, and with it a new bag database helper, each
        // time.
        contentTextViewLinearLayout.addView(insertIntoBag(view));
    }

    public void loadContent(){
    }

    /**
     * Fills the productTitle button with the current name and price as small black text on two
     * lines.
     */
    public void loadTitle(View view){
        Button productTitleButton = (Button) view.findViewById(R.id.productTitle);
        String styledText = "<small> <font color='#000000'>" +
                Catalog.currentName + "</font> </small>" +
                "<br/><small> <font color='#000000'>RM " +
                Catalog.currentPrice +
                "</font> </small>";
        productTitleButton.setText(Html.fromHtml(styledText));
    }


    /**
     * Information sits at position 0 and Comment at position 1. Selecting Information rebuilds the
     * panel and unselecting it clears the panel. Selecting Comment falls to the default case, so
     * the panel stays empty while that tab is active.
     */
    public void buttonArrangment(final View view){
        final TabLayout TabProductInfo = (TabLayout) view.findViewById(R.id.TabProductInfo);
        TabProductInfo.addTab(TabProductInfo.newTab().setText("Information"));
        TabProductInfo.addTab(TabProductInfo.newTab().setText("Comment"));
        TabProductInfo.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                switch(position){
                    case 0:
                        // This listener only fires on a change of tab, and reselecting a tab does
                        // nothing, so the panel is not built twice for the same selection.
                        loadContent(view,0);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if(tab.getPosition() == 0){
                    LinearLayout contentTextViewLinearLayout = (LinearLayout) view.findViewById(R.id.contentTextViewLinearLayout);
                    contentTextViewLinearLayout.removeAllViews();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Adds one slide to the slider for each entry of Catalog.productsJsonArrayImg, which must be
     * non-null before this is called.
     */
    public void imageLoad(final View view){

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthScreen = metrics.widthPixels;
        int heightScreen = metrics.heightPixels;
        LinearLayout llo = new LinearLayout(view.getContext());
        llo.setOrientation(LinearLayout.VERTICAL);

        mDemoSlider = (SliderLayout)view.findViewById(R.id.slider);
        mDemoSlider.stopAutoCycle();
        // Screens taller than 1800 px get 130 px of top padding and 150 px of bottom padding
        // around the slider; shorter screens get none.
        if(heightScreen > 1800){
            mDemoSlider.setPadding(0,130,0,150);
        }else{
            mDemoSlider.setPadding(0,0,0,0);
        }
        mDemoSlider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, (int)(-101)));
        JSONArray productsJsonArrayImg = Catalog.productsJsonArrayImg;
        try {
            // A JSONException on any entry ends the loop, and the slides added before it stay in
            // place.
            for(int i=0;i < productsJsonArrayImg.length();i++){
                ImageView imageView= new ImageView(view.getContext());
                TextSliderView textSliderView = new TextSliderView(view.getContext());
                JSONObject jsonObjectImg = productsJsonArrayImg.getJSONObject(i);
                String img_src = jsonObjectImg.optString("src").toString();
                // The size is 80% of the screen width by 60% of its height. For example, 1080x1920
                // becomes 864x1152. The NO_CACHE policies make each load fetch the image again
                // instead of reusing a cached copy.
                Picasso.with(view.getContext())
                        .load(img_src)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .resize((int)(widthScreen*0.8),(int)(heightScreen*0.6))
                        .noFade()
                        .placeholder(R.drawable.progress_spinner)
                        .into(imageView);
                Picasso p = Picasso.with(view.getContext());
                    p.load(img_src)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .resize((int)(widthScreen*0.8),(int)(heightScreen*0.6))
                            .noFade()
                            .placeholder(R.drawable.progress_spinner)
                            .into(imageView);
                // The slider loads its slide image on its own from img_src. The ImageView filled
                // above is never added to any layout.
                textSliderView.image(img_src);
                textSliderView.description("");
                mDemoSlider.addSlider(textSliderView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The search term is taken from Catalog.searchQuery, not from the keyword argument. A null
     * query sends no request.
     */
    public void contentLoad(String keyword, final View view){
        String keywordSearch = Catalog.searchQuery;
        if(keywordSearch !=null){
            getDataFromServerBySearch(view,keywordSearch);
        }
    }

    /**
     * The request is asynchronous, so the returned resultJsonData is whatever an earlier response
     * stored, or null, and never this call's reply.
     */
    public String getDataFromServerBySearch(final View view, final String keyword){
        // A new request queue is created for every search.
        RequestQueue queue = Volley.newRequestQueue(view.getContext());
        // For example, the keyword "red shoes" is encoded as red%20shoes, giving URLv3 +
        // "/products?filter[limit]=50&filter[q]=red%20shoes&fields=title,id,...". At most 50
        // products are asked for.
        String keywordURL = URLv3+"/products?filter[limit]=50&filter[q]="+Uri.encode(keyword)+"&"+fields;
        final ProgressDialog dialog =
                new ProgressDialog(view.getContext());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is shown before the request is queued and cannot be dismissed by touching
        // outside it. Each of the two callbacks closes it.
        dialog.show();
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                keywordURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog is dismissed only after LoadResultContent returns, so the
                        // spinner stays up while the grid is being built.
                        resultJsonData = response;
                        LoadResultContent(response,view);
                        dialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                // Every kind of failure, whether timeout, network or authorization, is reported as
                // there being no product for the keyword.
                Toast.makeText(getActivity(), "No product for "+keyword,Toast.LENGTH_LONG).show();
            }
        }
        ) {
            // Sends HTTP Basic authorization built from LandingPage.credentials_woo. NO_WRAP keeps
            // the Base64 text free of line breaks, which a header value cannot contain.
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                String credentials = LandingPage.credentials_woo;
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                params.put("Authorization", auth);
                return params;
            }
        };
        // A 5000 ms initial timeout, with Volley's default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        queue.add(stringRequest);
        return resultJsonData;
    }

    /**
     * The grid's click handlers call this without a null check, so interfaceDataCommunicator must
     * be set before a tile is tapped.
     */
    public interface InterfaceDataCommunicator{
        public void updateData(String id, String title,String price, JSONArray productsJsonArrayImg);
    }
    public InterfaceDataCommunicator interfaceDataCommunicator;

    /**
     * Expects a JSON object whose "products" array lists the results. The array must be present,
     * because its length is read directly.
     */
    public void LoadResultContent(String jsonResult, final View view){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthScreen = metrics.widthPixels;
        int heightScreen = metrics.heightPixels;
        LinearLayout llo3 = new LinearLayout(view.getContext());
        llo3.setOrientation(LinearLayout.VERTICAL);
        LinearLayout linearHorizontalCatalog = (LinearLayout) view.findViewById(R.id.linearHorizontalCatalog);
        // One LayoutParams is shared by every tile, sized to half the screen width and a third of
        // its height. For example, 1080x1920 gives 540x640.
        TableRow.LayoutParams lp = new TableRow.LayoutParams(widthScreen/2, heightScreen/3);
        if(jsonResult != null){
            try {
                JSONObject jsonObj = new JSONObject(jsonResult);
                JSONObject jsonObject1 = null;
                JSONObject jsonObject2 = null;
                JSONArray productsJsonArray = jsonObj.optJSONArray("products");
                int c;
                // Products are laid out two per row
                for(int d=0;d< productsJsonArray.length();d+=2){
                    jsonObject1 = productsJsonArray.getJSONObject(d);
                    jsonObject2 = productsJsonArray.optJSONObject(d+1);
                    // This loop runs exactly once for each pair of products.
                    for(int row=1;row<=1;row++){
                        LinearLayout llo2 = new LinearLayout(view.getContext());
                        for(c=1;c<=2;c++){
                            JSONObject jsonObject;
                            if(c==1){
                                jsonObject = jsonObject1;
                            }else{
                                jsonObject = jsonObject2;
                            }
                            // An empty second slot ends the row early instead of adding a blank
                            // tile.
                            if(jsonObject == null){
                                break;
                            }
                            // optString returns an empty string for a missing key, so the tile
                            // shows blank text rather than failing.
                            final String title = jsonObject.optString("title").toString();
                            final String id = jsonObject.optString("id").toString();
                            final String price = jsonObject.optString("price").toString();
                            String short_description = jsonObject.optString("short_description").toString();
                            final JSONArray productsJsonArrayImg = jsonObject.optJSONArray("images");

                            // An empty or missing "images" array gives no image source, so Picasso shows the
                            // placeholder.
                            JSONObject jsonObjectImg = productsJsonArrayImg == null ? null : productsJsonArrayImg.optJSONObject(0);
                            String img_src = jsonObjectImg == null ? null : jsonObjectImg.optString("src").toString();


                            LinearLayout llo = new LinearLayout(view.getContext());
                            llo.setOrientation(LinearLayout.VERTICAL);
                            ImageButton b1=new ImageButton(view.getContext());
                            TextView tv = new TextView(view.getContext());
                            tv.setGravity(Gravity.CENTER);
                            tv.setText(
                                    Html.fromHtml(
                                            "<small>" +title+"</small>"+
                                             "<br /><small>" + short_description + "</small>" +
                                             "<br /><b>RM " + price+"</b>"));

                            b1.setPadding(0, 0, 0, 0);
                            b1.setLayoutParams(lp);
                            b1.setBackgroundColor(Color.WHITE);
                            b1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            // Ids repeat: every left tile gets id 1 and every right tile gets id
                            // 2, in every row.
                            b1.setId(c);


                            Picasso.with(view.getContext())
                                    .load(img_src)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .networkPolicy(NetworkPolicy.NO_CACHE)
                                    .noFade()
                                    .placeholder(R.drawable.progress_spinner)
                                    .into(b1);

                            try{
                                // The listener captures this tile's final id, title, price and
                                // images. A tap passes them to the communicator, then replaces the
                                // catalog_list container with a new argument-less ProductInfo.
                                // That ProductInfo reads Catalog's fields when it builds its view.
                                b1.setOnClickListener(new View.OnClickListener() {
                                                          @Override
                                                          public void onClick(View v) {
                                                              interfaceDataCommunicator.updateData(id, title, price, productsJsonArrayImg);
                                                              Fragment fr;
                                                              fr = new ProductInfo();
                                                              FragmentManager fm = getFragmentManager();
                                                              FragmentTransaction fragmentTransaction = fm.beginTransaction();
                                                              fragmentTransaction.replace(R.id.catalog_list, fr);
                                                              // Adding the transaction to the back stack makes
                                                              // Back return to the search results.
                                                              fragmentTransaction.addToBackStack(null);
                                                              fragmentTransaction.commit();
                                                          }
                                                      }
                                );
                            }catch(Exception e){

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
        // Clearing first means a new search replaces the old grid instead of stacking under it. A
        // null result still clears the grid and leaves it empty.
        linearHorizontalCatalog.removeAllViews();
        linearHorizontalCatalog.addView(llo3);

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
