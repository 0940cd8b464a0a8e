/*
 * Keeps a charging-rate ETag, an exchange-rate ETag and an origin country code in one table, each
 * read and written as text through ManagedObject.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import javax.annotation.Nullable;

public class DBRateTable extends ManagedObject {

    public static final ElvavoTable TABLE = ElvavoTable.ShatelRateTable;
    protected static final String tableName = TABLE.getTableName();
    private static final String CHARGING_RATE_ETAG_COLUMN = "chargingRateEtag";
    private static final String EXCHANGE_RATE_ETAG_COLUMN = "exchangeRateEtag";
    private static final String ORIGIN_COUNTRY_CODE_COLUMN = "originCountryCode";

    /**
     * Package-private, so only code in com.elvavo.database can create instances.
     */
    DBRateTable() {
        super();
    }

    protected static void createTable(SQLiteDatabase db) {
        // All three columns are NOT NULL, so all three setters must have been called before an
        // insert can succeed.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + "," + CHARGING_RATE_ETAG_COLUMN + " VARCHAR NOT NULL"
                + "," + EXCHANGE_RATE_ETAG_COLUMN + " VARCHAR NOT NULL"
                + "," + ORIGIN_COUNTRY_CODE_COLUMN + " VARCHAR NOT NULL"
                + ");");
    }

    protected static void dropTable(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.sqlForDropTable(tableName));
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    /**
     * Null when the column has no value loaded.
     */
    @Nullable
    public String getChargingRateETag() {
        return readValue(CHARGING_RATE_ETAG_COLUMN);
    }

    public void setChargingRateETag(@NonNull String chargingRateETag) {
        writeValue(CHARGING_RATE_ETAG_COLUMN, chargingRateETag);
    }

    @Nullable
    public String getExchangeRateETag() {
        return readValue(EXCHANGE_RATE_ETAG_COLUMN);
    }

    public void setExchangeRateETag(String exchangeRateETag) {
        writeValue(EXCHANGE_RATE_ETAG_COLUMN, exchangeRateETag);
    }

    public String getOriginCountryCode() {
        return readValue(ORIGIN_COUNTRY_CODE_COLUMN);
    }

    public void setOriginCountryCode(String originCountryCode) {
        writeValue(ORIGIN_COUNTRY_CODE_COLUMN, originCountryCode);
    }
}
