/*
 * Runs the checkout step where the user either picks a saved shipping address or is sent to add
 * one. onCreateView shows a loading panel, reads the user id saved under "usernameID" in the
 * default shared preferences, and passes it to getAdressFromServer. That method empties the local
 * address tables, starts a worker that blocks on startGate, and then sends the address request.
 * Once the gate opens, the worker counts the stored shipping rows, records the result in
 * isNoAddress, and posts UI-thread work that draws a notice or the address list, then the title
 * and buttons, and finally hides the panel.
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
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavarex.e_shop.DBMyBagHelper;
import com.quavarex.e_shop.HttpRequest;
import com.quavarex.e_shop.OnProductSelectedListener;
import com.quavarex.e_shop.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class Checkout_shipping_list extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    RadioGroup rg;
    RelativeLayout spinner = null;
    /**
     * Written by the worker before it posts buttonArrangement, so InsertButton, which runs later
     * on the UI thread, reads the value chosen for the current load.
     */
    boolean isNoAddress = true;

    public OnProductSelectedListener OnProductSelectedListeners;


    public InterfaceDataCommunicator interfaceDataCommunicator;
    /**
     * Static, so each onCreate that has arguments overwrites the value seen by every instance of
     * this fragment.
     */
    public static String mParam1;
    private String mParam2;

    EditText firstname;
    EditText lastname;
    EditText address1;
    EditText address2;
    EditText city;
    EditText state;
    EditText postcode;
    EditText country;
    EditText phone;

    private ArrayAdapter arrayAdapter;


    // released once the address request has filled the local tables
    public static CountDownLatch startGate= new CountDownLatch(1);

    public Checkout_shipping_list() {
        // Required empty public constructor
    }

    /**
     * The values go into the arguments Bundle rather than fields because Android keeps a
     * fragment's arguments when it recreates the fragment.
     */
    public static Checkout_shipping_list newInstance(String param1, String param2) {
        Checkout_shipping_list fragment = new Checkout_shipping_list();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built with the empty constructor has no arguments, so both params keep their
        // previous values.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        try {
            // The host activity must implement InterfaceDataCommunicator. Otherwise the cast
            // throws ClassCastException and fragment creation stops here.
            interfaceDataCommunicator = (InterfaceDataCommunicator) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity() + " must implement OnArticleSelectedListener");
        }
    }

    ProgressDialog dialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkout_shipping_list, container, false);
        spinner = (RelativeLayout) view.findViewById(R.id.loadingPanel);
        // Stays visible until the worker in getAdressFromServer hides it, which happens only after
        // the gate opens and the list or notice has been posted.
        spinner.setVisibility(View.VISIBLE);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        // When no id has been saved, the default is passed on to the request unchanged.
        String id = prefs.getString("usernameID", "");


        getAdressFromServer(view, id);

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
        // Cleared so that onButtonPressed's null check sees that no activity is attached after
        // detach.
        interfaceDataCommunicator = null;
    }

    public interface InterfaceDataCommunicator {
        /**
         * The host activity is cast to this type in onCreate.
         */
        public void updateData(String alias, String firstname, String lastname, String address1, String address2, String city, String state, String postcode, String country);
    }

    public void getAdressFromServer(final View view, final String id){
        // A fresh latch is needed because a latch cannot be reset. Assigning it before starting
        // the thread makes the worker await this latch and not one already opened by an earlier
        // load.
        startGate = new CountDownLatch(1);
        final DBMyBagHelper db = new DBMyBagHelper(view.getContext());
        // Both tables are emptied before the request is sent, so the later row count reflects only
        // this request's results and not rows from a previous visit.
        db.deleteAllData("shippingaddress");
        db.deleteAllData("billingaddress");

        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // Blocks until the latch is counted down. If that never happens, the worker
                    // stays blocked and the loading panel stays visible. An interrupt ends the
                    // worker without building the screen.
                    startGate.await();
                    try {
                        // The user may have left the screen meanwhile: a detached fragment has no
                        // activity to show the address in.
                        if (getActivity() == null) {
                            return;
                        }
                        // Zero rows selects the notice and the add-new buttons. Any other count,
                        // for example 2, selects the list and the Review Order button.
                        int rowsShipping = db.numberOfRows("shippingaddress");
                        if(rowsShipping == 0){
                            isNoAddress = true;
                            // Each call posts its own runnable to the UI thread, and these run in
                            // posting order. The notice or list is therefore added before the
                            // title and buttons, and the spinner is hidden last.
                            ShippingAddressNew(view);
                            buttonArrangement(view, "SELECT SHIPPING/BILLING ADDRESS or ADD NEW");
                        }else {
                            isNoAddress = false;
                            ShippingAddressOption(view);
                            buttonArrangement(view, "SELECT SHIPPING/BILLING ADDRESS or ADD NEW");
                        }

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                spinner.setVisibility(View.GONE);
                            }
                        });

                    } finally {
                        // Closing in finally releases the helper even if building the screen
                        // throws.
                        db.close();
                    }
                } catch (InterruptedException ex) {
                }
            }
        };
        // The thread is started before the request, so it is already waiting when the tables are
        // filled.
        t.start();

        HttpRequest request = new HttpRequest();
        request.getAddress(view, id);

    }

    public void ShippingAddressNew(final View view){
        // Views may only be changed on the UI thread. The fragment must still be attached here,
        // because getActivity() is dereferenced directly.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout ll = (LinearLayout) view.findViewById(R.id.linearHorizontalShippingOptionNew);
                LinearLayout ll1 = new LinearLayout(view.getContext());
                ll1.setOrientation(LinearLayout.VERTICAL);

                TextView noAddressMessage = new TextView(view.getContext());
                noAddressMessage.setText("You dont have any address. Please create new");

                ll1.addView(noAddressMessage);
                // Appended to the container, so each call adds another notice rather than
                // replacing one.
                ll.addView(ll1);
                ll.setPadding(30,0,30,0);
            }
        });
    }

    public void ShippingAddressOption(final View view){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ListView lvShippingList = new ListView(view.getContext());
                final TextView tvShippingList = new TextView(view.getContext());

                List<String> addressList = new ArrayList<String>();

                // A second helper is opened on the UI thread to read the rows, independent of the
                // one the worker closes.
                final DBMyBagHelper db = new DBMyBagHelper(view.getContext());
                Cursor cursor =  db.getData("shippingaddress");
                if (cursor != null ) {
                    if  (cursor.moveToFirst()) {
                        do {
                            String first_name = cursor.getString(cursor.getColumnIndex("first_name"));
                            String last_name = cursor.getString(cursor.getColumnIndex("last_name"));
                            String company = cursor.getString(cursor.getColumnIndex("company"));
                            String address_1 = cursor.getString(cursor.getColumnIndex("address_1"));
                            String address_2 = cursor.getString(cursor.getColumnIndex("address_2"));
                            String city = cursor.getString(cursor.getColumnIndex("city"));
                            String postcode = cursor.getString(cursor.getColumnIndex("postcode"));
                            String country = cursor.getString(cursor.getColumnIndex("country"));
                            String phone = cursor.getString(cursor.getColumnIndex("phone"));
                            String state = cursor.getString(cursor.getColumnIndex("state"));

                            // The country must be non-null, since a switch on a null String throws
                            // NullPointerException. "SG" becomes "Singapore", and any code not
                            // listed is shown as stored.
                            switch (country) {
                                case "MY": country = "Malaysia";
                                    break;
                                case "SG": country = "Singapore";
                                    break;
                                case "BN": country = "Brunei";
                                    break;
                            }

                            // The TextView is never added to the layout. It only converts the
                            // markup, and the same instance is reused and overwritten for every
                            // row.
                            tvShippingList.setText (Html.fromHtml(
                                    "<b>" + first_name+" " +last_name + "</b>" +"<br />"+
                                    "<medium>"+ company+"</medium>"+"<br />"+
                                    "<small>"+ address_1+"</small>"+"<br />"+
                                    "<small>"+ address_2+"</small>"+"<br />"+
                                    "<small>"+ city+"</small>"+"<br />"+
                                    "<small>"+ postcode+"</small>"+"<br />"+
                                    "<small>"+ state+"</small>"+"<br />"+
                                    "<small>"+ country+"</small>"+"<br />"+
                                    "<small>"+ phone+"</small>"+"<br />"
                            ));
                            // toString() drops the styling and keeps the text with line breaks, so
                            // each list item shows plain multi-line text, one per cursor row, in
                            // cursor order.
                            addressList.add(tvShippingList.getText().toString());

                        } while(cursor.moveToNext());
                    }
                    cursor.close();
                }
                // The cursor is closed before the helper, and both are closed before the adapter
                // is built, because the list already holds copied Strings.
                db.close();

                ArrayAdapter <String> arrayAdapter = new  ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_1, addressList);
                lvShippingList.setAdapter(arrayAdapter);
                // Any row tap goes to the same handler, described at mcListener.
                lvShippingList.setOnItemClickListener(mcListener);

                LinearLayout linearHorizontalShippingOption = (LinearLayout) view.findViewById(R.id.linearHorizontalShippingOptionNew);
                // Uses the same container as ShippingAddressNew. Only one of the two is called per
                // load.
                linearHorizontalShippingOption.addView(lvShippingList);
            }
        });
    }

    /**
     * The title view and buttons are created on the UI thread.
     */
    public void buttonArrangement(final View view, final String title){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout titleBar = (LinearLayout) view.findViewById(R.id.titleBar);
                titleBar.setBackgroundColor(getResources().getColor(R.color.iron));
                titleBar.setPadding(20, 20, 10, 20);

                TextView tv = new TextView(view.getContext());
                tv.setText(title);
                tv.setTextColor(getResources().getColor(R.color.colorBlack));
                // addView appends, so calling this method twice on the same view shows two titles.
                titleBar.addView(tv);

                // Called inside the runnable so that the button changes also run on the UI thread.
                // Calling InsertButton directly from another thread would break this.
                InsertButton(view);
            }
        });
    }
    public void InsertButton(View view){
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Widths come from the screen in pixels. On a screen 1080 wide, the main button gets 540
        // and Cancel gets 360.
        int widthScreen = metrics.widthPixels;


        // Both branches reuse the ButtonReviewOrder and ButtonCancel views and change only their
        // labels, colours and targets.
        if(isNoAddress){
            Button ButtonNewAddress = (Button) view.findViewById(R.id.ButtonReviewOrder);
            ButtonNewAddress.setText(" add new shipping address ");
            ButtonNewAddress.setLayoutParams(new LinearLayout.LayoutParams(widthScreen / 2, LinearLayout.LayoutParams.MATCH_PARENT));
            ButtonNewAddress.setTextColor(getResources().getColor(R.color.colorWhite));
            ButtonNewAddress.setBackgroundColor(getResources().getColor(R.color.colorBlack));
            ButtonNewAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fr = new Checkout_shipping_list_new_address();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.replace(R.id.checkout_main, fr);
                    // Adding the transaction to the back stack lets Back return to this address
                    // list instead of leaving checkout.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });

            Button ButtonCancel = (Button) view.findViewById(R.id.ButtonCancel);
            ButtonCancel.setText("Cancel");
            ButtonCancel.setLayoutParams( new LinearLayout.LayoutParams(widthScreen / 3, LinearLayout.LayoutParams.MATCH_PARENT));
            ButtonCancel.setTextColor(getResources().getColor(R.color.black));
            ButtonCancel.setBackgroundColor(getResources().getColor(R.color.colorlightgray));


            ButtonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes the whole host activity, not just this fragment, which leaves the
                    // checkout flow.
                    getActivity().finish();
                }
            });
        }else {
            // The same view shown as the add-new button in the other branch. It sends the user on
            // to payment instead.
            Button ButtonReviewOrder = (Button) view.findViewById(R.id.ButtonReviewOrder);
            ButtonReviewOrder.setText("Review Order");
            ButtonReviewOrder.setLayoutParams(new LinearLayout.LayoutParams(widthScreen / 2, LinearLayout.LayoutParams.MATCH_PARENT));
            ButtonReviewOrder.setTextColor(getResources().getColor(R.color.colorWhite));
            ButtonReviewOrder.setBackgroundColor(getResources().getColor(R.color.colorBlack));

            ButtonReviewOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fr = new Checkout_payment();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.replace(R.id.checkout_main, fr);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });

            Button ButtonCancel = (Button) view.findViewById(R.id.ButtonCancel);
            ButtonCancel.setText("Cancel");
            ButtonCancel.setLayoutParams(new LinearLayout.LayoutParams(widthScreen / 3, LinearLayout.LayoutParams.MATCH_PARENT));
            ButtonCancel.setTextColor(getResources().getColor(R.color.black));
            ButtonCancel.setBackgroundColor(getResources().getColor(R.color.colorlightgray));


            ButtonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }
    }

    /**
     * Position and id are ignored. Tapping any address opens the new-address screen, replacing
     * checkout_main and adding to the back stack like the button handlers do.
     */
    private ListView.OnItemClickListener mcListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Fragment fr = new Checkout_shipping_list_new_address();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.checkout_main, fr);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };

    /**
     * Returns a container holding row empty children. A row of zero or less yields an empty
     * container. The orientation is not set, so LinearLayout's default applies.
     */
    public LinearLayout addSpace(View v, int row){
        LinearLayout linearEmptySpaceMain = new LinearLayout(v.getContext());
        for (int i = 0; i < row; i++) {
            LinearLayout linearEmptySpace = new LinearLayout(v.getContext());
            // The 20 is in pixels, so a row of 3 gives three children that are each 20 pixels tall
            // and as wide as their parent.
            LinearLayout.LayoutParams lparams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20);
            linearEmptySpace.setLayoutParams(lparams3);


            linearEmptySpaceMain.addView(linearEmptySpace);
        }
        return linearEmptySpaceMain;
    }

    /**
     * mCallback below is declared with this type, but no method shown here assigns or calls it.
     */
    public interface DataPassListener {
        public void passData(String data);
    }
    DataPassListener mCallback;

    /**
     * A callback shape that takes a Uri, the same parameter type onButtonPressed receives.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
