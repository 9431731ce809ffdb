/*
 * Robolectric tests that drive Catalog and its fragments against the shop served on 127.0.0.1.
 * Catalog shows one fragment at a time in R.id.catalog_list: shownFragment reads it, products
 * finds the product grid inside it, and rows turns that grid into one list of "name RM price"
 * strings per grid row, waiting first until the grid has children. Tests reach Catalog through a
 * keyword extra or the home drawer, tap an item's image to open ProductGallery, go on to
 * ProductInfo, and read the mybag table through quantityInBag. Some tests first call editShop with
 * a pattern and its replacement to change what the shop replies.
 */
package com.quavarex.e_shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import layout.CatalogList;
import layout.ProductGallery;
import layout.ProductInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Catalog, product gallery, product info, wish list and product screen. */
public class CatalogTest extends ShopTest {

    static LandingPage landing() {
        // setup runs the whole create, start and resume sequence before the activity is returned.
        return Robolectric.buildActivity(LandingPage.class).setup().get();
    }

    static Catalog catalog(Intent intent) {
        return Robolectric.buildActivity(Catalog.class, intent).setup().get();
    }

    static Fragment shownFragment(Catalog c) {
        // The fragment that fills the catalog_list container at this moment; it changes from
        // CatalogList to ProductGallery to ProductInfo as the tests tap.
        return c.getFragmentManager().findFragmentById(R.id.catalog_list);
    }

