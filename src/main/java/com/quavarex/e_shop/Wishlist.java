/*
 * Shows the wish list screen with an up arrow, and adds a right-aligned "Add all to bag" label to
 * the title bar in code.
 */
package com.quavarex.e_shop;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Wishlist extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wishlist);
        setTitle("Your wish list");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UIArrangement();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, simply goes back.
        onBackPressed();
        return true;
    }

    private void UIArrangement(){
        LinearLayout llTitleBar = (LinearLayout) findViewById(R.id.titleBar);
        llTitleBar.setGravity(Gravity.RIGHT);
        // Padding is in pixels: none on the left and 20 on the top, right and bottom.
        llTitleBar.setPadding(0, 20, 20, 20);
        TextView tvAddAll = new TextView(this);
        tvAddAll.setText("Add all to bag");
        llTitleBar.addView(tvAddAll);

    }
}
