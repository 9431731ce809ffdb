package com.quavarex.e_shop;

import static com.quavarex.e_shop.CatalogTest.catalog;
import static com.quavarex.e_shop.CatalogTest.landing;
import static com.quavarex.e_shop.CatalogTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Search queries reach Catalog and the history; SearchPage's rows open Catalog. */
public class SearchTest extends ShopTest {

    /**
     * The query travels in the SearchManager.QUERY extra, the standard key for search intents.
     */
    static Catalog search(String query) {
        return catalog(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    /** SearchPage's rows: heading, history, divider, heading, categories. */
    static List<TextView> searchPageRows(SearchPage page) {
        LinearLayout list = (LinearLayout) page.findViewById(R.id.SearchTextViewLinearLayout);
        List<TextView> rows = new ArrayList<>();
        // Children that are not TextViews are skipped, so only the text rows come back, in layout
        // order.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView) {
                rows.add((TextView) list.getChildAt(i));
            }
        }
        return rows;
    }

    static TextView row(SearchPage page, String text) {
        for (TextView tv : searchPageRows(page)) {
            // Text is trimmed before comparing, so padded rows still match; the first match wins,
            // and no match fails the test.
            if (tv.getText().toString().trim().equals(text)) {
                return tv;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static Catalog open(SearchPage page, String rowText) {
        row(page, rowText).performClick();
        // Takes the intent that the click started from the page's shadow and builds the Catalog
        // from it.
        return catalog(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void searchQueryIsListedAndKeptInHistoryWhoseRowSearchesAgain() throws Exception {
        landing();
        assertEquals("[[Honey Lip Balm RM 15.00, Matte Lipstick Ruby Red RM 29.00]]", rows(search("lip")).toString());

        SearchPage page = Robolectric.buildActivity(SearchPage.class).setup().get();
        Catalog again = open(page, "lip");
        // The history row hands its term on under the "keyword" extra.
        assertEquals("lip", again.getIntent().getStringExtra("keyword"));
        assertEquals("[[Honey Lip Balm RM 15.00, Matte Lipstick Ruby Red RM 29.00]]", rows(again).toString());
    }

    @Test
    public void hairCategoryRowListsHairProducts() throws Exception {
        landing();
        SearchPage page = Robolectric.buildActivity(SearchPage.class).setup().get();
        assertEquals("[[Hair Repair Conditioner RM 38.00, Argan Oil Shampoo RM 42.00]]", rows(open(page, "Hair")).toString());
    }

    @Test
    public void historyListsTheTenNewestSearchesNewestFirst() {
        landing();
        // Runs eleven searches, q0 to q10, and then repeats q3. The expected history is q3 first,
        // then q10 down to q1 with q2 kept and no second q3, ten entries in all, so q0 falls out.
        for (int i = 0; i <= 10; i++) {
            search("q" + i);
        }
        search("q3");
        List<String> shown = new ArrayList<>();
        for (TextView tv : searchPageRows(Robolectric.buildActivity(SearchPage.class).setup().get())) {
            shown.add(tv.getText().toString().trim());
        }
        // The first twelve rows are the history heading, ten entries and the category heading; the
        // category rows after them are not checked.
        assertEquals("[Search History, q3, q10, q9, q8, q7, q6, q5, q4, q2, q1, Browse by Category]",
                shown.subList(0, 12).toString());
    }

    @Test
    public void catalogWithoutNewTermRepeatsAnEarlierSearchWithSpaces() throws Exception {
        landing();
        assertEquals("[[Hydrating Face Serum RM 69.00]]", rows(search("face serum")).toString());
        // A bare intent carries neither a query nor a keyword, yet it lists the same product as
        // "face serum", so the earlier search, space included, is used again.
        assertEquals("[[Hydrating Face Serum RM 69.00]]", rows(catalog(new Intent())).toString());
    }
}
