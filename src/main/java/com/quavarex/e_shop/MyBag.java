/*
 * Shows the shopping bag stored in a local database as a screen built entirely in code: one row
 * per bag entry, then an optional coupon panel, the subtotal, the grand total and a checkout
 * button. UIarrangment clears the container and rebuilds everything. llContent adds each row's
 * price times quantity to subTotal, llSubTotal derives delivery cost and grandTotal from it, and
 * llGrandTotal displays that figure, so these must run in that order. Changing a quantity or
 * confirming a delete writes to the database and calls UIarrangment again. Two config entries,
 * read once in onCreate, decide whether the coupon panel and the wish-list link appear.
 */
package com.quavarex.e_shop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Activity whose views are all created in code inside the llMain container of activity_my_bag.
 */
public class MyBag extends AppCompatActivity {
    /**
     * Public and static, so it can be read without an instance; it is reset to zero at the start
     * of every rebuild and set in llSubTotal as subtotal plus shipping.
     */
    public static float grandTotal = 0;
    public static String consumerKey;
    /**
     * Sum of the quantity column over all bag rows, recounted on each rebuild and shown in the
     * subtotal label.
     */
    public static int totalItems = 0;
    /**
     * Zero when the subtotal reaches 150, otherwise the postage_fees integer resource; it is set
     * only in llSubTotal.
     */
    public static int shippingFees;

    /**
     * llContent alternates row backgrounds only while this holds 0 or 1; any other value matches
     * neither case, so rows get no background and the value stays as it is.
     */
    public int colorSwitch = 2;
    /**
     * Running sum of price × quantity over the rows built so far; llContent adds to it and
     * llSubTotal reads it, so it is complete only after every row is built.
     */
    float subTotal = 0;
    /**
     * The coupon labels are created fresh by llSubTotal on each rebuild and filled by the coupon
     * button's callbacks, so any rebuild hides a coupon shown before.
     */
    TextView tvCoupon;
    TextView tvCouponValue;
    TextView tvFreeDelivery = null;
    /**
     * Both default to true, so a missing or unrecognised config value keeps the coupon panel and
     * the wish-list link shown.
     */
    Boolean couponEnable = true, wishListEnable=true;

