package com.quavarex.e_shop;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * Builds the plain views that MyBag and the new-address form create in code.
 */
public class MyViewController {
    private Context context;

    public MyViewController(Context context) {
        this.context = context;
    }

    public Spinner getSpinner() {
        return new Spinner(context);
    }

    public ArrayAdapter<String> getAdapter(int layout, String[] items) {
        return new ArrayAdapter<String>(context, layout, items);
    }
}
