/*
 * Shows past searches and a category list, and opens the catalog for whichever entry is tapped.
 * createSearchHistory rebuilds the whole list from the database each time it runs. It runs on
 * create and again on every resume, so new history appears after returning here. Taps pass the
 * choice to Catalog and LandingPage through their static fields as well as through an intent
 * extra. The options menu adds a search view that is already expanded.
 */
package com.quavarex.e_shop;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class SearchPage extends AppCompatActivity {
     String[] searchHistory;
     Menu menuMain;
     private MenuItem mItem = null;
     /**
      * Public static flag, set true on every resume and whenever a history entry is tapped.
      */
     public static boolean isHistory=true;
    public static final String EXTRA_MESSAGE = "com.quavarex.e_shop.SearchPage.MESSAGE";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_page);

        createSearchHistory();
        handleSearch();
    }

    /**
     * Builds, in order, a "Search History" header, one row per "searchhistory" record, a one-pixel
     * gray divider, a "Browse by Category" header and seven category rows.
     */
    public void createSearchHistory(){
        View line = new View(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                1);
        line.setBackgroundColor(getResources().getColor(R.color.colorgray));
        line.setLayoutParams(layoutParams);
        DBMyBagHelper db = new DBMyBagHelper(this);
        Cursor cur = db.getDataOrderModifyDate("searchhistory");
        LinearLayout searchView = (LinearLayout)findViewById(R.id.SearchTextViewLinearLayout);
        // Cleared first because this runs again on each resume; without it the rows would be
        // appended a second time.
        searchView.removeAllViews();
        TextView tvt = new TextView(this);
        tvt.setHeight(70);
        tvt.setText(Html.fromHtml("<font color=\"gray\"><b><medium>Search History</medium></b></font>"));
        searchView.addView(tvt);
        cur.moveToFirst();
        // Bounded by getCount, so an empty history leaves only the header; moveToNext at the end
        // of each pass advances to the next record.
        for(int x=0; x < cur.getCount(); x++){
            TextView tv = new TextView(this);
            tv.setHeight(70);
            tv.setText(Html.fromHtml("<b><big>"+cur.getString(cur.getColumnIndex("keyword"))+"</big></b>"));
            // Copied into a final local so each click listener keeps its own row's keyword after
            // the cursor has moved on.
            final String keyword = cur.getString(cur.getColumnIndex("keyword"));
            searchView.addView(tv);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The static fields carry the search to Catalog alongside the "keyword" extra.
                    Catalog.isFromSearchPage=true;
                    Catalog.searchQuery = keyword;
                    isHistory=true;
                    Intent intent = new Intent(v.getContext(), Catalog.class);
                    intent.putExtra("keyword",keyword);
                    startActivity(intent);
                }
            });
            cur.moveToNext();
        }
        cur.close();
        db.close();
        searchView.addView(line);
        TextView Category = new TextView(this);
        Category.setHeight(80);
        Category.setText(Html.fromHtml("<font color=\"gray\"><b><medium>Browse by Category</medium></b></font>"));
        searchView.addView(Category);
        // List order is display order; each label is uppercased into choose, which picks the
        // branch in the click handler.
        List<String> menu_array = Arrays.asList("Skin", "Eyes", "Lips", "Supplement","Hair", "Slimming", "Other");
        for (int i = 0; i < menu_array.size(); i++) {
            TextView menu_ = new TextView(this);
            menu_.setText(Html.fromHtml("<font color=\"gray\"><b><big>"+ menu_array.get(i)+"</big></b></font><br>"));
            final String choose = menu_array.get(i).toString().toUpperCase();

            View.OnClickListener menu_click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (choose == "NEW ARRIVAL") {
                        LandingPage.status_menu = "NewArrivals";
                        Intent i = new Intent(SearchPage.this, Catalog.class);
                        startActivity(i);

                    } else if (choose == "SALE") {
                        LandingPage.status_menu = "Sale";
                        Catalog.searchQuery = null;
                        LandingPage.category = null;
                        LandingPage.on_sale = true;
                        Intent i = new Intent(SearchPage.this, Catalog.class);
                        startActivity(i);
                    } else if (choose.equals("SKIN")) {
                        LandingPage.status_menu = "Category";
                        Catalog.searchQuery = null;
                        LandingPage.category = String.valueOf(6);
                        Intent i = new Intent(SearchPage.this, Catalog.class);
                        startActivity(i);
                    } else if (choose.equals("LIPS")) {
                        LandingPage.status_menu = "Category";
                        Catalog.searchQuery = null;
                        LandingPage.category = String.valueOf(7);
                        Intent i = new Intent(SearchPage.this, Catalog.class);
                        startActivity(i);
                    } else if (choose.equals("EYES")) {
                        LandingPage.status_menu = "Category";
                        Catalog.searchQuery = null;
                        LandingPage.category = String.valueOf(8);
                        Intent i = new Intent(SearchPage.this, Catalog.class);
                        startActivity(i);
                    } else if (choose.equals("HAIR")) {
                        LandingPage.status_menu = "Category";
                        Catalog.searchQuery = null;
                        LandingPage.category = String.valueOf(18);
                        Intent i = new Intent(SearchPage.this, Catalog.class);
                        startActivity(i);
                    } else if (choose.equals("SUPPLEMENT")) {
                        LandingPage.status_menu = "Category";
                        Catalog.searchQuery = null;
                        LandingPage.category = String.valueOf(12);
                        Intent i = new Intent(SearchPage.this, Catalog.class);
                        startActivity(i);
                    } else if (choose.equals("SLIMMING")) {
                        LandingPage.status_menu = "Category";
                        Catalog.searchQuery = null;
                        LandingPage.category = String.valueOf(20);
                        Intent i = new Intent(SearchPage.this, Catalog.class);
                        startActivity(i);
                    } else if (choose.equals("OTHER")) {
                        LandingPage.status_menu = "Category";
                        Catalog.searchQuery = null;
                        LandingPage.category = String.valueOf(9);
                        Intent i = new Intent(SearchPage.this, Catalog.class);
                        startActivity(i);
                    }
                }
            };
            menu_.setOnClickListener(menu_click);
            searchView.addView(menu_);
        }
    }
    public void createMenuList(){
        // Adds ten placeholder rows to the same layout without clearing it, so each call appends
        // ten more.
        for(int x=0; x < 10; x++){
            LinearLayout searchView = (LinearLayout)findViewById(R.id.SearchTextViewLinearLayout);
            TextView  tv = new TextView(this);
            tv.setText("Search historys");
            searchView.addView(tv);
        }
    }
    public void handleSearch(){
    }

    @Override
    public void onResume()
    {  // After a pause OR at startup
        // onResume also runs right after onCreate, so at startup the list is built twice, with the
        // second build replacing the first.
        super.onResume();
        isHistory = true;
        createSearchHistory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_bar_icon, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Attaches the searchable configuration declared for this activity's component to the
        // search view.
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));
        menu.findItem(R.id.action_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchView.setFocusable(true);
        // setIconified(false) opens the search field at once instead of showing only the icon.
        searchView.setIconified(false);
        // Catalog's flag is set as soon as the menu is built, before any query is typed.
        Catalog.isFromSearchPage = true;
        return super.onCreateOptionsMenu(menu);
    }
}
