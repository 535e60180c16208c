/*
 * Keeps local user data in sqliteUser.db through one shared SQLiteOpenHelper from getInstance. It
 * has a visit history of shrines and temples and an omamori history. Write methods open the
 * writable database, make their change inside a transaction and mark it successful before ending
 * it. Read methods return lists of maps with camelCase keys, newest first. Every method except
 * insertOmamoriHistory closes the helper when done, and the next call reopens the database.
 */
package net.valmetro.goshuin;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ユーザデータ保管SQLite
 */
public class SqliteUserData extends SQLiteOpenHelper {
    /**
     * The one shared helper, created lazily by getInstance.
     */
    private static SqliteUserData instance;

    /**
     * Passed to SQLiteOpenHelper; onUpgrade has no statements, so raising this number alone
     * changes no tables.
     */
    private static final int database_version = 2;

    AssetManager assetManager;

    //コンストラクタ
    private SqliteUserData(Context context, AssetManager assetManager) {
        super(context, "sqliteUser.db", null, database_version);
        this.assetManager = assetManager;
    }


    /**
     * Create Table
     **/
    @Override
    public void onCreate(SQLiteDatabase db) {
        //履歴
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS history (" +
                        "HISTORYID INTEGER NOT NULL UNIQUE PRIMARY KEY AUTOINCREMENT, " +
                        "JBID INTEGER, " +
                        "JBNAME TEXT, " +
                        "PREFECTURE TEXT, " +
                        "ADDRESS TEXT, " +
                        "LONGITUDE INTEGER, " +
                        "LATITUDE INTEGER, " +
                        "JBKIND TEXT, " +
                        "IMAGE TEXT, " +
                        "HISTORYDATE INTEGER " +
                        "); ");

        //お守りの履歴
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS omamoriHistory (" +
                        "HISTORYID INTEGER NOT NULL UNIQUE PRIMARY KEY AUTOINCREMENT, " +
                        "NAMAE TEXT, " +
                        "OMAMORIID INTEGER, " +
                        "PRODUCTID TEXT, " +
                        "IMAGENAME TEXT, " +
                        "CREATEDDATE INTEGER " +
                        "); ");

    }

    /**
     * Upgrade Database
     **/
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //インスタンス取得
    public static synchronized SqliteUserData getInstance(Context context, AssetManager assetManager) {
        // synchronized so that concurrent first calls create one helper; later calls ignore their
        // arguments and return the first one.
        if (instance == null) {
            instance = new SqliteUserData(context, assetManager);
        }

        return instance;
    }

    /**
     * 履歴新規登録
     */
    public void insertHistory(int jbId, String jbName, String prefecture, String address, double longitude, double latitude, String jbKind, String image, long historyDate) {
        //トランザクション開始
        SQLiteDatabase db = this.getWritableDatabase();

        // The insert commits only because setTransactionSuccessful runs before endTransaction.
        db.beginTransaction();

        ContentValues content = new ContentValues();
        content.put("JBID", jbId);
        content.put("JBNAME", jbName);
        content.put("PREFECTURE", prefecture);
        content.put("ADDRESS", address);
        // The doubles go into INTEGER columns; SQLite keeps 139.7 as a real, but 35.0 becomes the
        // integer 35, and getDouble reads both back.
        content.put("LONGITUDE", longitude);
        content.put("LATITUDE", latitude);
        content.put("JBKIND", jbKind);
        content.put("IMAGE", image);
        // Stored as decimal text, which INTEGER affinity converts to an integer, so ORDER BY
        // HISTORYDATE stays numeric.
        content.put("HISTORYDATE", Long.toString(historyDate));

        // HISTORYID is not supplied and JBID has no unique key, so each call adds a row, and two
        // calls with the same jbId give two rows.
        db.insertWithOnConflict("history", null, content, SQLiteDatabase.CONFLICT_REPLACE);

        //コミット
        db.setTransactionSuccessful();
        db.endTransaction();

        //close
        this.close();
    }

    /**
     * 履歴更新登録
     */
    public void updateHistory(int jbId, String jbName, String prefecture, String address, double longitude, double latitude, String jbKind, String image, long historyDate) {
        //トランザクション開始
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        // Bind values follow the placeholder order, with jbId last for the WHERE clause; every row
        // with that JBID changes, and none changes if there is no such row.
        db.execSQL("UPDATE history SET " +
                "JBNAME=?, " +
                "PREFECTURE=?, " +
                "ADDRESS=?, " +
                "LONGITUDE=?, " +
                "LATITUDE=?, " +
                "JBKIND=?, " +
                "IMAGE=?, " +
                "HISTORYDATE=?" +
                " WHERE JBID=?",
                new Object[]{jbName, prefecture, address, longitude, latitude, jbKind, image, historyDate, jbId});

        //コミット
        db.setTransactionSuccessful();
        db.endTransaction();

        //close
        this.close();
    }

