/*
 * Persists rows of the ProcessingPurchaseTask table: a server item id and data, a beneficiary
 * given by jid or by social id, name and type, a store type, and a creation time. The static
 * createTable and dropTable log errors instead of throwing them. The instance accessors expose
 * each column as a String, and the creation time as a Long.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

public class DBProcessingPurchaseTask extends ManagedObject {

    public final static ElvavoTable TABLE = ElvavoTable.ProcessingPurchaseTask;
    protected static final String tableName = TABLE.getTableName();

    public static final String SERVER_ITEM_ID = "serverItemId";
    public static final String SERVER_ITEM_DATA = "serverItemData";
    public static final String BENEFICIARY_JID = "beneficiaryJid";
    public static final String BENEFICIARY_SOCIAL_ID = "beneficiarySocialId";
    public static final String BENEFICIARY_SOCIAL_NAME = "beneficiarySocialName";
    public static final String BENEFICIARY_SOCIAL_TYPE = "beneficiarySocialType";
    public static final String STORE_TYPE = "storeType";
    public static final String CREATE_TIME = "createTime";

    protected DBProcessingPurchaseTask() {
        super();
    }

    protected static void createTable(SQLiteDatabase db) {
        // createTime is NOT NULL, so setCreateDate must be called before a row is inserted, while
        // the other columns may stay NULL. IF NOT EXISTS lets repeated calls succeed.
        String sql = "CREATE TABLE IF NOT EXISTS "+ tableName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + "," + SERVER_ITEM_ID + " VARCHAR"
                + "," + SERVER_ITEM_DATA + " VARCHAR"
                + "," + BENEFICIARY_JID + " VARCHAR"
                + "," + BENEFICIARY_SOCIAL_ID + " VARCHAR"
                + "," + BENEFICIARY_SOCIAL_NAME + " VARCHAR"
                + "," + BENEFICIARY_SOCIAL_TYPE + " VARCHAR"
                + "," + STORE_TYPE + " VARCHAR"
                + "," + CREATE_TIME + " INTEGER NOT NULL"
                + ");";

        // Errors are logged and not rethrown, so a caller cannot tell that the create failed.
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            Log.e("Error on create DBProcessingPurchaseTask", e);
        }
    }

    protected static void dropTable(SQLiteDatabase db) {
        // On failure only a fixed message is logged, without the exception.
        try {
            db.execSQL(ElvavoDB.sqlForDropTable(tableName));
        } catch (Exception e) {
            Log.e("Error on drop DBShatelChargingRate");
        }
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    public String getServerItemId() {
        return readValue(SERVER_ITEM_ID);
    }

    public void setServerItemId(String serverItemId) {
        writeValue(SERVER_ITEM_ID, serverItemId);
    }

    public String getServerItemData() {
        return readValue(SERVER_ITEM_DATA);
    }

    public void setServerItemData(String serverItemData) {
        writeValue(SERVER_ITEM_DATA, serverItemData);
    }

    public String getBeneficiaryJid() {
        return readValue(BENEFICIARY_JID);
    }

    public void setBeneficiaryJid(String beneficiaryJid) {
        writeValue(BENEFICIARY_JID, beneficiaryJid);
    }

    public String getBeneficiarySocialId() {
        return readValue(BENEFICIARY_SOCIAL_ID);
    }

    public void setBeneficiarySocialId(String socialId) {
        writeValue(BENEFICIARY_SOCIAL_ID, socialId);
    }

    public String getBeneficiarySocialName() {
        return readValue(BENEFICIARY_SOCIAL_NAME);
    }

    public void setBeneficiarySocialName(String name) {
        writeValue(BENEFICIARY_SOCIAL_NAME, name);
    }

    public String getBeneficiarySocialType() {
        return readValue(BENEFICIARY_SOCIAL_TYPE);
    }

    public void setBeneficiarySocialType(String socialType) {
        writeValue(BENEFICIARY_SOCIAL_TYPE, socialType);
    }

    public String getStoreType() {
        return readValue(STORE_TYPE);
    }

    public void setStoreType(String storeType) {
        writeValue(STORE_TYPE, storeType);
    }

    /**
     * Returns null when no creation time is stored or loaded.
     */
    public Long getCreateDate() {
        return readLongOrNull(CREATE_TIME);
    }

    public void setCreateDate(long madeDate) {
        writeValue(CREATE_TIME, madeDate);
    }
}
