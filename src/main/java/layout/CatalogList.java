/*
 * Fetches a product list over HTTP with Volley and shows it as a grid of image buttons, two per
 * row. onCreate binds the hosting activity as the receiver of product details. onCreateView sizes
 * the sort and filter buttons, then calls contentLoad, which picks a search term from shared
 * static fields and calls getDataFromServerBySearch. That method builds the request URL from
 * LandingPage's static state, clears the menu and search flags, shows a progress dialog and queues
 * the request; a successful response reaches LoadResultContent, which parses the JSON array and
 * rebuilds the grid. Tapping a product sends its details to the activity and stacks a
 * ProductGallery fragment over the list.
 */
package layout;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.quavarex.e_shop.AlarmNotification;
import com.quavarex.e_shop.Catalog;
import com.quavarex.e_shop.LandingPage;
import com.quavarex.e_shop.OnProductSelectedListener;
import com.quavarex.e_shop.R;
import com.quavarex.e_shop.SearchPage;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CatalogList.InterfaceDataCommunicator} interface
 * to receive the selected product.
 * Use the {@link CatalogList#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CatalogList extends Fragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Static, so every CatalogList instance shares it, and each onCreate that has arguments
     * overwrites it.
     */
    public static String mParam1;
    private String mParam2;
    String URL = "http://shop-host.example/wp-content/uploads/2016/06/";
    /**
     * Query string appended to every product URL: it limits the returned fields, asks only for
     * published products, and sets a page size of 100.
     */
    String fields="fields=title,id,price,regular_price,short_description,related_ids,images,total_sales,permalink,status,on_sale,date_created&status=publish&per_page=100";
    /**
     * Copied once, when the fragment is constructed, so later changes to LandingPage.URLv3 are not
     * seen here.
     */
    String URLv3 = LandingPage.URLv3;
    /**
     * Set asynchronously in the response callback, so it holds the body of the last completed
     * request.
     */
    String resultJsonData = null;
    String keywordSearchB4,data;
    /**
     * Reset to null at the start of every request and rebuilt from the current menu or search
     * state.
     */
    String keywordURL = null;
    public OnProductSelectedListener OnProductSelectedListeners;
    public interface DataPassListener {
        public void passData(String data);
    }

    DataPassListener mCallback;

    public CatalogList() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     *
     */
    public static CatalogList newInstance(String param1, String param2) {
        CatalogList fragment = new CatalogList();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Because mParam1 is static, this assignment also changes the value seen by other
            // instances.
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        try {
            // onCreate runs after the fragment is attached, so getActivity returns the host; a
            // host that does not implement InterfaceDataCommunicator makes the cast fail and is
            // rethrown with the activity named in the message.
            interfaceDataCommunicator =(InterfaceDataCommunicator) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity() + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_catalog_list, container, false);
        // Buttons are sized before the content request starts, so the layout is fixed while the
        // progress dialog is up.
        buttonArrangment(view);
        contentLoad("test",view);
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
        // Drops the activity reference so the fragment keeps no link to an activity it has left.
        interfaceDataCommunicator = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public void Test() {
    }

    public void buttonArrangment(View view) {

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int widthScreen = displayMetrics.widthPixels;

        // Each button gets half the screen width and a fixed 90 pixels of height; on a
        // 1080-pixel-wide screen each is 540 wide.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widthScreen / 2, 90);

        Button sortButton = (Button) view.findViewById(R.id.sortButton);
        Button filterButton = (Button) view.findViewById(R.id.filterButton);

        // INVISIBLE, unlike GONE, keeps the buttons' space in the layout even though they are
        // hidden.
        sortButton.setVisibility(view.INVISIBLE);
        filterButton.setVisibility(view.INVISIBLE);
        sortButton.setLayoutParams(lp);
        filterButton.setLayoutParams(lp);
    }

    public void contentLoad(final String keyword, final View view) {
        // Activity.runOnUiThread runs the Runnable at once when called on the main thread, as it
        // is from onCreateView.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String keywordSearch = null;
                // Keywords from AlarmNotification win over Catalog.searchQuery; only the latter is
                // cleared after a request.
                if (AlarmNotification.keywords != null) {
                    keywordSearch = AlarmNotification.keywords;
                } else {
                    keywordSearch = Catalog.searchQuery;
                }

                // The third argument is true only when a term was found.
                if (keywordSearch != null) {
                    getDataFromServerBySearch(view, keywordSearch, true);
                } else {
                    getDataFromServerBySearch(view, keywordSearch, false);
                }

            }
        });

    }

    public String getDataFromServerBySearch(final View view, final String searchTerm, Boolean isCategory) {
        // A new request queue is created for each call.
        RequestQueue queue = Volley.newRequestQueue(view.getContext());
        String keyword = null;
        keywordURL=null;
        try  {
            // A non-null term is saved in ProductGallery.keyword_backup and form-encoded, so "red
            // shoes" becomes "red+shoes".
            if(!(searchTerm == null)){
                ProductGallery.keyword_backup=searchTerm;
                keyword = URLEncoder.encode(searchTerm, "UTF-8");
            }

        } catch (UnsupportedEncodingException e) { e.printStackTrace(); }

        // A pending menu mode takes priority over any search term; the term is then only saved,
        // not put into the URL.
        if(LandingPage.status_menu!=null) {
            // Only the CATEGORY check ignores case; NewArrivals and Sale must match exactly.
            if (LandingPage.status_menu.toUpperCase().equals("CATEGORY")) {
                keywordURL = LandingPage.URLnewJson + "/products?category=" + LandingPage.category
                        + "&" + fields +"&"+LandingPage.credentials_woo_url;
            } else if (LandingPage.status_menu.equals("NewArrivals")) {
                // Products created within the last 15 days
                Date today = new Date();
                // 15 days of 86,400,000 ms each is 1,296,000,000 ms; the long literal keeps the
                // product from overflowing int.
                Date days15Ago = new Date(today.getTime() - (86400000L*15));
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                String currentDateandTime = format.format(days15Ago);
                // The cutoff is one second past midnight on the day 15 days back, so products
                // created any time that day are included.
                keywordURL = LandingPage.URLnewJson + "/products?after=" + currentDateandTime + "T00:00:01"
                        + "&filter[limit]=50&" + fields +"&"+LandingPage.credentials_woo_url;
            } else if (LandingPage.status_menu.equals("Sale")) {
                // Entering Sale mode resets the LandingPage.on_sale flag.
                LandingPage.on_sale=false;
                keywordURL = LandingPage.URLnewJson + "/products?on_sale=true"
                        + "&"+ fields+"&"+LandingPage.credentials_woo_url;
            }
        }else {
            // With no new term, the last saved keyword is reused; Uri.encode writes a space as %20
            // rather than +.
            if (keyword == null) {
                keyword = Uri.encode(ProductGallery.keyword_backup);
            }
            keywordURL = LandingPage.URLnewJson + "/products?search=" + keyword + "&"
                    + fields +"&"+LandingPage.credentials_woo_url;
        }

        // Clearing these shared flags means that a later load with no new term falls back to a
        // search on keyword_backup.
        LandingPage.status_menu=null;
        SearchPage.isHistory=false;
        Catalog.searchQuery=null;

        // The dialog is modal and cannot be dismissed by touching outside it; it closes in the
        // callbacks below, but only when an activity is still attached.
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
                    // Skips all UI work if the fragment was detached before the response arrived.
                    final Activity activity = getActivity();
                    if(activity!=null){
                        dialog.dismiss();
                        resultJsonData=response;
                        LoadResultContent(response,view);
                    }
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                final Activity activity = getActivity();
                if(activity!=null){
                    dialog.dismiss();
                    // Any Volley error, timeouts included, is reported as having no products for
                    // the term.
                    Toast.makeText(getActivity(), "" + "No product for "+searchTerm, Toast.LENGTH_LONG).show();
                }
            }

        });
        // A 5000 ms timeout with one retry; Volley grows the timeout by timeout times multiplier,
        // so the retry waits 10000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        queue.add(stringRequest);

        // The request is still pending here, so this returns the previous call's response, or null
        // on the first call.
        return resultJsonData;
    }

    public void LoadResultContent(String jsonResult,View view) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int widthScreen = displayMetrics.widthPixels;
        int heightScreen = displayMetrics.heightPixels;

        LinearLayout catalogLayout =new LinearLayout(view.getContext());
        catalogLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout linearHorizontalCatalog = (LinearLayout) view.findViewById(R.id.linearHorizontalCatalog);
        // Each product image is half the screen width and a third of its height; a 1080x1920
        // screen gives 540x640.
        LinearLayout.LayoutParams lp = new TableRow.LayoutParams(widthScreen/2, heightScreen/3);

        // A null result skips parsing, but the old grid is still replaced by the empty layout
        // below.
        if(jsonResult!=null){
            try {
                JSONArray productsJsonArray = new JSONArray(jsonResult);

                JSONObject jsonObject = null;

                // Products are laid out two per row
                for(int i = 0; i < productsJsonArray.length(); i=i+2){
                    // i advances by two, so five products give rows at i = 0, 2 and 4, and the
                    // last row has one item.
                    jsonObject = productsJsonArray.getJSONObject(i);
                    JSONObject jsonObject2 = null;
                    if(i+1<productsJsonArray.length()){
                        jsonObject2 = productsJsonArray.getJSONObject(i+1);

                    }

                    // Runs exactly once for each pair of products.
                    for (int j = 1; j <= 1; j++) {
                        LinearLayout rowLayout = new LinearLayout(view.getContext());

                        for (int k = 1; k <= 2; k++) {

                            JSONObject finalJasonObj = null;
                            if(k==1){
                                finalJasonObj = jsonObject;
                            }else if(jsonObject2!=null){
                                finalJasonObj = jsonObject2;
                            }

                            // With an odd product count the second cell of the last row is left
                            // out.
                            if(k!=1 && jsonObject2==null){
                                break;
                            }

                            // optString returns an empty string for a missing key, so absent
                            // fields show as blank text.
                            final String detailsTitle = finalJasonObj.optString("name").toString();
                            final String detailsId = finalJasonObj.optString("id").toString();
                            final String detailsPrice = finalJasonObj.optString("price").toString();
                            final String shortDescription = finalJasonObj.optString("short_description").toString();
                            final String link = finalJasonObj.optString("permalink").toString();

                            final JSONArray productsJsonArrayImg = finalJasonObj.optJSONArray("images");
                            // A product with an empty or missing images array gets no image source, so
                            // Picasso shows the placeholder.
                            JSONObject jsonObjectImg = productsJsonArrayImg == null ? null : productsJsonArrayImg.optJSONObject(0);
                            // Only the first image of the product is displayed.
                            String img_src = jsonObjectImg == null ? null : jsonObjectImg.optString("src").toString();

                            LinearLayout itemLayout =new LinearLayout(view.getContext());
                            itemLayout.setOrientation(LinearLayout.VERTICAL);

                            ImageButton imageButton = new ImageButton(view.getContext());
                            TextView tv = new TextView(view.getContext());
                            tv.setLayoutParams(new LinearLayoutCompat.LayoutParams(widthScreen/2, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
                            tv.setGravity(Gravity.CENTER);
                            // The title and price are rendered as HTML in black, the price bold
                            // and prefixed with a fixed label.
                            tv.setText(Html.fromHtml("<small><font color='#000000'>"+detailsTitle+"</font></small><br />"
                                    +"<b><font color='#000000'>RM "+detailsPrice+"</font></b>"));

                            imageButton.setPadding(4,0,0,4);
                            imageButton.setLayoutParams(lp);
                            imageButton.setBackgroundColor(Color.WHITE);
                            imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            // The ids repeat on every row: each left button is 1 and each right
                            // button is 2.
                            imageButton.setId(k);

                            // Both memory and disk caching are off, so each image is downloaded
                            // again every time the grid is built.
                            Picasso.with(view.getContext())
                                    .load(img_src)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .networkPolicy(NetworkPolicy.NO_CACHE)
                                    .noFade()
                                    .fit()
                                    .placeholder(R.drawable.progress_spinner)
                                    .into(imageButton);

                            try {
                                imageButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // The activity gets the product details before the gallery
                                        // fragment is created, and the static
                                        // ProductInfo.productName is set as well.
                                        interfaceDataCommunicator.updateData(detailsId, detailsTitle, detailsPrice, shortDescription,productsJsonArrayImg,link);
                                        ProductInfo.productName = detailsTitle;
                                        final  Fragment fr = new ProductGallery();
                                        FragmentManager fm = getFragmentManager();
                                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                                        // Looks up the fragment currently in the catalog_list
                                        // container so it can be hidden.
                                        Fragment f = getActivity().getFragmentManager().findFragmentById(R.id.catalog_list);

                                        // Adding the gallery and hiding the list, instead of
                                        // replacing it, keeps the list's views alive; pressing
                                        // back pops this transaction and shows the list again.
                                        fragmentTransaction.add(R.id.catalog_list, fr);
                                        fragmentTransaction.hide(f);
                                        fragmentTransaction.addToBackStack(null);
                                        fragmentTransaction.commit();
                                    }
                                });

                            }catch (Exception e){

                            }
                            itemLayout.addView(imageButton);
                            itemLayout.addView(tv);
                            rowLayout.addView(itemLayout);
                        }
                        // Each finished pair is added as one horizontal row of the vertical
                        // catalog layout.
                        catalogLayout.addView(rowLayout);
                    }

                }

            } catch (JSONException e) {
                // On malformed JSON, rows built before the error stay in catalogLayout and are
                // still shown.
                e.printStackTrace();
            }
        }
        // Old content is removed first so repeated loads do not stack grids.
        linearHorizontalCatalog.removeAllViews();
        linearHorizontalCatalog.addView(catalogLayout);
    }

    public String sortJson(String jsonArrStr,String whatToSort) throws JSONException {

        // Throws JSONException if the input is not a JSON array.
        JSONArray jsonArr = new JSONArray(jsonArrStr);
        JSONArray sortedJsonArray = new JSONArray();

        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArr.length(); i++) {
            jsonValues.add(jsonArr.getJSONObject(i));
        }
        // Sorts ascending by plain string comparison, so "10" comes before "9".
        Collections.sort( jsonValues, new Comparator<JSONObject>() {
            private final String KEY_NAME = whatToSort;

            @Override
            public int compare(JSONObject a, JSONObject b) {
                String valA = new String();
                String valB = new String();

                try {
                    // A missing key gives an empty string for a; for b, get throws and valB keeps
                    // the empty string set above.
                    valA = a.optString(KEY_NAME);
                    valB = (String) b.get(KEY_NAME);
                }
                catch (JSONException e) {
                }
                return valA.compareTo(valB);
            }
        });

        // The sorted objects are copied into a new array in order and serialized back to a string.
        for (int i = 0; i < jsonArr.length(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }
        return sortedJsonArray.toString();

    }
    /**
     * Implemented by the host activity; it receives a tapped product's id, title, price, short
     * description, image array and permalink.
     */
    public interface InterfaceDataCommunicator{
        public void updateData(String detailsId, String detailsTitle, String detailsPrice,
                               String shortDescription,JSONArray productsJsonArrayImg,String link);
    }
    /**
     * Set in onCreate from the host activity and cleared in onDetach.
     */
    public InterfaceDataCommunicator interfaceDataCommunicator;

}