    /**
     * 履歴削除
     */
    public void deleteHistory(int historyId) {
        //トランザクション開始
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        // Deletes by the primary key; SQLite column names ignore case, so historyId matches
        // HISTORYID.
        db.execSQL("DELETE FROM history WHERE historyId=" + historyId);

        //コミット
        db.setTransactionSuccessful();
        db.endTransaction();

        //close
        this.close();
    }

    /**
     * 履歴有無取得
     */
    public boolean hasHistory(int jbId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // COUNT(*) always returns exactly one row, 0 when no row matches, so the loop below reads
        // one value.
        Cursor cursor = db.rawQuery("SELECT IFNULL(COUNT(*),0) AS JBCOUNT FROM history WHERE JBID=? ", new String[]{Integer.toString(jbId)});
        int cnt = 0;
        while (cursor.moveToNext()) {
            cnt = cursor.getInt(0);
        }
        //Cursorを閉じる
        if (cursor != null) {
            cursor.close();
        }

        this.close();

        if (cnt > 0) {
            return true;
        } else {
            //一つも履歴が無い場合
            return false;
        }
    }

    /**
     * 履歴一覧取得
     */
    public List getHistory(int page) {
        List list = new ArrayList();

        //データ取得
        SQLiteDatabase db = this.getReadableDatabase();
        // page is 1-based with 50 rows per page: page 1 uses offset 0 and page 3 uses offset 100,
        // giving rows 101 to 150. SQLite treats a negative offset, as from page 0, as zero.
        Cursor cursor = db.rawQuery("SELECT " +
                "HISTORYID," +
                "JBID," +
                "JBNAME," +
                "PREFECTURE," +
                "ADDRESS," +
                "LONGITUDE," +
                "LATITUDE," +
                "JBKIND," +
                "IMAGE," +
                "HISTORYDATE " +
                "FROM history " +
                "order by HISTORYDATE DESC " +
                "LIMIT ?,50 ", new String[]{Integer.toString((page - 1) * 50)});

        //結果取得
        while (cursor.moveToNext()) {
            // Keys are camelCase forms of the columns, and historyDate is read back as a long.
            Map item = new HashMap();
            item.put("historyId", cursor.getInt(0));
            item.put("jbId", cursor.getInt(1));
            item.put("jbName", cursor.getString(2));
            item.put("prefecture", cursor.getString(3));
            item.put("address", cursor.getString(4));
            item.put("longitude", cursor.getDouble(5));
            item.put("latitude", cursor.getDouble(6));
            item.put("jbKind", cursor.getString(7));
            item.put("image", cursor.getString(8));
            item.put("historyDate", cursor.getLong(9));

            list.add(item);
        }

        //Cursorを閉じる
        if (cursor != null) {
            cursor.close();
        }

        this.close();

        return list;
    }

    /**
     * お守り履歴一覧取得
     */
    public List getOmamoriHistory() {
        List list = new ArrayList();

        //データ取得
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns at most the 100 newest rows by CREATEDDATE, with no paging.
        Cursor cursor = db.rawQuery("SELECT " +
                "HISTORYID," +
                "NAMAE," +
                "OMAMORIID," +
                "PRODUCTID," +
                "IMAGENAME," +
                "CREATEDDATE " +
                "FROM omamoriHistory " +
                "order by CREATEDDATE DESC " +
                "LIMIT 100", new String[]{});

        //結果取得
        while (cursor.moveToNext()) {
            Map item = new HashMap();
            item.put("historyId", cursor.getInt(0));
            item.put("namae", cursor.getString(1));
            item.put("omamoriId", cursor.getInt(2));
            item.put("productId", cursor.getString(3));
            item.put("imageName", cursor.getString(4));
            item.put("createdDate", cursor.getLong(5));

            list.add(item);
        }

        //Cursorを閉じる
        if (cursor != null) {
            cursor.close();
        }

        this.close();

        return list;
    }

    /**
     * おまもり履歴新規登録
     */
    public boolean insertOmamoriHistory(String namae, int omamoriId, String productId, String imageName, long createdDate) {
        //トランザクション開始
        SQLiteDatabase db = this.getWritableDatabase();
        // The row is committed when endTransaction runs after setTransactionSuccessful.
        db.beginTransaction();

        ContentValues content = new ContentValues();
        content.put("NAMAE", namae);
        content.put("OMAMORIID", omamoriId);
        content.put("PRODUCTID", productId);
        content.put("IMAGENAME", imageName);
        content.put("CREATEDDATE", createdDate);

        // insert catches SQL errors and returns -1 instead of throwing.
        db.insert("omamoriHistory", null, content);

        //コミット
        db.setTransactionSuccessful();
        db.endTransaction();

        return false;
    }

}
