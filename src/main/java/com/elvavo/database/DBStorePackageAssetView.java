/*
 * Defines a read-side view that joins store assets to their package relationships on assetId and
 * categoryId. It reuses the relationship's column names for itemId and assetOrder, and offers
 * static helpers to create and drop the view.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

class DBStorePackageAssetView extends DBStoreItemAsset {
	
	public static final ElvavoTable TABLE = ElvavoTable.StorePackageAssetView;
	public static final String TABLE_NAME = TABLE.getTableName();

	public static final String ITEM_ID = DBStorePackageAssetRelationship.ITEM_ID;
	public static final String ASSET_ORDER = DBStorePackageAssetRelationship.ASSET_ORDER;
	
	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}
	
	private DBStorePackageAssetView() {
		super(true);
	}
	
	protected static void createIndexes(SQLiteDatabase db) {
		// LEFT JOIN keeps assets with no relationship row, leaving itemId and assetOrder null
		// there, and yields one row per package that links an asset.
		String sql = "CREATE VIEW IF NOT EXISTS " + TABLE_NAME + " AS SELECT " + " * " + " FROM " + 
				DBStoreItemAsset.TABLE_NAME + " A1 LEFT JOIN " + 
				DBStorePackageAssetRelationship.TABLE_NAME + " A2 USING (" + 
				DBStorePackageAssetRelationship.ASSET_ID + "," + 
				DBStorePackageAssetRelationship.CATEGORY_ID + ") ";
		
		try {
			db.execSQL(sql);			
		} catch (Exception ex) {
			Log.e("Error on create DBStorePackageAssetView", ex);
		}
	
	}
	
	protected static void dropView(SQLiteDatabase db) {
		String sql = "DROP VIEW IF EXISTS " + TABLE_NAME;
		
		try {
			db.execSQL(sql);
		} catch (Exception ex) {
			Log.e("Error on drop DBStorePackageAssetView", ex);
		}
	}
	
	public static void recreateTable(SQLiteDatabase db) {
		//Get latest definition
		dropView(db);
		// IF NOT EXISTS would keep an older view, so the view is dropped first to pick up the
		// current definition.
		createIndexes(db);
	}
	
}
