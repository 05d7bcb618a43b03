/*
 * Provides a string key/value store on SQLite, where each logical table is a SQLite table with a
 * _key primary-key column and a _value column. One DBHelper per instance holds the current table
 * name. Every public method first calls getTable, which makes the named table current, then works
 * on it. saveItem replaces a key by deleting and reinserting it. Lookups by key scan every row.
 */
package com.selsatix.vjmedia.js;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.selsatix.vjmedia.config.ApkConfig;

public class EPGDBInterface
{
    private static final String DB_NAME_SELF = "vjtv.db";
    private static final String DB_NAME_DATA = "data.db";
    private static final String CREATE_TBL = " create table  VjtvTbl(_id integer primary key autoincrement,name text,url text, desc text) ";

    private DBHelper m_dbHelper = null;
    private String m_strTableName = "";
    private Context m_MainContext = null;
    /**
     * Chooses the database file when the helper is first made; false selects data.db.
     */
    private boolean m_bSelf = false;

    public EPGDBInterface(Context c)
    {
        m_MainContext = c;
    }
    private Context getContext(){ return m_MainContext; }

    /**
     * Wraps SQLiteOpenHelper and remembers one current table, which insert, query, delete and
     * getCount all act on.
     */
    class DBHelper extends SQLiteOpenHelper
    {
        class TableColumns
        {
            public final static String _KEY = "_key";
            public final static String _VALUE = "_value";
        }

        private static final String DB_NAME = "data.db";
        private static final String CREATE_TBL = " create table  CollTbl(_id integer primary key autoincrement,name text,url text, desc text) ";
        private String m_strTableName = null;
        private String m_strDBName = DB_NAME;
        private SQLiteDatabase m_db;
        DBHelper(Context context) {
            super(context, DB_NAME, null, 2);
        }

        public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            m_strDBName = name;
        }
        public void setDBName(String str){ m_strDBName = str; }
        public String getDBName(){ return m_strDBName; }
        public void setTableName(String strTable){ m_strTableName = strTable; }
        public String getTableName(){ return m_strTableName; }

        /**
         * Wraps a name in double quotes and doubles any inner quote, so my"tbl becomes "my""tbl";
         * a null name becomes "null" in quotes.
         */
        private String quoteIdentifier(String strName)
        {
            return "\"" + String.valueOf(strName).replace("\"", "\"\"") + "\"";
        }
        private String getTableCreateString()
        {
            return getTableCreateString(getTableName());
        }
        private String getTableCreateString(String strTableName)
        {
            // Schema shared by all tables: column 0 is _key and column 1 is _value, which the
            // cursor reads in getItem and getItemByKey rely on.
            return " create table if not exists "+quoteIdentifier(strTableName)+"(_key text primary key, _value text) ";
        }
        /**
         * Returns early only when the very same String object is already current, as == compares
         * references; an equal but distinct string reruns CREATE IF NOT EXISTS, which leaves an
         * existing table intact. With no open database, it only records the name.
         */
        public boolean createTable(String strTableName)
        {
            if(strTableName == getTableName())
                return true;
            if(m_db == null)
            {
                setTableName(strTableName);
                return true;
            }
            else
            {
                try
                {
                    m_db.execSQL(getTableCreateString(strTableName));
                    setTableName(strTableName);
                    return true;
                }
                catch (SQLException se)
                {
                    Log.d(ApkConfig.TAG, "create table:"+se.toString());
                    se.printStackTrace();
                    return false;
                }
            }
        }
        /**
         * Runs only when the database file is first created; it creates the table that is current
         * at that moment.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            m_db = db;

            try
            {
                db.execSQL(getTableCreateString());
            }
            catch (SQLException se)
            {
                Log.d(ApkConfig.TAG, "create table:"+se.toString());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion)
        {
        }
        /**
         * Opens the database on demand; returns 0 when no database is available, otherwise
         * SQLiteDatabase.insert's row id or -1.
         */
        public long insert(ContentValues values)
        {
            if(m_db == null)
                m_db = getWritableDatabase();
            long lInsert = 0;
            if(m_db != null)
                lInsert = m_db.insert(quoteIdentifier(getTableName()), null, values);
            return lInsert;
        }
        public Cursor query()
        {
            Cursor cursor = null;
            if(m_db == null)
                m_db = getWritableDatabase();
            if(m_db != null){
                try {
                    cursor = m_db.query(quoteIdentifier(getTableName()), null, null,
                            null, null, null, null);
                }catch (SQLException e)  {}

            }
            return cursor;
        }

