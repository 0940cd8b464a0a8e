/*
 * Stores one store package per row, keyed by a unique item id, and maps its columns to typed
 * getters and setters over the ManagedObject value store. Static helpers create the table with its
 * indexes, drop them, and rebuild both through clearTable. Display names are kept as a JSON object
 * string. The package's asset ids are joined into a pipe-delimited string that is encrypted before
 * being written, and containAsset and verifyAssets decrypt it again to test membership.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elvavo.Log;
import com.elvavo.json.ElvavoJson;
import com.elvavo.utils.ElvavoSimpleCrypto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DBStoreItemPackage extends ManagedObject {
	
	public static final ElvavoTable TABLE = ElvavoTable.StoreItemPackage;
	public static final String TABLE_NAME = TABLE.getTableName();

	/**
	 * ITEM_ID is UNIQUE in the table, so at most one row exists per item; CATEGORY_ID is required
	 * but may repeat.
	 */
	public static final String ITEM_ID = "itemId";
	public static final String CATEGORY_ID = "categoryId";

	public static final String PACKAGE_ORDER = "packageOrder";
	public static final String TYPE = "type";
	public static final String TAB_ICON_PATH = "tabIconPath";
	public static final String PACKAGE_ICON_URI = "packageIconUri";
	public static final String NAMES = "names";
	public static final String ASSET_LIST = "assetList";
	
	protected static void createTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + TABLE_NAME  + " (" 
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				
				+ ITEM_ID + " VARCHAR NOT NULL,"
				+ CATEGORY_ID + " VARCHAR NOT NULL,"
				
				+ PACKAGE_ORDER + " INTEGER,"
				+ TYPE + " INTEGER,"
				+ TAB_ICON_PATH + " VARCHAR,"
				+ PACKAGE_ICON_URI + " VARCHAR,"
				+ NAMES + " VARCHAR,"
				+ ASSET_LIST + " VARCHAR,"
				
				+ "UNIQUE(" + ITEM_ID +")"
				
				+ ");";
		
		try {
			// If the CREATE TABLE fails, the exception skips index creation and is only logged, so
			// callers get no error.
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception ex) {
			Log.e("Error on create DBStoreItemPackage", ex);
		}
	
	}
	
	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, BaseColumns._ID));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, ITEM_ID));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, CATEGORY_ID));
	}
	
	protected static void dropTableAndIndexes(SQLiteDatabase db) {
		// All three index drops share one try, so a failure in one skips the rest; the table drop
		// below has its own try and still runs.
		try {
			db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, BaseColumns._ID));
			db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, ITEM_ID));
			db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, CATEGORY_ID));
		} catch (Exception e){
			Log.e("Error on drop index DBStoreItemPackage", e);
		}
		
		try {
			db.execSQL(ElvavoDB.sqlForDropTable(TABLE_NAME));
		} catch(Exception e) {
			Log.e("Error on drop DBStoreItemPackage", e);
		}
	}
	
	public static void clearTable(SQLiteDatabase db) {
		//Get latest definition
		dropTableAndIndexes(db);
		// Recreating right after the drop leaves an empty table built from the current column
		// definitions, so stored rows are lost.
		createTable(db);
	}
	
	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}

	public void setItemId(@Nonnull String itemId) {
		writeValue(ITEM_ID, itemId);
	}

	@Nullable
	public String getItemId() {
		return readValue(ITEM_ID);
	}
	
	public void setCategoryId(@Nonnull String categoryId) {
		writeValue(CATEGORY_ID, categoryId);
	}
	
	public String getCategoryId() {
		return readValue(CATEGORY_ID);
	}

	public void setPackageOrder(int packageOrder) {
		writeValue(PACKAGE_ORDER, packageOrder);
	}

	public int getPackageOrder() {
		Integer packageOrder = readIntegerOrNull(PACKAGE_ORDER);
		// A row with no stored order reads as -1.
		return packageOrder == null ? -1 : packageOrder;
	}

	private void setType(int type) {
		writeValue(TYPE, type);
	}
	
	private int getTypeOrDefault(int defaultValue) {
		Integer type = readIntegerOrNull(TYPE);
		return type != null ? type : defaultValue;
	}

	public void setIsDefault(boolean isDefault) {
		// The TYPE column carries the default flag as 1 or 0; getIsDefault treats a missing value
		// as 0, so it reads false.
		setType(isDefault ? 1 : 0);
	}
	
	public boolean getIsDefault() {
		return getTypeOrDefault(0) == 1;
	}	

	public void setTabIconPath(@Nullable String tabIconPath) {
		writeValue(TAB_ICON_PATH, tabIconPath);
	}

	public String getTabIconPath() {
		return readValue(TAB_ICON_PATH);
	}

	public void setPackageIconUri(@Nonnull String packageIconUri) {
		writeValue(PACKAGE_ICON_URI, packageIconUri);
	}
	
	public String getPackageIconUri() {
		return readValue(PACKAGE_ICON_URI);
	}
	
	public void setNames(@Nullable Map<String, String> names) {
		String nameString = null;
		if (names != null) {
			try {
				// A serialization failure is logged and nameString stays null, so the column is
				// cleared rather than keeping the old names.
				nameString = ElvavoJson.objectMapperWithNonNull().writeValueAsString(names);
			} catch (JsonProcessingException e) {
				Log.e("DBStoreTransaction.setName", e.getMessage(), e);
			}
		}
		setNames(nameString);
	}

	public void setNames(@Nullable String namesJson) {
		writeValue(NAMES, namesJson);
	}

	@SuppressWarnings("unchecked")
	@Nonnull
	public Map<String, String> getNames() {
		// Starting from an empty map means a missing column and a parse failure both return an
		// empty map, never null.
		Map<String, String> namesMap = Maps.newHashMap();
		String nameString = readValue(NAMES);
		if (nameString != null) {
			try {
				namesMap = (Map<String, String>) ElvavoJson.objectMapperWithNonNull().readValue(nameString, Map.class);
			} catch (Exception e) {
				Log.e("DBStoreTransaction.getNames", e.getMessage(), e);
			}
		}
		return namesMap;
	}

	public void setAssetList(@Nonnull Collection<String> assetIds) {
		// A null collection writes nothing and keeps the stored list; an empty one clears the
		// column.
		if (assetIds != null) {
			if (assetIds.isEmpty()) {
				writeValue(ASSET_LIST, null);
			} else {
				StringBuilder assetIdBuilder = new StringBuilder();
				// The leading pipe plus a pipe after each id wraps every id, e.g. [a1, b2] becomes
				// "|a1|b2|", which lets containAsset and verifyAssets match whole ids.
				assetIdBuilder.append("|");
				for (String assetId : assetIds) {
					assetIdBuilder.append(assetId).append("|");
				}
				String encryptAssetIdList = ElvavoSimpleCrypto.encryptNotThrows(assetIdBuilder.toString());
				writeValue(ASSET_LIST, encryptAssetIdList);
			}
		}
	}
	
	@Nullable
	private String readAssetList() {
		String encryptAssetIdList = readValue(ASSET_LIST);
		return encryptAssetIdList == null ? null : ElvavoSimpleCrypto.decryptNotThrows(encryptAssetIdList);
	}
	
	public boolean containAsset(@Nonnull String assetId) {
		boolean isContain = false;
		if (assetId != null) {
			String assetIdList = readAssetList();
			// Searching for the pipe-wrapped id prevents partial matches: "a1" is not found in
			// "|a12|b2|".
			isContain = assetIdList != null && assetIdList.contains("|" + assetId + "|");
		}
		return isContain;
	}
	
	/**
	 * Filters the caller's list in place, keeping only assets whose id appears in this package's
	 * decrypted asset list; a null list is ignored.
	 */
	public void verifyAssets(@Nonnull List<DBStoreItemAsset> assets) {
		if (assets != null) {
			String assetIdList = readAssetList();
			// With no stored list, every asset is removed from the caller's list.
			if (assetIdList == null) {
				assets.clear();
			} else {
				// Matches are collected first and removed afterwards, because removing from the
				// list while the for-each loop iterates it would throw
				// ConcurrentModificationException.
				Set<DBStoreItemAsset> removedAssets = Sets.newHashSet();
				for (DBStoreItemAsset asset : assets) {
					if (!assetIdList.contains("|" + asset.getAssetId() + "|")) {
						removedAssets.add(asset);
					}
				}
				assets.removeAll(removedAssets);
			}
		}
	}

}