    /** Waits for the listed products and gives "name RM price" per product, row by row. */
    static List<List<String>> rows(Catalog c) throws Exception {
        // Waits through idleUntil until the grid has a child, so the list has arrived before it is
        // read.
        idleUntil(() -> products(c).getChildCount() > 0);
        List<List<String>> rows = new ArrayList<>();
        ViewGroup list = products(c);
        for (int r = 0; r < list.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) list.getChildAt(r);
            List<String> items = new ArrayList<>();
            for (int i = 0; i < row.getChildCount(); i++) {
                ViewGroup item = (ViewGroup) row.getChildAt(i);
                // Each item's second child is its label; newlines become spaces, so "Hydrating
                // Face Serum\nRM 69.00" is read as one string.
                items.add(((TextView) item.getChildAt(1)).getText().toString().replace('\n', ' '));
            }
            rows.add(items);
        }
        return rows;
    }

    static ViewGroup products(Catalog c) {
        ViewGroup area = (ViewGroup) shownFragment(c).getView().findViewById(R.id.linearHorizontalCatalog);
        // With no child yet, the area itself is returned, so the wait in rows sees zero children;
        // once loaded, its first child is the grid, whose children are the rows.
        return area.getChildCount() == 0 ? area : (ViewGroup) area.getChildAt(0);
    }

    static Catalog listFromDrawer(LandingPage home, int item) {
        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        // Calls the drawer listener directly instead of clicking the menu.
        home.onNavigationItemSelected(nav.getMenu().findItem(item));
        Intent started = shadowOf(home).getNextStartedActivity();
        // Checks that the drawer started Catalog before building Catalog from that same intent,
        // extras included.
        assertEquals(Catalog.class.getName(), started.getComponent().getClassName());
        return catalog(started);
    }

    @Test
    public void catalogListsProductsTwoToARowForKeywordAndDrawerSelections() throws Exception {
        LandingPage home = landing();
        List<List<String>> byKeyword = rows(catalog(new Intent(home, Catalog.class).putExtra("keyword", "serum")));
        // One matching product gives one row holding one item.
        assertEquals("[[Hydrating Face Serum RM 69.00]]", byKeyword.toString());

        List<List<String>> sale = rows(listFromDrawer(home, R.id.Sale));
        // Four sale products fill two rows of two; only their presence is checked, not their
        // order.
        assertEquals(2, sale.size());
        assertEquals(2, sale.get(0).size());
        for (String p : new String[]{"Hydrating Face Serum RM 69.00", "Matte Lipstick Ruby Red RM 29.00",
                "Precision Eyeliner Pen RM 25.00", "Vitamin C 1000mg RM 48.00"}) {
            assertTrue(sale.toString(), sale.toString().contains(p));
        }
        String fresh = rows(listFromDrawer(home, R.id.NewArrivals)).toString();
        assertTrue(fresh, fresh.contains("Honey Lip Balm") && fresh.contains("Makeup Brush Set"));
        // New arrivals must hold the newer products and leave out the sun cream.
        assertFalse(fresh, fresh.contains("Daily Sun Cream"));
        assertEquals("[[Hair Repair Conditioner RM 38.00, Argan Oil Shampoo RM 42.00]]",
                rows(listFromDrawer(home, R.id.Hair)).toString());
    }

    @Test
    public void failedRequestSaysNoProductForKeyword() throws Exception {
        // Once ck_stub_key is replaced by ck_revoked, the keyword request fails, and the expected
        // toast names the keyword.
        editShop("ck_stub_key", "ck_revoked");
        landing();
        catalog(new Intent().putExtra("keyword", "serum"));
        idleUntil(() -> ("No product for serum").equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Lists "serum" and taps its product. */
    static Catalog gallery() throws Exception {
        landing();
        Catalog c = catalog(new Intent().putExtra("keyword", "serum"));
        rows(c);
        // Grid row 0, item 0, then its first child: the image button whose click opens
        // ProductGallery.
        ImageButton image = (ImageButton) ((ViewGroup) ((ViewGroup) products(c).getChildAt(0)).getChildAt(0)).getChildAt(0);
        image.performClick();
        idleUntil(() -> shownFragment(c) instanceof ProductGallery);
        return c;
    }

    static int quantityInBag(Catalog c, String productId) {
        Cursor cur = new DBMyBagHelper(c).getReadableDatabase()
                .rawQuery("select quantity from mybag where productid=?", new String[]{productId});
        // Reads the first matching row; a product that is not in the bag counts as quantity 0.
        return cur.moveToFirst() ? cur.getInt(0) : 0;
    }

    @Test
    public void productGalleryShowsProductSharesAndAddsToBag() throws Exception {
        Catalog c = gallery();
        View g = shownFragment(c).getView();
        assertEquals("Hydrating Face Serum RM 69.00",
                ((TextView) g.findViewById(R.id.productTitle)).getText().toString().replace('\n', ' ').trim().replaceAll(" +", " "));
        ViewPagerEx slides = (ViewPagerEx) g.findViewById(R.id.slider).findViewById(R.id.daimajia_slider_viewpager);
        // getRealCount counts the slides without the repeated pages the infinite adapter adds,
        // here the product's three images.
        assertEquals(3, ((InfinitePagerAdapter) slides.getAdapter()).getRealCount());

        g.findViewById(R.id.shareButton).performClick();
        // Sharing starts a chooser; the ACTION_SEND intent sits inside its EXTRA_INTENT.
        Intent send = shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/product/hydrating-face-serum/"));

        g.findViewById(R.id.buttonAddToBag).performClick();
        assertEquals("Added to bag", ShadowToast.getTextOfLatestToast());
        // Two taps must leave quantity 2 for product 101.
        g.findViewById(R.id.buttonAddToBag).performClick();
        assertEquals(2, quantityInBag(c, "101"));

        // Back from the gallery must bring the CatalogList back and make it visible.
        c.onBackPressed();
        idleUntil(() -> shownFragment(c) instanceof CatalogList && shownFragment(c).isVisible());
    }

    @Test
    public void productInfoShowsDetailsAndAddsToBag() throws Exception {
        Catalog c = gallery();
        shownFragment(c).getView().findViewById(R.id.infoButton).performClick();
        idleUntil(() -> shownFragment(c) instanceof ProductInfo);
        LinearLayout content = (LinearLayout) shownFragment(c).getView().findViewById(R.id.contentTextViewLinearLayout);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < content.getChildCount(); i++) {
            // Every child of the content layout is read as a TextView, each text followed by "|".
            text.append(((TextView) content.getChildAt(i)).getText()).append('|');
        }
        String shown = text.toString();
        for (String part : new String[]{"Hydrating Face Serum", "RM 69.00", ProductInfo.sell, ProductInfo.sell2,
                ProductInfo.sell3, "Light serum for soft skin."}) {
            assertTrue(shown, shown.contains(part));
        }
        // The last child of the content layout is the add-to-bag control.
        content.getChildAt(content.getChildCount() - 1).performClick();
        assertEquals("Added to bag", ShadowToast.getTextOfLatestToast());
        assertEquals(1, quantityInBag(c, "101"));
    }

    @Test
    public void wishlistShowsAddAllAndUpGoesBack() {
        Wishlist w = Robolectric.buildActivity(Wishlist.class).setup().get();
        // The wish list shows its title, ends its title bar with "Add all to bag", and finishes on
        // the Up (home) menu item.
        assertEquals("Your wish list", w.getTitle().toString());
        LinearLayout bar = (LinearLayout) w.findViewById(R.id.titleBar);
        assertEquals("Add all to bag", ((TextView) bar.getChildAt(bar.getChildCount() - 1)).getText().toString());
        shadowOf(w).clickMenuItem(android.R.id.home);
        assertTrue(w.isFinishing());
    }

    @Test
    public void productInflatesItsLayout() {
        // setup runs the full lifecycle before the content view is read.
        Product p = Robolectric.buildActivity(Product.class).setup().get();
        ViewGroup content = (ViewGroup) p.findViewById(android.R.id.content);
        // Product's only view is activity_product's vertical LinearLayout
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) content.getChildAt(0)).getOrientation());
    }

    /**
     * row and item index into the grid; each item's first child is its image button.
     */
    static void tap(Catalog c, int row, int item) {
        ((ViewGroup) ((ViewGroup) products(c).getChildAt(row)).getChildAt(item)).getChildAt(0).performClick();
    }

    @Test
    public void recreatedCatalogKeepsOneListWhoseProductOpens() throws Exception {
        landing();
        // Built and resumed with the keyword, then loaded once before the activity is recreated.
        ActivityController<Catalog> controller = Robolectric.buildActivity(Catalog.class,
                new Intent().putExtra("keyword", "serum")).setup();
        rows(controller.get());
        // recreate destroys and rebuilds the activity with its saved state; the count below checks
        // that restoring does not add a second CatalogList.
        Catalog c = controller.recreate().get();
        assertEquals("[[Hydrating Face Serum RM 69.00]]", rows(c).toString());
        int lists = 0;
        for (Fragment f : c.getFragmentManager().getFragments()) {
            if (f instanceof CatalogList) lists++;
        }
        assertEquals(1, lists);
        // The product in the restored list must still open its gallery.
        tap(c, 0, 0);
        idleUntil(() -> shownFragment(c) instanceof ProductGallery);
    }

    @Test
    public void productWithNoImagesIsListedAndBaggedWithoutAnotherProductsImage() throws Exception {
        // Empties product 108's image list, so the second Hair item has no image.
        editShop("\\[\"p108_1\", \"p108_2\"\\]", "[]");
        Catalog c = listFromDrawer(landing(), R.id.Hair);
        assertEquals("[[Hair Repair Conditioner RM 38.00, Argan Oil Shampoo RM 42.00]]", rows(c).toString());
        // Item 0's gallery is opened first, so the image-less item 1 is shown right after a
        // product that has images.
        tap(c, 0, 0);
        idleUntil(() -> shownFragment(c) instanceof ProductGallery);
        c.onBackPressed();
        tap(c, 0, 1);
        idleUntil(() -> shownFragment(c) instanceof ProductGallery);
        shownFragment(c).getView().findViewById(R.id.buttonAddToBag).performClick();
        Cursor cur = new DBMyBagHelper(c).getReadableDatabase()
                .rawQuery("select image from mybag where productid=?", new String[]{"108"});
        assertTrue(cur.moveToFirst());
        // The stored image must be null rather than a picture from the product opened before.
        assertNull(cur.getString(0));
    }

    @Test
    public void productWithoutPriceIsAddedToBagFromGalleryAndInfo() throws Exception {
        // Both prices become empty; adding from the gallery and from the info screen must still
        // work and give quantity 2.
        editShop("\"regular_price\": \"89.00\", \"sale_price\": \"69.00\"", "\"regular_price\": \"\", \"sale_price\": \"\"");
        Catalog c = gallery();
        shownFragment(c).getView().findViewById(R.id.buttonAddToBag).performClick();
        assertEquals("Added to bag", ShadowToast.getTextOfLatestToast());
        shownFragment(c).getView().findViewById(R.id.infoButton).performClick();
        idleUntil(() -> shownFragment(c) instanceof ProductInfo);
        LinearLayout content = (LinearLayout) shownFragment(c).getView().findViewById(R.id.contentTextViewLinearLayout);
        content.getChildAt(content.getChildCount() - 1).performClick();
        assertEquals(2, quantityInBag(c, "101"));
    }
}
