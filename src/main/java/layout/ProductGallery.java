/*
 * Shows one product taken from the static Catalog fields and can also fill a two-column grid from
 * a product search. onCreateView lays out the view in a fixed order: it sizes the buttons and
 * slider, writes the name and price, fills the image slider from Catalog.productsJsonArrayImg,
 * wires the add-to-bag button and calls the empty getMyBag. The search path runs contentLoad, then
 * a Volley GET in getDataFromServerBySearch, then LoadResultContent, which builds the grid once
 * the response arrives. Tapping a grid image passes that product to interfaceDataCommunicator and
 * replaces the fragment with a new ProductGallery.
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
 * A simple {@link Fragment} subclass.
 * Use the {@link ProductGallery#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProductGallery extends Fragment {
    /**
     * Bundle keys that newInstance uses to store its two arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Public listener field; nothing in this class reads or assigns it.
     */
    public OnProductSelectedListener OnProductSelectedListeners;
    /**
     * Created in insertIntoBag and closed after each successful insert; the click handler reuses
     * this same instance for later clicks.
     */
    DBMyBagHelper mydb;

    private String mParam1;
    private String mParam2;
    /**
     * Query-string fragment appended to the search URL so that the response carries only these
     * product fields.
     */
    String fields = "fields=title,id,price,regular_price,short_description,related_ids,images,total_sales,permalink";
    /**
     * Copied from LandingPage.URLv3 when the fragment is constructed, so later changes to that
     * static do not reach this instance.
     */
    String URLv3 = LandingPage.URLv3;
    /**
     * Receives the selected product when a grid image is tapped; onDetach clears it.
     */
    public InterfaceDataCommunicator interfaceDataCommunicator;
    String data;
    /**
     * Set only by the search response listener, so it holds the last raw JSON response or null
     * before any response arrives.
     */
    String resultJsonData = null;
    /**
     * Assigned in both buttonArrangment and imageLoad to the same R.id.slider view; onStop depends
     * on it being set by onCreateView.
     */
    SliderLayout mDemoSlider = null;
    /**
     * Per-product values; LoadResultContent overwrites title and id for each grid cell, so after a
     * build they hold the last cell's values.
     */
    String title = null;
    String id = null;
    String price = null;
    String short_description = null;
    /**
     * Static, so it would be shared by every ProductGallery instance; nothing in this class reads
     * or writes it.
     */
    public static String keyword_backup;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ProductGallery.
     */
    public static ProductGallery newInstance(String param1, String param2) {
        // Both strings go into the arguments Bundle under ARG_PARAM1 and ARG_PARAM2, so they
        // survive fragment re-creation.
        ProductGallery fragment = new ProductGallery();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ProductGallery() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: buttonArrangment and imageLoad both look up the slider, and imageLoad
        // sets Catalog.currentImage, which the add-to-bag click later stores.
        View view = inflater.inflate(R.layout.fragment_product_gallery, container, false);
        buttonArrangment(view);
        loadTitle(view);
        imageLoad(view);
        insertIntoBag(view);
        getMyBag(view);

        return view;
    }

    /**
     * Its body does nothing, even when interfaceDataCommunicator is set.
     */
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
        // Dropping the reference means a grid tap after detach would find a null communicator.
        interfaceDataCommunicator = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The home/up item is marked as handled without any further action; every other item
            // goes to the framework default.
            case android.R.id.home:
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Returns true without adding items, so no menu entries come from this fragment.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void loadTitle(View view){
        Button productTitleButton = (Button) view.findViewById(R.id.productTitle);
        // Name and price are wrapped in small black font on two lines; for example a currentPrice
        // of "25.00" shows as "RM 25.00". Null statics would print as the text "null".
        String html2 = "<small> <font color='#000000'>"+ Catalog.currentName + "</font> </small>"+ "<br/>"+
                       "<small> <font color='#000000'>RM "+ Catalog.currentPrice + "</font> </small>";
        productTitleButton.setText(Html.fromHtml(html2));

    }

    public void insertIntoBag(View view){
        // The helper is bound to the view's context and created once per view build; it is closed
        // after a successful insert but stays referenced for later clicks.
        mydb = new DBMyBagHelper(view.getContext());
        final Button btnAddToBag = (Button) view.findViewById(R.id.buttonAddToBag);
        btnAddToBag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Adds quantity 1 with "Free" and the current Catalog product. A product with no
                // price is stored at 0.
                if(mydb.insertBag("null",Catalog.currentID,Catalog.currentName,1, "Free", Catalog.currentImage, Catalog.currentPrice.isEmpty() ? 0 : Float.parseFloat(Catalog.currentPrice), Catalog.currentLink,false) == true){

                    // Runs only when insertBag reports success; a failed insert gives no message
                    // and no animation.
                    Toast.makeText(v.getContext(), "Added to bag", Toast.LENGTH_SHORT).show();

                    mydb.close();

                    // The checkout menu item is hidden and shown again before its action view is
                    // swapped for the animated image.
                    Catalog.checkOut.setVisible(false);
                    Catalog.checkOut.setVisible(true);

                    // The rotate animation is loaded and its repeat count set to 0, so it runs
                    // once on Catalog.iv, which is now the checkout item's action view.
                    Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_refresh);
                    Catalog.checkOut.setActionView(Catalog.iv);
                    rotation.setRepeatCount(0);
                    Catalog.iv.startAnimation(rotation);
                    rotation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {

                        }

                        public void onAnimationEnd(Animation animation) {

                            // Removing the action view when the single rotation ends restores the
                            // checkout item's normal icon.
                            Catalog.checkOut.setActionView(null);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }


                    });
                }
            }
        });
    }

    public void getMyBag(View view){

    }

    public  void buttonArrangment(View view){

        // Sizes are taken from the raw screen pixels. On a 1080x1920 screen lp is 432 by 120 px,
        // the slider's minimum is 864 by 960, and each side button gets 86 px of inner padding.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthScreen = metrics.widthPixels;
        int heightScreen = metrics.heightPixels;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(widthScreen*0.4),120);

        Button shareButton = (Button) view.findViewById(R.id.shareButton);
        Button productTitleButton = (Button) view.findViewById(R.id.productTitle);
        Button infoButton = (Button) view.findViewById(R.id.infoButton);
        mDemoSlider = (SliderLayout)view.findViewById(R.id.slider);
        LinearLayout infoBar = (LinearLayout) view.findViewById(R.id.infoBar);
        // These are minimums only; imageLoad later sets explicit layout params on the same slider.
        mDemoSlider.setMinimumWidth((int)(widthScreen*0.8));
        mDemoSlider.setMinimumHeight((int)(heightScreen*0.5));
        infoBar.setPadding(0,10,0,0);
        productTitleButton.setPadding(0,0,0,0);


        shareButton.setLayoutParams(lp);
        // Right padding on the share button and left padding on the info button, each 20% of the
        // button width, push the two labels apart toward the outer edges.
        shareButton.setPadding(0,0,(int)((widthScreen*0.4)*0.2),0);
        shareButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v){
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The shared text always ends with Catalog.currentLink as it is at click time, not
            // when the view was built.
            sendIntent.putExtra(Intent.EXTRA_TEXT,"Hello, check out this product i found: "+Catalog.currentLink);
            sendIntent.setType("text/plain");
            // A chooser is always shown, so the user picks the target app each time.
            startActivity(Intent.createChooser(sendIntent, "Share"));
        }
        });
        infoButton.setLayoutParams(lp);
        infoButton.setPadding((int)((widthScreen*0.4)*0.2),0,0,0);
        // Only the listener assignment sits inside the try; exceptions thrown later inside onClick
        // are not caught here.
        try{
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The catalog_list fragment is hidden rather than replaced, and ProductInfo is
                    // added on top; the back-stack entry lets Back undo both steps.
                    Fragment fr = new ProductInfo();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    // The lookup goes through the activity's FragmentManager, while the
                    // transaction is built on this fragment's manager.
                    Fragment f =getActivity().getFragmentManager().findFragmentById(R.id.catalog_list);
                    fragmentTransaction.hide(f);
                    fragmentTransaction.add(R.id.catalog_list, fr);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
        }catch(Exception e){

        }
    }
    public void imageLoad(View view){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthScreen = metrics.widthPixels;
        int heightScreen = metrics.heightPixels;

        LinearLayout llo = new LinearLayout(view.getContext());
        llo.setOrientation(LinearLayout.VERTICAL);

        mDemoSlider = (SliderLayout)view.findViewById(R.id.slider);
        // Auto cycling is stopped before slides are added, so the images change only when the user
        // swipes.
        mDemoSlider.stopAutoCycle();
        // The slider fills the width and takes the screen height minus 500 px; on a 1920 px screen
        // it is 1420 px tall.
        mDemoSlider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,heightScreen-500));
        // Only screens taller than 1800 px get the extra 130 px top and 150 px bottom padding; for
        // example 1920 gets it and 1280 gets none.
        if(heightScreen > 1800){
        mDemoSlider.setPadding(0,130,0,150);
    }else{
            mDemoSlider.setPadding(0,0,0,0);
        }


        // Reads the static image array the Catalog filled; a null array would fail on length(),
        // which the JSONException catch does not cover.
        JSONArray productsJsonArrayImg = Catalog.productsJsonArrayImg;
        // Clearing it first means a product with no images leaves no stale image from an earlier
        // product.
        Catalog.currentImage = null;
        try{
        for(int i=0;i<productsJsonArrayImg.length();i++){
            ImageView imageView = new ImageView(view.getContext());
            TextSliderView textSliderView = new TextSliderView(view.getContext());
            JSONObject jsonObjectImg = productsJsonArrayImg.getJSONObject(i);
            String img_src = jsonObjectImg.optString("src").toString();
            // Overwritten on each pass, so after the loop Catalog.currentImage is the last image's
            // src, and the add-to-bag button stores that one. An empty array leaves it null.
            Catalog.currentImage = img_src;

            // Both Picasso loads skip the memory and network caches and draw into an ImageView
            // that is never added to the layout; only the TextSliderView slides appear on screen.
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

            // Each slide shows the image URL with an empty caption, one slide per array entry, in
            // array order.
            textSliderView
                    .image(img_src)
                    .description("");
            mDemoSlider.addSlider(textSliderView);
            }

        }catch (JSONException e) {
            // A malformed entry stops the loop, so slides already added stay and the later ones
            // are skipped.
            e.printStackTrace();
        }
    }

    /**
     * The keyword argument is ignored; the search always uses Catalog.searchQuery and does nothing
     * when that is null.
     */
    public void contentLoad(String keyword, View view){
        String keywordSearch = Catalog.searchQuery;
        if(keywordSearch != null){
            getDataFromServerBySearch(view, keywordSearch);
        }
    }

    public String getDataFromServerBySearch(final View view, final String keyword) {
        RequestQueue queue = Volley.newRequestQueue(view.getContext());
        // The keyword is URI-encoded into filter[q] and the results are capped at 50. For example
        // "red shoe" becomes filter[q]=red%20shoe, followed by the fields list.
        String keywordURL = this.URLv3+"/products?filter[limit]=50&filter[q]="+Uri.encode(keyword)+"&"+fields;
        // The spinner cannot be dismissed by tapping outside it; both the success and the error
        // listeners close it.
        final ProgressDialog dialog = new ProgressDialog(view.getContext());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, keywordURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The grid is built on the main thread in the response callback, and the
                        // dialog is dismissed only after LoadResultContent returns.
                        resultJsonData = response;
                        LoadResultContent(response,view);
                        dialog.dismiss();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                // Every Volley error, including timeouts and auth failures, shows the same "No
                // product" message with the keyword.
                Toast.makeText(getActivity(), "No product for "+keyword , Toast.LENGTH_LONG).show();
            }

        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request sends HTTP Basic auth built from LandingPage.credentials_woo;
                // NO_WRAP keeps the Base64 value on one line, as a header requires.
                HashMap<String, String> params = new HashMap<String, String>();
                String creds = LandingPage.credentials_woo;
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Authorization", auth
                );
                return params;
            }

        };

        // Volley waits 5000 ms for the first attempt and allows one retry, with the default
        // backoff multiplier stretching the retry timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
        // The request is asynchronous, so this returns whatever resultJsonData held before the
        // call, null on the first search.
        return resultJsonData;
    }


    /**
     * Builds a vertical list of rows, each with up to two product cells, then swaps it into
     * linearHorizontalCatalog. A null result still clears the container and leaves it empty.
     */
    public void LoadResultContent(String jsonResult, View view){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthScreen = metrics.widthPixels;
        int heightScreen = metrics.heightPixels;

        LinearLayout llo3 = new LinearLayout(view.getContext());
        llo3.setOrientation(LinearLayout.VERTICAL);
        LinearLayout HorizontalContent = (LinearLayout) view.findViewById(R.id.linearHorizontalCatalog);
        // Each cell image is half the screen wide and a third of its height; on 1080x1920 that is
        // 540 by 640 px.
        TableRow.LayoutParams lp = new TableRow.LayoutParams(widthScreen/2, heightScreen/3);

        if(jsonResult != null) {
            try {
                JSONObject jObject = new JSONObject(jsonResult);
                // optJSONArray returns null when there is no "products" key, and the loop then
                // fails on length() outside the JSONException catch.
                JSONArray productsJsonArray = jObject.optJSONArray("products");
                // two products per row
                for (int d = 0; d < productsJsonArray.length(); d += 2) {
                    JSONObject jsonObject = productsJsonArray.getJSONObject(d);
                    JSONObject jsonObject2 = null;
                    if (d + 1 < productsJsonArray.length()) {
                        jsonObject2 = productsJsonArray.getJSONObject(d + 1);
                    }

                    // Runs exactly once, so each pair of products gives one horizontal row.
                    for (int row = 1; row <= 1; row++) {
                        LinearLayout llo2 = new LinearLayout(view.getContext());
                        for (int c = 1; c <= 2; c++) {

                            // With an odd product count, jsonObject2 is null on the last pair, so
                            // the second cell of that row is left empty.
                            if(c != 1 && jsonObject2 == null){
                                break;
                            }
                            // The first cell keeps the pair's first product; the second cell
                            // switches jsonObject to the second product.
                            if(c ==1 || jsonObject2 == null) {
                                jsonObject = jsonObject;
                            }else{
                                jsonObject = jsonObject2;
                            }
                            final String title = jsonObject.optString("title").toString();
                            final String id = jsonObject.optString("id").toString();
                            final String price = jsonObject.optString("price").toString();
                            final String short_description = jsonObject.optString("short_description").toString();
                            // Copies into the fields, so after the loop they name the last cell
                            // built.
                            this.id =id;
                            this.title = title;
                            final String link = jsonObject.optString("permalink").toString();
                            final JSONArray productsJsonArrayImg = jsonObject.optJSONArray("images");
                            // Only the first image is shown. An empty or missing "images" array gives no
                            // image source, so Picasso shows the placeholder.
                            JSONObject jsonObjectImg = productsJsonArrayImg == null ? null : productsJsonArrayImg.optJSONObject(0);
                            String img_src = jsonObjectImg == null ? null : jsonObjectImg.optString("src").toString();

                            LinearLayout llo = new LinearLayout(view.getContext());
                            llo.setOrientation(LinearLayout.VERTICAL);
                            ImageButton b1 = new ImageButton(view.getContext());
                            TextView tv = new TextView(view.getContext());
                            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                            tv.setText(Html.fromHtml("<small>" + title + "</small>" + "<br />" + "<small>"+short_description+"</small>"+"<br />" + "<b>RM "+price+"</b>"));
                            b1.setPadding(0,0,0,0);
                            b1.setLayoutParams(lp);
                            b1.setBackgroundColor(Color.WHITE);
                            b1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            // The ids are 1 or 2, the cell's column, so they repeat across rows
                            // and do not identify a product.
                            b1.setId(c);
                            b1.setTag("IDJuma");

                            // A null img_src makes Picasso show the placeholder instead of
                            // loading.
                            Picasso.with(view.getContext())
                                    .load(img_src)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .networkPolicy(NetworkPolicy.NO_CACHE)
                                    .noFade()
                                    .placeholder(R.drawable.progress_spinner)
                                    .into(b1);

                            try{
                                b1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The click handler captures this cell's final values, so
                                        // each image passes its own product and all of its images
                                        // before a new ProductGallery replaces the catalog_list
                                        // fragment.
                                        interfaceDataCommunicator.updateData(id,title,price,short_description,productsJsonArrayImg,link);
                                        Fragment fr = new ProductGallery();
                                        FragmentManager fm = getFragmentManager();
                                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                                        // Replace, unlike the info button's hide-and-add, removes
                                        // the current fragment; Back restores it through the
                                        // back-stack entry.
                                        fragmentTransaction.replace(R.id.catalog_list, fr);
                                        fragmentTransaction.addToBackStack(null);
                                        fragmentTransaction.commit();
                                    }
                                });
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
        // The old content is always removed first, so repeated searches do not stack grids.
        HorizontalContent.removeAllViews();
        HorizontalContent.addView(llo3);

    }

    /**
     * Callback type for passing a Uri to a host; this class does not call it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * A host sets this to receive the tapped product's id, title, price, description, image array
     * and permalink before the new gallery is shown.
     */
    public interface InterfaceDataCommunicator{
        public void updateData(String id, String title, String price, String short_description,JSONArray productsJsonArrayImg, String link);
    }

    @Override
    public void onStop() {
        // Stops slider cycling whenever the fragment leaves the screen; this assumes onCreateView
        // has already assigned mDemoSlider.
        mDemoSlider.stopAutoCycle();
        super.onStop();
    }
}
