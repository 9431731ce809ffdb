/*
 * Keeps the app's local SQLite data in one database: bag lines, shipping and billing addresses,
 * name/value config entries and a recent-search list, all created together in onCreate. Every
 * public method opens the database through the helper, so whichever call comes first triggers
 * onCreate or the upgrade path. Upgrade, downgrade and onDropandCreate all drop the five tables
 * and rebuild them empty. Writers either insert directly or first query by a key (product id,
 * config name, keyword) to choose between update and insert. Readers hand back open Cursors that
 * the caller must close, while getAllBag and getAllBagID close their own.
 */
package com.quavarex.e_shop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DBMyBagHelper extends SQLiteOpenHelper {


    /**
     * One database file holds all five tables; the MYBAG_* constants name only the mybag columns,
     * and iswishlist has no constant.
     */
    public static final String DATABASE_NAME = "Commerce.db";
    public static final String MYBAG_TABLE_NAME = "mybag";
    public static final String MYBAG_COLUMN_ID = "id";
    public static final String MYBAG_COLUMN_USERNAME = "username";
    public static final String MYBAG_COLUMN_PRODUCTID = "productid";
    public static final String MYBAG_COLUMN_PRODUCTNAME = "productname";
    public static final String MYBAG_COLUMN_QUANTITY = "quantity";
    public static final String MYBAG_COLUMN_SIZE = "size";
    public static final String MYBAG_COLUMN_PRICE = "price";
    public static final String MYBAG_COLUMN_IMAGE = "image";
    public static final String MYBAG_COLUMN_LINK = "link";

    private HashMap hashMap;
    /**
     * Changing this number makes the next open run onUpgrade, or onDowngrade if it went down, and
     * both wipe every table.
     */
    public static final int DATABASE_VERSION = 2;

    public DBMyBagHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs when the database file does not yet exist, and again from the drop-and-recreate paths
     * below. A declared type of string, boolean or datetime gets NUMERIC affinity in SQLite, so
     * text that looks like a number, such as a product id "42", is stored as an integer; float
     * gets REAL affinity.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "create table mybag (id integer primary key, username text,productid string,productname string, quantity integer,size string,price float,image string, link string,iswishlist boolean)"
        );
        db.execSQL(
                "create table shippingaddress (id integer primary key, usernameid integer,username string, email string,first_name string, last_name string,company string, address_1 string, address_2 string, city string, state string,postcode string, country string, phone text)"
        );
        db.execSQL(
                "create table billingaddress (id integer primary key, usernameid integer,username string, email string,first_name string, last_name string,company string, address_1 string, address_2 string, city string, state string,postcode string, country string, phone text)"
        );
        db.execSQL(
                "create table configsetup (id integer primary key, name string, value string, keyword string, notification string)"
        );
        db.execSQL(
                "create table searchhistory (id integer primary key, keyword string, value string, datemodify datetime)"
        );
    }

    /**
     * Any version change discards all stored data: each table is dropped, IF EXISTS keeps a table
     * that is missing from causing an error, and onCreate then rebuilds all of them empty.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS mybag");
        db.execSQL("DROP TABLE IF EXISTS shippingaddress");
        db.execSQL("DROP TABLE IF EXISTS billingaddress");
        db.execSQL("DROP TABLE IF EXISTS configsetup");
        db.execSQL("DROP TABLE IF EXISTS searchhistory");
        onCreate(db);
    }

    /**
     * Does the same wipe as onUpgrade but can be called at run time; it obtains the writable
     * database itself, so it works even if nothing has opened the database yet.
     */
    public void onDropandCreate() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS mybag");
        db.execSQL("DROP TABLE IF EXISTS shippingaddress");
        db.execSQL("DROP TABLE IF EXISTS billingaddress");
        db.execSQL("DROP TABLE IF EXISTS configsetup");
        db.execSQL("DROP TABLE IF EXISTS searchhistory");
        onCreate(db);
    }

    /**
     * Replaces SQLiteOpenHelper's default downgrade handling, which throws, so opening with a
     * lower DATABASE_VERSION wipes and recreates the tables instead of failing.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }


    /**
     * Appends a new row on every call and does not look for an existing address with the same
     * usernameid, so repeated calls leave several rows; it returns true whatever the insert's
     * outcome.
     */
    public boolean insertShippingAddress (Integer usernameid, String username,String email,String first_name,String last_name,String company,String address_1,String address_2,String city,String state,String postcode,String country, String phone) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("username", username);
        contentValues.put("usernameid", usernameid);
        contentValues.put("email", email);
        contentValues.put("first_name", first_name);
        contentValues.put("last_name", last_name);
        contentValues.put("company", company);
        contentValues.put("address_1", address_1);
        contentValues.put("address_2", address_2);
        contentValues.put("city", city);
        contentValues.put("state", state);
        contentValues.put("postcode", postcode);
        contentValues.put("country", country);
        contentValues.put("phone", phone);
        contentValues.put("email", email);
        db.insert("shippingaddress", null, contentValues);
        return true;
    }

    /**
     * Uses the same column mapping as insertShippingAddress but writes to billingaddress; the two
     * kinds of address share a layout and are told apart only by table.
     */
    public boolean insertBillingAddress (Integer usernameid, String username,String email,String first_name,String last_name,String company,String address_1,String address_2,String city,String state,String postcode,String country, String phone) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("username", username);
        contentValues.put("usernameid", usernameid);
        contentValues.put("email", email);
        contentValues.put("first_name", first_name);
        contentValues.put("last_name", last_name);
        contentValues.put("company", company);
        contentValues.put("address_1", address_1);
        contentValues.put("address_2", address_2);
        contentValues.put("city", city);
        contentValues.put("state", state);
        contentValues.put("postcode", postcode);
        contentValues.put("country", country);
        contentValues.put("phone", phone);
        contentValues.put("email", email);
        db.insert("billingaddress", null, contentValues);
        return true;
    }

    /**
     * Merges by productid alone. If any row already has this product id, its quantity grows by the
     * new amount and every other argument is ignored; otherwise a full row is inserted. Example:
     * an existing quantity of 2 plus a call with quantity 3 leaves 5, and the row keeps its
     * original username, size and price.
     */
    public boolean insertBag (String username, String productid,String productname, int quantity ,String size,String image, float price, String link, boolean iswishlist) {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor res =  db.rawQuery( "select * from mybag where productid=?", new String[]{String.valueOf(productid)} );
        if(res.getCount() > 0){
            // The current quantity comes from the first matching row, but the update below applies
            // to every row with that product id.
            res.moveToFirst();
            int currentQuantity = res.getInt(res.getColumnIndex("quantity"));
            ContentValues contentValues = new ContentValues();
            contentValues.put("quantity",quantity+currentQuantity);
            db.update("mybag", contentValues, "productid = ? ", new String[]{productid});
        }else{
            ContentValues contentValues = new ContentValues();
            contentValues.put("username", username);
            contentValues.put("productid", productid);
            contentValues.put("productname", productname);
            contentValues.put("quantity", quantity);
            contentValues.put("size", size);
            contentValues.put("image", image);
            contentValues.put("price", price);
            contentValues.put("link", link);
            contentValues.put("iswishlist", iswishlist);
            db.insert("mybag", null, contentValues);
        }
        res.close();

        return true;
    }

    /**
     * Sets the quantity rather than adding to it, on rows whose productid equals ID as text; ID is
     * compared with the product id, not the id column that updateBag and deleteBag use.
     */
    public boolean updateQuantity (int ID, int quantity) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("quantity",quantity);
        db.update("mybag", contentValues, "productid = ? ", new String[]{Integer.toString(ID)});
        return true;
    }

    /**
     * Upsert keyed by name: an existing name has its value, keyword and notification replaced,
     * otherwise a new row is added. getReadableDatabase normally returns a writable handle, so the
     * writes go through.
     */
    public boolean insertOrUpdateConfigSetup (String name, String value,String keyword,String notification) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor res =  db.rawQuery( "select * from configsetup where name=?", new String[]{String.valueOf(name)} );
        if(res.getCount() > 0){

            ContentValues contentValues = new ContentValues();
            contentValues.put("value",value);
            contentValues.put("keyword",keyword);
            contentValues.put("notification",notification);

            db.update("configsetup", contentValues, "name = ? ", new String[]{name});
        }else{
            ContentValues contentValues = new ContentValues();
            contentValues.put("name", name);
            contentValues.put("value", value);
            contentValues.put("keyword", keyword);
            contentValues.put("notification", notification);
            db.insert("configsetup", null, contentValues);
        }
        res.close();
        return true;
    }

    /**
     * Records a keyword with the current time in milliseconds as datemodify. A null keyword writes
     * nothing and returns false; any other keyword returns true. A keyword that is already stored
     * only has its time refreshed, so through this method each keyword occupies at most one row.
     */
    public boolean insertOrUpdateSearchHistory (String keyword,String value) {

        boolean res = false;
        if(keyword != null){

            Date date = new Date();
            SQLiteDatabase db = this.getReadableDatabase();

            // Only the row count of this cursor is used; its ordering has no effect.
            Cursor resMax =  db.rawQuery( "select * from searchhistory order by datemodify desc ", null );

            // Keep at most 10 entries; once full, the oldest entry is replaced
            if(resMax.getCount() < 10){
                Cursor resKeyword =  db.rawQuery( "select * from searchhistory where keyword=? order by datemodify desc ", new String[]{keyword} );

                if(resKeyword.getCount() > 0){
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("datemodify",date.getTime());
                    db.update("searchhistory", contentValues, "keyword = ? ", new String[]{keyword});
                }else{
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("datemodify",date.getTime());
                    contentValues.put("keyword", keyword);
                    contentValues.put("value", "");
                    db.insert("searchhistory", null, contentValues);
                }
                resKeyword.close();
            }
            else{
                Cursor resKeyword =  db.rawQuery( "select * from searchhistory where keyword=? order by datemodify asc ", new String[]{keyword} );
                if(resKeyword.getCount() > 0){
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("datemodify",date.getTime());
                    db.update("searchhistory", contentValues, "keyword = ? ", new String[]{keyword});
                }
                else{
                    // Example: with 10 rows and a new keyword, the row with the smallest
                    // datemodify is taken over by the new keyword, so the count stays at 10 and
                    // the oldest keyword drops out.
                    Cursor res2 =  db.rawQuery( "select * from searchhistory order by datemodify asc ", null );
                    res2.moveToFirst();
                    String oldestKeyword = res2.getString(resKeyword.getColumnIndex("keyword"));
                    res2.close();

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("datemodify",date.getTime());
                    contentValues.put("keyword", keyword);
                    contentValues.put("value", "");

                    // The oldest row is rewritten in place, matched by its old keyword, rather
                    // than deleted and reinserted, so it keeps its id.
                    db.update("searchhistory", contentValues, "keyword = ? ", new String[]{oldestKeyword});

                }
                resKeyword.close();
            }
            resMax.close();
            res = true;
        }
        return res;
    }

    /**
     * Looks up the exact name and returns only the value column; an unknown name gives an empty
     * cursor, which the caller still has to close.
     */
    public Cursor getConfigValueByName(String name){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select value from configsetup where name=?", new String[]{String.valueOf(name)} );
        return res;
    }

    /**
     * Prefix match: the pattern is the name followed by %, and an underscore in the name also acts
     * as a wildcard. SQLite's LIKE ignores case for ASCII letters. All columns are returned, and
     * ForegroundService reads value, keyword and notification from them.
     */
    public Cursor getConfigValueByNamelike(String name){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from configsetup where name like ?", new String[]{name + "%"} );
        return res;
    }

    /**
     * The name string is pasted into the IN list as-is, so the caller must pass literals that are
     * already quoted and comma-separated, for example 'a','b'.
     */
    public Cursor getConfigValueByNameList(String name){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select name,value from configsetup where name in ("+name+")", null );
        return res;
    }


    /**
     * Fetches the mybag row with this primary key; the int is concatenated straight into the SQL
     * as a number.
     */
    public Cursor getData(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from mybag where id="+id+"", null );
        return res;
    }

    /**
     * Returns every row of the named table; a name that is not a table in this database makes
     * rawQuery throw.
     */
    public Cursor getData(String table) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from "+table, null );
        return res;
    }

    /**
     * Of the tables created here, only searchhistory has a datemodify column; rows come back
     * newest first.
     */
    public Cursor getDataOrderModifyDate(String table) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from "+table+" order by datemodify desc", null );
        return res;
    }

    /**
     * Looks up a row by id in any of the five tables, all of which have an integer primary key
     * named id.
     */
    public Cursor getData(int id, String table) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res =  db.rawQuery( "select * from "+table+" where id="+id+"", null );
        return res;
    }

    /**
     * Counts mybag rows, not the total of their quantities.
     */
    public int numberOfRows(){
        SQLiteDatabase db = this.getReadableDatabase();
        int numRows = (int) DatabaseUtils.queryNumEntries(db, MYBAG_TABLE_NAME);
        return numRows;
    }

    public int numberOfRows(String table){
        SQLiteDatabase db = this.getReadableDatabase();
        int numRows = (int) DatabaseUtils.queryNumEntries(db, table);
        return numRows;
    }

    /**
     * Overwrites username, product and size fields and quantity on the row with this id; price,
     * image, link and iswishlist keep their values. An id that matches no row changes nothing, and
     * true is still returned.
     */
    public boolean updateBag (Integer id, String username, String productid,String productname, int quantity , String size) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("username", username);
        contentValues.put("productid", productid);
        contentValues.put("productname", productname);
        contentValues.put("quantity", quantity);
        contentValues.put("size", size);
        db.update("mybag", contentValues, "id = ? ", new String[] { Integer.toString(id) } );
        return true;
    }

    /**
     * Returns the number of rows deleted: 1 when the id exists, 0 otherwise.
     */
    public Integer deleteBag (Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("mybag",
                "id = ? ",
                new String[] { Integer.toString(id) });
    }

    /**
     * Matches the argument against the name column and returns how many config rows were removed.
     */
    public Integer deleteDataConfig (String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("configsetup",
                "name = ? ",
                new String[] { value });
    }


    /**
     * Maps each mybag id to its product name. On an empty table moveToFirst leaves the cursor
     * after the last row, so the loop never runs and an empty map is returned.
     */
    public HashMap<Integer, String> getAllBag() {
        ArrayList<String> array_list = new ArrayList<String>();
        HashMap<Integer, String> hmap = new HashMap<Integer, String>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from mybag", null );
        res.moveToFirst();
        while(res.isAfterLast() == false){
            array_list.add(res.getString(res.getColumnIndex(MYBAG_COLUMN_PRODUCTNAME)));
            hmap.put(res.getInt(res.getColumnIndex(MYBAG_COLUMN_ID)),res.getString(res.getColumnIndex(MYBAG_COLUMN_PRODUCTNAME)));
            res.moveToNext();
        }
        res.close();
        return hmap;
    }

    /**
     * Returns the ids as strings in the order the table is scanned; an empty table gives an empty
     * list for the same moveToFirst reason as in getAllBag.
     */
    public ArrayList<String> getAllBagID() {
        ArrayList<String> array_list = new ArrayList<String>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from mybag", null );
        res.moveToFirst();

        while(res.isAfterLast() == false){
            array_list.add(res.getString(res.getColumnIndex(MYBAG_COLUMN_ID)));
            res.moveToNext();
        }
        res.close();
        return array_list;
    }


    /**
     * A null where clause deletes every row but keeps the table, unlike onDropandCreate, which
     * rebuilds the tables.
     */
    public void deleteAllData(String table){
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete(table, null, null);
    }


}