        public int delete(String strKey)
        {
            if(m_db == null)
                m_db = getWritableDatabase();
            // Removes the row whose _key equals strKey, passed as a bound argument.
            return m_db.delete(quoteIdentifier(getTableName()), TableColumns._KEY+"=?", new String[]{strKey});
        }

        public void open()
        {
            m_db = getWritableDatabase();
        }
        @Override
        public void close()
        {
            if(m_db != null)
                m_db.close();
        }
        public long getCount()
        {
            Cursor cursor = query();
            long nCnt = 0;
            if(cursor != null) {
                nCnt = cursor.getCount();
                cursor.close();
            }
            return nCnt;
        }
    }
    /**
     * The first call builds the helper with the table name only; later calls switch the current
     * table, creating it if the database is open.
     */
    private DBHelper getTable(String strTableName)
    {
        if(m_dbHelper != null)
            m_dbHelper.createTable(strTableName);
        else
        {
            m_dbHelper = new DBHelper(getContext(), m_bSelf ? DB_NAME_SELF : DB_NAME_DATA, null, 2);
            m_dbHelper.setTableName(strTableName);
        }
        return m_dbHelper;
    }
    @JavascriptInterface
    public boolean saveItem(String strTable, String strKey, String strValue)
    {
        boolean bRet = false;
        DBHelper db = getTable(strTable);
        if(db != null) {
            // Deleting an existing key first keeps one row per key, since _key is the primary key
            // and a plain insert of a duplicate would fail.
            if(isExist(strTable, strKey))
                db.delete(strKey);
            ContentValues initialValues = new ContentValues();
            initialValues.put(DBHelper.TableColumns._KEY, strKey);
            initialValues.put(DBHelper.TableColumns._VALUE, strValue);
            db.insert(initialValues);
            bRet = true;
        }
        return bRet;
    }
    @JavascriptInterface
    public long getCount(String strTable)
    {
        long nRet = 0;
        DBHelper db = getTable(strTable);
        if(db != null) {
            nRet = db.getCount();
        }
        return nRet;
    }
    @JavascriptInterface
    public String getItem(String strTable, int nIndex)
    {
        String strRet = "";
        DBHelper db = getTable(strTable);
        if (db != null) {
            Cursor cursor = db.query();
            if (cursor != null) {
                cursor.moveToFirst();
                // moveToFirst then a relative move(nIndex) lands on row nIndex: 0 stays on the
                // first row, and 2 reaches the third. An out-of-range index makes move fail and
                // leaves "" as the result.
                if (cursor.move(nIndex))
                    strRet = cursor.getString(1);
                cursor.close();
            }
        }
        return strRet;
    }
    @JavascriptInterface
    public String getItemByKey(String strTable, String strKey)
    {
        String strRet = "";
        DBHelper db = getTable(strTable);
        if(db != null) {
            Cursor cursor = db.query();
            if(cursor != null) {
                cursor.moveToFirst();
                long nCnt = db.getCount();
                // Walks as many rows as a separate count query reports, comparing keys
                // case-sensitively, and returns "" when no row matches.
                for(int i=0; i<nCnt; i++)
                {
                    String strKeyVal = cursor.getString(0);
                    if(strKeyVal.equals(strKey)) {
                        strRet = cursor.getString(1);
                        cursor.close();
                        return strRet;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        return strRet;
    }

    /**
     * Same scan as getItemByKey, but it reports presence instead of the value.
     */
    @JavascriptInterface
    public boolean isExist(String strTable, String strKey)
    {
        boolean bRet = false;
        DBHelper db = getTable(strTable);
        if(db != null) {
            Cursor cursor = db.query();
            if(cursor != null) {
                cursor.moveToFirst();
                long nCnt = db.getCount();
                for(int i=0; i<nCnt; i++)
                {
                    String strKeyVal = cursor.getString(0);
                    if(strKeyVal.equals(strKey)) {
                        cursor.close();
                        return true;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        return bRet;
    }
}