    /**
     * "#.00" always prints two decimals but no leading zero: 25 becomes "25.00" and 0.5 becomes
     * ".50".
     */
    final DecimalFormat df = new DecimalFormat("#.00");
    /**
     * Helper for the bag table; UIarrangment replaces it on each rebuild, llContent reads product
     * rows through it while rows are built, and the delete dialog uses it.
     */
    DBMyBagHelper mydb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bag);
        setTitle("My Bag");
        // The config flags are read before the first build because UIarrangment consults
        // couponEnable and llContent consults wishListEnable.
        getCoupon();
        getWishList();
        UIarrangment();
    }

    /**
     * Reads the "coupon" config row and upper-cases its value, so "on", "On" and "ON" all enable
     * the panel; any other value, or no row, leaves couponEnable unchanged.
     */
    private void getCoupon() {
        DBMyBagHelper mydb = new DBMyBagHelper(this);
        Cursor cp = mydb.getConfigValueByName("coupon");

        if ((cp != null && cp.moveToFirst())) {
            String status = cp.getString(cp.getColumnIndex("value"));

            if (status.toUpperCase().equals("ON")) {
                couponEnable = true;
            } else if (status.toUpperCase().equals("OFF")) {
                couponEnable = false;
            }
        }
        cp.close();
        mydb.close();
    }
    /**
     * Works like getCoupon but for the "wishlist" entry, which controls whether each row shows the
     * "Keep in wish list" link.
     */
    private void getWishList() {
        DBMyBagHelper mydb = new DBMyBagHelper(this);
        Cursor cp = mydb.getConfigValueByName("wishlist");
        if ((cp != null && cp.moveToFirst())) {
            String status = cp.getString(cp.getColumnIndex("value"));

            if (status.toUpperCase().equals("ON")) {
                wishListEnable = true;
            } else if (status.toUpperCase().equals("OFF")) {
                wishListEnable=false;
            }
        }
        cp.close();
        mydb.close();
    }

    /**
     * Android calls onResume after onCreate and whenever the screen returns to the foreground, so
     * the layout is reinflated and rebuilt from the database each time, picking up bag changes
     * made on other screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        setContentView(R.layout.activity_my_bag);
        setTitle("My Bag");
        UIarrangment();
    }

    /**
     * Rebuilds the whole screen from scratch: clears the container, zeroes the totals, adds the
     * title and one row per bag entry, then either the coupon, subtotal, grand total and checkout
     * sections or an empty-bag message.
     */
    public void UIarrangment() {
        LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
        // Removing the old views first keeps repeat calls from stacking a second copy of the bag
        // under the first.
        llMain.removeAllViews();
        // The totals must be zeroed here because llContent only ever adds to subTotal and the loop
        // below only adds to totalItems.
        grandTotal = 0;
        subTotal = 0;
        totalItems=0;

        mydb = new DBMyBagHelper(this);
        llMain.addView(llTitle());
        ArrayList<Cursor> bag = new ArrayList<>();
        Cursor rs = mydb.getData("mybag");
        bag.add(rs);
        boolean HaveProducts = false;
        // moveToFirst returns false for an empty table, which leaves HaveProducts false and leads
        // to the empty-bag view. Example: two rows with quantities 2 and 3 add two rows to the
        // screen and make totalItems 5.
        if ((bag != null && rs.moveToFirst())) {
            do {
                int mybagid = rs.getInt(rs.getColumnIndex("id"));
                int quantity = rs.getInt(rs.getColumnIndex("quantity"));
                // llContent runs while the cursor and mydb are still open, and it reads the
                // product row through mydb as well.
                llMain.addView(llContent(mybagid, quantity));
                totalItems += quantity;
                HaveProducts = true;
            } while (rs.moveToNext());
        }
        rs.close();
        mydb.close();
        // The totals sections are built after the loop so that subTotal and totalItems already
        // include every row.
        if (HaveProducts) {
            if (couponEnable) {
                llMain.addView(llCoupon());
            }
            // llSubTotal must come before llGrandTotal because it sets grandTotal, which
            // llGrandTotal only formats.
            llMain.addView(llSubTotal());
            // Adds one 20-pixel spacer between the subtotal and the grand total; the loop below
            // adds three before the checkout button.
            for (int i = 0; i < 1; i++) {
                LinearLayout linearEmptySpace = new LinearLayout(this);
                linearEmptySpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
                llMain.addView(linearEmptySpace);
            }
            llMain.addView(llGrandTotal());
            for (int i = 0; i < 3; i++) {
                LinearLayout linearEmptySpace = new LinearLayout(this);
                linearEmptySpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
                llMain.addView(linearEmptySpace);
            }
            llMain.addView(llCheckout());

        } else {
            ImageButton b1 = new ImageButton(this);
            b1.setImageDrawable(getResources().getDrawable(R.drawable.ic_shopping_cart));
            b1.setBackgroundColor(getResources().getColor(R.color.white));
            TextView tvEmpty = new TextView(this);
            tvEmpty.setText(Html.fromHtml("<b><big>Your bag is empty</big></b>"));
            tvEmpty.setGravity(Gravity.CENTER);
            llMain.addView(b1);
            llMain.addView(tvEmpty);
        }
    }

    /**
     * Gray header strip with a white "Review your bag" label.
     */
    public LinearLayout llTitle() {
        LinearLayout llTitle = new LinearLayout(this);
        TextView tv =new TextView(this);

        tv.setText("Review your bag");
        tv.setTextSize(17);
        tv.setTextColor(Color.WHITE);

        llTitle.addView(tv);
        llTitle.setBackgroundColor(getResources().getColor(R.color.colorgray));
        return llTitle;
    }

    /**
     * Builds the bag row for the given id. The left column holds the image, the share link and the
     * optional wish-list link; the right column holds the delete icon, name, price and a quantity
     * spinner. Side effects: adds price × quantitys to subTotal, and flips colorSwitch when it is
     * 0 or 1.
     */
    public LinearLayout llContent(final int ID, int quantitys) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int widthScreen = metrics.widthPixels;
        final int heightScreen = metrics.heightPixels;

        LinearLayout llContent = new LinearLayout(this);
        RelativeLayout llContentX = new RelativeLayout(this);
        llContentX.setGravity(Gravity.START);
        llContent.setPadding(10, 10, 10, 10);

        switch (colorSwitch) {
            case 0:
                llContent.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                colorSwitch = 1;
                break;
            case 1:
                llContent.setBackgroundColor(getResources().getColor(R.color.colorlightgray));
                colorSwitch = 0;
                break;
        }

        //view certain product details
        Cursor rs = mydb.getData(ID);
        // Expects the id to exist; only the first row of the result is read.
        rs.moveToFirst();

        String imageUrl = rs.getString(rs.getColumnIndex("image"));
        String productId = rs.getString(rs.getColumnIndex("productid"));
        String productName = rs.getString(rs.getColumnIndex("productname"));
        // The quantity stored in the product row drives the spinner, while the quantitys argument
        // from UIarrangment's cursor drives the subtotal.
        final int quantity = Integer.parseInt(rs.getString(rs.getColumnIndex("quantity")));
        String price = rs.getString(rs.getColumnIndex("price"));
        final String link = rs.getString(rs.getColumnIndex("link"));
        // Price is stored as text and parsed as a float: price "12.50" with quantity 2 adds 25.0
        // to subTotal.
        subTotal += Float.parseFloat(price) * quantitys;


        if (!rs.isClosed()) {
            rs.close();
        }

        LinearLayout llContent2 = new LinearLayout(this);//image and share
        LinearLayout llContent3 = new LinearLayout(this);//title
        LinearLayout llContentDelete = new LinearLayout(this);

        llContent2.setOrientation(LinearLayout.VERTICAL);
        llContent3.setOrientation(LinearLayout.VERTICAL);
        // The columns take 40% and 60% of the screen width and half its height; the image below
        // gets 70% of that height. For example, a 1080×1920 screen gives a 432×672 image.
        llContent2.setLayoutParams(new LinearLayout.LayoutParams((int) (widthScreen * 0.4), (int) (heightScreen * 0.5)));
        llContent3.setLayoutParams(new LinearLayout.LayoutParams((int) (widthScreen * 0.6), (int) (heightScreen * 0.5)));
        llContentDelete.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 30));
        llContent2.setGravity(Gravity.CENTER_VERTICAL);
        llContentDelete.setPadding(0, 0, 60, 0);

        //image inside llContent2
        ImageView picShare = new ImageView(this);
        LinearLayoutCompat.LayoutParams img_param = new LinearLayoutCompat.LayoutParams((int) (widthScreen * 0.4), (int) (heightScreen * 0.5 * 0.7));
        picShare.setLayoutParams(img_param);

        //delete in llCOntent3
        final TextView tvdeleteButton = new TextView(this);

        tvdeleteButton.setGravity(Gravity.CENTER_VERTICAL);
        llContentDelete.setGravity(Gravity.RIGHT);
        Drawable deleteButton = getResources().getDrawable(R.drawable.ic_delete_big);
        // setCompoundDrawables draws the icon at the drawable's own bounds, so the bounds are set
        // first, here to 50×50 pixels.
        deleteButton.setBounds(0, 0, 50, 50);
        tvdeleteButton.setCompoundDrawables(deleteButton, null, null, null);

        // A long press only shows a hint; a normal tap opens the confirmation dialog.
        tvdeleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(v.getContext(), "Delete this item from your bag", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        tvdeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteProductFromBag(ID);
            }
        });
        llContentDelete.addView(tvdeleteButton);
        llContent3.addView(llContentDelete);

        //share inside llCOntent2
        final TextView tvContent2 = new TextView(this);
        tvContent2.setHeight(50);
        tvContent2.setGravity(Gravity.CENTER_VERTICAL);
        Drawable image = getResources().getDrawable(R.drawable.ic_share);
        image.setBounds(0, 0, 50, 50);
        tvContent2.setCompoundDrawables(image, null, null, null);
        tvContent2.setText(Html.fromHtml("<b> Share with friend</b>"));

        // Sends the product link as plain text through the system chooser, so the user picks the
        // app that shares it.
        tvContent2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hello, check out this product i found: " + link);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share"));
            }
        });

        //wishlist inside llContent2
        final TextView tvContent3 = new TextView(this);
        tvContent3.setHeight(60);
        tvContent3.setGravity(Gravity.CENTER_VERTICAL);
        Drawable img = getResources().getDrawable(R.drawable.ic_hearts);
        // ScaleDrawable.getDrawable returns the wrapped drawable itself, so the icon's size comes
        // from the bounds set on the next line.
        img = new ScaleDrawable(img, 0, 50, 50).getDrawable();
        img.setBounds(0, 0, 50, 50);
        tvContent3.setCompoundDrawables(img, null, null, null);
        tvContent3.setText(Html.fromHtml("<b> Keep in wish list</b>"));

        //add content to image/share
        Picasso.with(this)
                .load(imageUrl)
                .noFade()
                .placeholder(R.drawable.progress_spinner)
                .into(picShare);

        // picShare is filled by the Picasso request above, which shows progress_spinner until the
        // image loads and skips the fade-in.
        llContent2.addView(picShare);

        llContent2.addView(tvContent2);
        // The wish-list link appears only when the wishlist config entry allows it.
        if (wishListEnable) {
            llContent2.addView(tvContent3);
        }

        //empty space
        for (int i = 0; i < 0; i++) {
            LinearLayout linearEmptySpace = new LinearLayout(this);
            linearEmptySpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 10));
            llContent2.addView(linearEmptySpace);
        }

        for (int i = 0; i < 0; i++) {
            LinearLayout linearEmptySpace = new LinearLayout(this);
            linearEmptySpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
            llContent2.addView(linearEmptySpace);
        }

        //llcontent3 for product name, price and quantity
        final TextView tvProductName = new TextView(this);

        llContent3.setPadding(30, 0, 0, 0);
        //view product name and price.
        DBMyBagHelper mydb = new DBMyBagHelper(this);
        if (mydb.numberOfRows() > 0) {
            tvProductName.setText(Html.fromHtml("<b>" + productName + "</b>" + "<br>RM" + price));
        }
        mydb.close();

        //creating spinner
        LinearLayout llQuantity = new LinearLayout(this);
        TextView tvQuantity = new TextView(this);
        tvQuantity.setText(Html.fromHtml("<b>Quantity </b>"));
        tvQuantity.setTextIsSelectable(false);
        llQuantity.addView(tvQuantity);

        //custom spinner
        MyViewController viewController = new MyViewController(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 5, 0, 5);
        final Spinner spin = viewController.getSpinner();
        String[] listSize;
        final int lastSelectedItem;

        // The spinner offers 1 to 9; a stored quantity above 9 is appended as a tenth entry so
        // that it can be shown as selected. For example, 12 gives entries 1–9 plus "12" at index
        // 9.
        if (quantity <= 9) {
            listSize = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9"};

        } else {
            listSize = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", String.valueOf(quantity)};
        }

        ArrayAdapter adapter = viewController.getAdapter(
                android.R.layout.simple_spinner_dropdown_item,
                listSize);
        spin.setAdapter(adapter);

        //setting which item selected
        int selectedIndex = getArrayIndex(listSize, String.valueOf(quantity));
        spin.setSelection(selectedIndex, true);
        //setting spin id
        spin.setId(Integer.parseInt(productId));
        // This is the quantity shown when the row was built. The listener compares it with the
        // selected entry, so a selection equal to the stored quantity does not write to the
        // database or trigger another rebuild.
        lastSelectedItem = Integer.parseInt(spin.getSelectedItem().toString());


        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                // The listener reads the quantity from the selected entry, so a tenth entry such
                // as "12" gives 12.
                int selectedQuantity = Integer.parseInt(listSize[position]);
                if (lastSelectedItem != selectedQuantity) {
                    DBMyBagHelper mydb = new DBMyBagHelper(view.getContext());

                    // Only a successful update rebuilds the screen; the rebuild recomputes all
                    // totals and replaces this row with a fresh spinner and listener.
                    if (mydb.updateQuantity(spin.getId(), selectedQuantity)) {
                        UIarrangment();
                    }
                    mydb.close();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        llQuantity.addView(spin);

        //add content
        llContent3.addView(tvProductName);
        for (int i = 0; i < 2; i++) {
            LinearLayout linearEmptySpace = new LinearLayout(this);
            linearEmptySpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
            llContent3.addView(linearEmptySpace);
        }
        llContent3.addView(llQuantity);


        llContentX.addView(llContent2);

        llContent.addView(llContentX);
        llContent.addView(llContent3);
        return llContent;
    }

    /**
     * Linear search that returns the first index whose entry equals value, or -1 when the value is
     * absent or the array is empty.
     */
    public int getArrayIndex(String[] arr, String value) {
        int k = -1;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].toString().equals(value)) {
                k = i;
                break;
            }
        }
        return k;
    }

    /**
     * Coupon panel made of an explanation, a text field 40% of the screen wide and a submit
     * button.
     */
    public LinearLayout llCoupon() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int widthScreen = metrics.widthPixels;

        final LinearLayout llCoupon = new LinearLayout(this);
        LinearLayout llCoupon2 = new LinearLayout(this);
        llCoupon.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llCoupon_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llCoupon.setBackgroundColor(getResources().getColor(R.color.colorgainsboro));
        llCoupon.setLayoutParams(llCoupon_param);
        llCoupon.setPadding(10, 20, 10, 20);

        LinearLayout.LayoutParams coupon_param1 = new LinearLayout.LayoutParams((int) (widthScreen * 0.4), LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView tv = new TextView(this);
        final EditText tb = new EditText(this);
        tb.setLayoutParams(coupon_param1);

        tv.setText(Html.fromHtml("<b>Got discount coupon? Enter it here. If you remove product from bag, you need to enter the coupon again.</b><br>"));
        tv.setTextSize(15);
        // The field starts non-focusable, so building the screen does not move focus into it. The
        // first touch makes it focusable, and returning false lets that touch continue to the
        // EditText so it takes focus.
        tb.setFocusable(false);
        tb.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        final ImageButton btn = new ImageButton(this);
        btn.setImageResource(R.drawable.ic_right1);
        btn.setBackgroundColor(getResources().getColor(R.color.colorgainsboro));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the typed code and the button view to HttpRequest.getCoupon; the success
                // callback reads the coupon JSON from the view's tag.
                HttpRequest http = new HttpRequest();
                http.getCoupon(getApplicationContext(),tb.getText().toString(), v, new MyEventListener() {
                    public void onEventCompleted(View views) {
                        JSONObject coupon = (JSONObject) views.getTag();
                        tvCoupon.setText("Coupon " + coupon.optString("code"));
                        // Percent coupons show the amount followed by "%", so amount "10" gives
                        // "10%"; other types show "RM 10". This only sets labels and leaves
                        // grandTotal unchanged.
                        tvCouponValue.setText(coupon.optString("discount_type").equals("percent") ? coupon.optString("amount") + "%" : "RM " + coupon.optString("amount"));
                    }

                    public void onEventFailed(View views) {
                        tvCoupon.setText("Coupon " + tb.getText().toString() + " is not valid");
                        tvCouponValue.setText("");
                    }
                });

                // The labels become visible as soon as the button is pressed; their text comes
                // from whichever callback fires.
                tvCoupon.setVisibility(View.VISIBLE);
                tvCouponValue.setVisibility(View.VISIBLE);
            }
        });
        llCoupon2.addView(tb);
        llCoupon2.addView(btn);

        llCoupon.addView(tv);
        llCoupon.addView(llCoupon2);

        return llCoupon;
    }

    /**
     * Builds the subtotal block, creates the coupon labels, and decides the delivery cost and
     * grandTotal from subTotal.
     */
    public LinearLayout llSubTotal() {
        // The fields are reassigned on every call, so the coupon callbacks write to the labels of
        // the latest build.
        tvCoupon = new TextView(this);
        tvCouponValue = new TextView(this);


        final LinearLayout llSubTotal = new LinearLayout(this);
        RelativeLayout llSubTotal2 = new RelativeLayout(this);
        LinearLayout llSubTotal3 = new LinearLayout(this);
        LinearLayout llSubTotal4 = new LinearLayout(this);

        llSubTotal.setBackgroundColor(getResources().getColor(R.color.colorlightgreen));
        llSubTotal.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        final TextView tvSubTotal = new TextView(this);
        TextView tvSubTotalValue = new TextView(this);
        TextView tvDeliveryCost = new TextView(this);
        TextView tvDeliveryCostValue = new TextView(this);

        tvSubTotal.setTextSize(18);
        tvSubTotalValue.setTextSize(18);
        tvDeliveryCost.setTextSize(18);
        tvDeliveryCostValue.setTextSize(18);

        llSubTotal.setPadding(40, 30, 40, 10);
        tvCoupon.setTextSize(18);
        tvCouponValue.setTextSize(18);

        tvSubTotal.setLayoutParams(param);
        tvSubTotalValue.setLayoutParams(param);
        tvDeliveryCost.setLayoutParams(param);
        tvDeliveryCostValue.setLayoutParams(param);
        tvCoupon.setLayoutParams(param);
        tvCouponValue.setLayoutParams(param);

        tvSubTotal.setGravity(Gravity.LEFT);
        tvSubTotalValue.setGravity(Gravity.RIGHT);
        tvDeliveryCost.setGravity(Gravity.LEFT);
        tvDeliveryCostValue.setGravity(Gravity.RIGHT);
        tvCoupon.setGravity(Gravity.LEFT);
        tvCouponValue.setGravity(Gravity.RIGHT);
        // INVISIBLE keeps the coupon line's space in the layout while it is hidden, so showing a
        // coupon does not shift the block.
        tvCoupon.setVisibility(View.INVISIBLE);
        tvCouponValue.setVisibility(View.INVISIBLE);


        tvSubTotal.setText("Subtotal (" + totalItems + " item)");
        tvSubTotalValue.setText("RM " + df.format(subTotal));
        tvDeliveryCost.setText("Delivery cost");
        // Delivery is free from 150 upward: a subtotal of 150.00 gives grandTotal 150.00 and
        // shippingFees 0, while 149.99 adds the postage_fees resource to both grandTotal and
        // shippingFees.
        if (subTotal >= 150) {
            tvDeliveryCostValue.setText("Free");
            grandTotal = subTotal + 0;
            shippingFees = 0;
        } else {
            tvDeliveryCostValue.setText("RM " + this.getResources().getInteger(R.integer.postage_fees));
            grandTotal = subTotal + this.getResources().getInteger(R.integer.postage_fees);
            shippingFees = this.getResources().getInteger(R.integer.postage_fees);
        }

        llSubTotal2.addView(tvSubTotal);
        llSubTotal2.addView(tvSubTotalValue);
        llSubTotal3.addView(tvDeliveryCost);
        llSubTotal3.addView(tvDeliveryCostValue);

        llSubTotal4.addView(tvCoupon);
        llSubTotal4.addView(tvCouponValue);

        llSubTotal.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        llSubTotal.addView(llSubTotal2);
        llSubTotal.addView(llSubTotal3);
        llSubTotal.addView(llSubTotal4);//coupon

        return llSubTotal;
    }

    /**
     * Shows grandTotal underlined with "RM"; it displays only what llSubTotal last computed.
     */
    public LinearLayout llGrandTotal() {

        final LinearLayout llGrandTotal = new LinearLayout(this);

        llGrandTotal.setBackgroundColor(getResources().getColor(R.color.colorlightgreen));
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        TextView tvllGrandTotal = new TextView(this);
        TextView tvllGrandTotalValue = new TextView(this);
        tvllGrandTotal.setText("Grand Total");
        tvllGrandTotalValue.setText(Html.fromHtml("<u>RM " + df.format(grandTotal) + "</u>"));
        tvllGrandTotal.setGravity(Gravity.LEFT);
        tvllGrandTotalValue.setGravity(Gravity.RIGHT);
        tvllGrandTotal.setLayoutParams(param);
        tvllGrandTotalValue.setLayoutParams(param);
        tvllGrandTotal.setTextSize(18);
        tvllGrandTotalValue.setTextSize(18);

        llGrandTotal.setPadding(40, 30, 40, 30);

        llGrandTotal.addView(tvllGrandTotal);
        llGrandTotal.addView(tvllGrandTotalValue);

        return llGrandTotal;
    }

    /**
     * The button opens Checkout when the "Islogin" preference is true; otherwise it shows a toast
     * and opens the login screen. A missing preference counts as logged out.
     */
    public LinearLayout llCheckout() {

        LinearLayout llCheckout = new LinearLayout(this);

        llCheckout.setBackgroundColor(getResources().getColor(R.color.colorlightgreen));
        llCheckout.setOrientation(LinearLayout.VERTICAL);

        Button btnCheckOut = new Button(this);
        btnCheckOut.setText("Checkout");
        btnCheckOut.setTextColor(getResources().getColor(R.color.colorWhite));
        btnCheckOut.setBackgroundColor(getResources().getColor((R.color.colorBlack)));
        btnCheckOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(v.getContext());
                boolean logedIn = sharedPreferences.getBoolean("Islogin", false);

                if (logedIn) {
                    Intent intent = new Intent(v.getContext(), Checkout.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(v.getContext(), "not login", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(v.getContext(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });


        llCheckout.addView(btnCheckOut);

        return llCheckout;
    }

    //end of create layout*********************************************************************************
    public void DeleteProductFromBag(final int ID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete From Bag");
        builder.setMessage("Are you sure to delete this product from bag?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Uses the helper from the latest UIarrangment and closes it after the delete.
                mydb.deleteBag(ID);
                mydb.close();
                LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
                llMain.postInvalidate();
                dialog.dismiss();
                // The rebuild re-reads the bag, so the deleted row and its share of the totals
                // disappear.
                UIarrangment();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
