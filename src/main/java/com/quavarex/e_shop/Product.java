/*
 * Activity that only shows the activity_product layout and has no logic of its own.
 */
package com.quavarex.e_shop;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Product extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
    }
}
