/*
 * Links assets to store packages: each row ties one asset id to an item id within a category and
 * carries the asset's order in that package. Static helpers create, drop and rebuild the table
 * with indexes on _id, itemId and assetId, and instance accessors read and write the columns
 * through ManagedObject.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.elvavo.Log;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DBStorePackageAssetRelationship extends ManagedObject {
	
	public static final ElvavoTable TABLE = ElvavoTable.StorePackageAssetRelationship;
	public static final String TABLE_NAME = TABLE.getTableName();

	public static final String ITEM_ID = "itemId";
	public static final String CATEGORY_ID = "categoryId";
	public static final String ASSET_ID = "assetId";
	public static final String ASSET_ORDER = "assetOrder";

	protected static void createTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + TABLE_NAME  + " (" 
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				
				+ ITEM_ID + " VARCHAR NOT NULL,"
				+ CATEGORY_ID + " VARCHAR NOT NULL,"
				+ ASSET_ID + " VARCHAR NOT NULL,"
				+ ASSET_ORDER + " INTEGER,"
				
				+ "UNIQUE(" + ITEM_ID 
				+ "," + CATEGORY_ID 
				+ "," + ASSET_ID + ")"
				
				+ ");";
		
		try {
			db.execSQL(sql);
			// Indexes are built only if the CREATE TABLE succeeds; any failure is logged and not
			// rethrown.
			createIndexes(db);
		} catch (Exception ex) {
			Log.e("Error on create DBStorePackageAssetRelationship", ex);
		}
	
	}
	
	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, BaseColumns._ID));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, ITEM_ID));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, ASSET_ID));
	}
	
	protected static void dropTableAndIndexes(SQLiteDatabase db) {
		try {
			db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, BaseColumns._ID));
			db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, ITEM_ID));
			db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, ASSET_ID));			
		} catch (Exception e){
			Log.e("Error on drop index DBStorePackageAssetRelationship", e);
		}
		
		try {
			// Runs in its own try so the table is still dropped when an index drop fails.
			db.execSQL(ElvavoDB.sqlForDropTable(TABLE_NAME));
		} catch(Exception e) {
			Log.e("Error on drop DBStorePackageAssetRelationship", e);
		}
	}
	
	public static void clearTable(SQLiteDatabase db) {
		//Get latest definition
		dropTableAndIndexes(db);
		// Drop-then-create rebuilds the table empty with the current definition.
		createTable(db);
	}
	
	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}

	public void setItemId(@Nonnull String itemId) {
		writeValue(ITEM_ID, itemId);
	}

	public String getItemId() {
		return readValue(ITEM_ID);
	}
	
	public void setCategoryId(@Nonnull String categoryId) {
		writeValue(CATEGORY_ID, categoryId);
	}
	
	public String getCategoryId() {
		return readValue(CATEGORY_ID);
	}

	public void setAssetId(@Nonnull String assetId) {
		writeValue(ASSET_ID, assetId);
	}
	
	@Nullable
	public String getAssetId() {
		return readValue(ASSET_ID);
	}

	public void setAssetOrder(int textureAssetOrder) {
		writeValue(ASSET_ORDER, textureAssetOrder);
	}

	public int getAssetOrder() {
		Integer assetOrder = readIntegerOrNull(ASSET_ORDER);
		// -1 stands for an order that was never stored.
		return assetOrder == null ? -1 : assetOrder;
	}

	
}
