/*
 * Records store transactions, one row per unique transaction id, with the purchased item, store
 * type, state, timestamps, localized names, icon, product type and gift beneficiary. Setting the
 * state also derives more columns: the purchase time and sorting value used for ordering, and the
 * state's collection priority. A row whose item id equals its transaction id is treated as a
 * default package, which gets sorting value 0 and skips the state-driven time bookkeeping.
 * Enum-valued columns are stored as constant names and parsed back with valueOf.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elvavo.Log;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.json.ElvavoJson;
import com.elvavo.store.StoreType;

import java.util.Map;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DBStoreTransaction extends ManagedObject {
	
	public static final ElvavoTable TABLE = ElvavoTable.StoreTransaction;
	public static final String TABLE_NAME = TABLE.getTableName();
	
	public static final String TRANSACTION_ID = "transactionId";
	public static final String ITEM_ID = "itemId";
	public static final String STORE_TYPE = "storeType";
	public static final String TRANSACTION_STATE = "transactionState";	
	public static final String PURCHASED_TIME = "purchasedTime";
	public static final String TRANSACTION_SORTING_VALUE = "transactionSortingValue";
	public static final String NAMES = "names";	
	public static final String ICON_URL = "iconUrl";
	public static final String PRODUCT_TYPE = "productType";
	public static final String BENEFICIARY_TYPE = "beneficiaryType";
	public static final String BENEFICIARY_ID = "beneficiarId";
	public static final String IS_CONSUMABLE = "isConsumable";
	public static final String MY_COLLECTION_PRIORITY = "myCollectionPriority";

	protected static void createTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + TABLE_NAME  + " (" 
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				
				+ ITEM_ID + " VARCHAR NOT NULL,"
				+ STORE_TYPE + " VARCHAR,"
				+ TRANSACTION_STATE + " VARCHAR NOT NULL,"
				
				+ TRANSACTION_ID + " VARCHAR NOT NULL,"
				+ PURCHASED_TIME + " INTEGER,"
				+ TRANSACTION_SORTING_VALUE + " INTEGER,"
				+ NAMES + " VARCHAR,"
				+ ICON_URL + " VARCHAR,"
				+ PRODUCT_TYPE + " VARCHAR,"
				
				+ BENEFICIARY_TYPE + " VARCHAR DEFAULT NULL,"
				+ BENEFICIARY_ID + " VARCHAR DEFAULT NULL,"
				+ IS_CONSUMABLE + " INTEGER NOT NULL DEFAULT 0,"
				
				+ MY_COLLECTION_PRIORITY + " INTEGER,"
				
				+ "UNIQUE(" + TRANSACTION_ID + ")"
				
				+ ");";
		
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception ex) {
			Log.e("Error on create DBStoreTransaction", ex);
		}
	
	}
	
	/**
	 * One index per listed column; dropTableAndIndexes drops the same list, so the two must be
	 * kept in step.
	 */
	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, BaseColumns._ID));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, TRANSACTION_ID));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, TRANSACTION_SORTING_VALUE));		
		db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, ITEM_ID));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, STORE_TYPE));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, BENEFICIARY_ID));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, BENEFICIARY_TYPE));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, IS_CONSUMABLE));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, MY_COLLECTION_PRIORITY));
	}
	
	protected static void dropTableAndIndexes(SQLiteDatabase db) {
		try {
			db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, BaseColumns._ID));
			db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, TRANSACTION_ID));
			db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, TRANSACTION_SORTING_VALUE));			
			db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, ITEM_ID));
			db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, STORE_TYPE));
			db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, BENEFICIARY_ID));
			db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, BENEFICIARY_TYPE));
			db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, IS_CONSUMABLE));
			db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, MY_COLLECTION_PRIORITY));
		} catch (Exception e){
			Log.e("Error on drop index DBStoreTransaction", e);
		}
		
		try {
			db.execSQL(ElvavoDB.sqlForDropTable(TABLE_NAME));
		} catch(Exception e) {
			Log.e("Error on drop DBStoreTransaction", e);
		}
	}
	
	public static void clearTable(SQLiteDatabase db) {
		//Get latest definition
		dropTableAndIndexes(db);
		// Stored transactions are discarded; the table comes back empty with the current
		// definition.
		createTable(db);
	}
	
	protected DBStoreTransaction() {
		super();
	}
	
	protected DBStoreTransaction(boolean isReadOnly) {
		super(isReadOnly);
	}
	
	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}

	public void setItemId(@Nonnull String packageId) {
		if (packageId != null) {
			writeValue(ITEM_ID, packageId);
			// The default-package check compares itemId with transactionId, so it only passes once
			// both are written; setTransactionId repeats the same step, so either call order
			// works.
			if (isDefaultPackage()) {
				// If it is default package, transactionId has been set already.
				setTransactionSortingValue(0l);
				// Sorting value 0 is below any millisecond timestamp, so default packages sort
				// apart from purchased ones; their purchase time is the moment the second id is
				// set.
				setPurchasedTime(System.currentTimeMillis());
			}
		}
	}

	public String getItemId() {
		return readValue(ITEM_ID);
	}
	
	public void setStoreType(@Nullable StoreType storeType) {
		String storeTypeString = null;
		if (storeType != null) {
			storeTypeString = storeType.name();
		}
		writeValue(STORE_TYPE, storeTypeString);
	}

	public StoreType getStoreType() {
		String storeTypeString = readValue(STORE_TYPE);
		StoreType storeType = null;
		if (storeTypeString != null) {
			// valueOf throws IllegalArgumentException for a stored name that matches no StoreType
			// constant, unlike getBeneficiaryType, which logs and returns null.
			storeType = StoreType.valueOf(storeTypeString);
		}
		return storeType;
	}
	
	public void setTransactionState(@Nonnull TransactionState transactionState) {
		if (transactionState != null) {
			// Default packages keep the sorting value 0 given when their ids were set, so only the
			// state and priority are written for them.
			if (!isDefaultPackage()) {
				switch (transactionState) {
				case Paid:
				case ClaimedNotConsumed:
				case Claimed:
				case ClaimedNotViewed:
				case ClaimedViewing:
					// Purchase time is stamped only the first time a paid or claimed state
					// arrives; later transitions keep it. DownloadAlready is not in this list and
					// stamps nothing.
					if (getPurchasedTime() == null) {
						setPurchasedTime(System.currentTimeMillis());
					}
					break;
				default:
					break;
				}
				
				// Example: CheckedOut at t1 sets the sorting value to t1 with no purchase time;
				// Paid at t2 stamps t2 and moves the sorting value to t2; Claimed at t3 keeps both
				// at t2.
				Long sortingValue = getPurchasedTime();
				if (sortingValue == null) {
					setTransactionSortingValue(System.currentTimeMillis());
				} else {
					setTransactionSortingValue(sortingValue);
				}
			}
			
			writeValue(TRANSACTION_STATE, transactionState.name());
			// The state's priority is copied into myCollectionPriority on every state change,
			// keeping the two columns consistent.
			writeValue(MY_COLLECTION_PRIORITY, transactionState.getPriority());
		}
	}

	public TransactionState getTransactionState() {
		String transactionState = readValue(TRANSACTION_STATE);
		// Throws if the stored text is not a TransactionState name.
		return transactionState == null ? null : TransactionState.valueOf(transactionState);
	}
	
	protected void setTransactionId(@Nonnull String transactionId) {
		if (transactionId != null) {
			writeValue(TRANSACTION_ID, transactionId);
			if (isDefaultPackage()) {
				// If it is default package, itemId have set already.
				setTransactionSortingValue(0l);
				setPurchasedTime(System.currentTimeMillis());
			}
		}
	}

	public String getTransactionId() {
		return readValue(TRANSACTION_ID);
	}

	public void setPurchasedTime(@Nonnegative long purchasedTime) {
		writeValue(PURCHASED_TIME, purchasedTime);
	}
	
	public Long getPurchasedTime() {
		return readLongOrNull(PURCHASED_TIME);
	}

	private void setTransactionSortingValue(@Nonnegative long purchaseTime) {
		writeValue(TRANSACTION_SORTING_VALUE, purchaseTime);
	}
	
	public Long getTransactionSortingValue() {
		return readLongOrNull(TRANSACTION_SORTING_VALUE);
	}

	public void setNames(@Nullable Map<String, String> names) {
		String nameString = null;
		if (names != null) {
			try {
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

	public Map<String, String> getNames() {
		// Unlike the package table's names, a missing column or unreadable JSON returns null here,
		// not an empty map.
		Map<String, String> namesMap = null;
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

	public void setIconUrl(@Nullable String iconUrl) {
		writeValue(ICON_URL, iconUrl);
	}

	public String getIconUrl() {
		return readValue(ICON_URL);
	}
	
	public void setProductType(@Nullable ServerItem.Product productType) {
		String typeString = null;
		if (productType != null) {
			typeString = productType.name();
		}
		writeValue(PRODUCT_TYPE, typeString);
	}

	public ServerItem.Product getProductType() {
		String typeString = readValue(PRODUCT_TYPE);
		ServerItem.Product productType = null;
		if (typeString != null) {
			productType = ServerItem.Product.valueOf(typeString);
		}
		return productType;
	}
	
	public void setBeneficiaryId(@Nullable String beneficiary) {
		writeValue(BENEFICIARY_ID, beneficiary);
	}

	@Nullable
	public String getBeneficiaryId() {
		return readValue(BENEFICIARY_ID);
	}
	
	public boolean isOutgoingGift() {
		// A transaction counts as an outgoing gift whenever a beneficiary id is stored.
		return getBeneficiaryId() != null;
	}

	public void setBeneficiaryType(@Nullable SocialType beneficiaryType) {
		String beneficiaryTypeString = null;
		if (beneficiaryType != null) {
			beneficiaryTypeString = beneficiaryType.name();
		}
		writeValue(BENEFICIARY_TYPE, beneficiaryTypeString);
	}

	@Nullable
	public SocialType getBeneficiaryType() {
		String beneficiaryTypeString = readValue(BENEFICIARY_TYPE);
		if (beneficiaryTypeString != null) {
			try {
				return SocialType.valueOf(beneficiaryTypeString);
			} catch (Exception e) {
				Log.e("Cannot convert to SocialType: " + beneficiaryTypeString, e);
			}
		}
		return null;
	}
	
	public void setIsConsumable(boolean isConsumable) {
		// True is stored as the current time in milliseconds rather than 1, and false as 0, which
		// also matches the column default.
		writeValue(IS_CONSUMABLE, isConsumable ? System.currentTimeMillis() : 0L);
	}
	
	public boolean isConsumable() {
		Long isConsumable = readLongOrNull(IS_CONSUMABLE);
		// Any non-zero value, including a timestamp, reads as consumable; a missing value reads as
		// not consumable.
		return isConsumable != null && isConsumable != 0;
	}
	
	public boolean isDefaultPackage() {
		String itemId = getItemId();
		// A default package is one whose transaction id equals its item id; a missing item id is
		// never default.
		return itemId != null && itemId.equals(getTransactionId());
	}
	
	public boolean isPurchased() {
		TransactionState  transactionState = getTransactionState();
		boolean isPaid = false;
		if (transactionState != null) {
			// Paid and ClaimedNotConsumed do not count as purchased here; only the claimed states
			// and DownloadAlready do.
			switch (transactionState) {
			case Claimed:
			case ClaimedNotViewed:
			case ClaimedViewing:
			case DownloadAlready:
				isPaid = true;
				break;
			default:
				break;
			}
		}
		return isPaid;
	}
	
	public boolean isDownloadAlready() {
		boolean isDownloadAlready = false;
		if (getTransactionState() != null) {
			switch (getTransactionState()) {
				case DownloadAlready:
					isDownloadAlready = true;
					break;
				default:
					break;
			}			
		}
		return isDownloadAlready;
	}
	
	public boolean isNewGift() {
		boolean isFreeGift = false;
		if (getTransactionState() != null) {
			// Only ClaimedNotViewed and ClaimedViewing count as a new gift.
			switch (getTransactionState()) {
			case ClaimedNotViewed:
			case ClaimedViewing:
				isFreeGift = true;
				break;
			default:
				break;
			}
		}
		return isFreeGift;
	}
	
	@Nullable
	public String getName(@Nonnull String countryCode) {
		Map<String, String> names = getNames();
		// Falls back to the "en" entry when the country code has no name, and returns null when
		// neither exists or no names are stored.
		return names == null ? null : (names.get(countryCode) == null ? names.get("en") : names.get(countryCode));
	}
	
	/**
	 * Constant names are what the state column stores, so renaming one makes existing rows fail in
	 * valueOf. Priorities run from large negatives for CheckedOut, Paid and ClaimedNotConsumed,
	 * through -1 for Illegal, to positive values for the claimed and downloaded states;
	 * ClaimedNotViewed and ClaimedViewing share 80.
	 */
	public enum TransactionState implements IMyCollectionPriority {
		
		CheckedOut(-100000),
		Paid(-90000),
		ClaimedNotConsumed(-80000),
		
		Illegal(-1),
		
		Claimed(70),
		ClaimedNotViewed(80),
		ClaimedViewing(80),

		DownloadAlready(60),
		;
		
		private final int mMyCollectionPriority;
		private TransactionState(int priority) {
			mMyCollectionPriority = priority;
		}
		
		@Override
		public int getPriority() {
			return mMyCollectionPriority;
		}
		
	}
	
	/**
	 * Lets TransactionState expose the value that setTransactionState writes to the collection
	 * priority column.
	 */
	private interface IMyCollectionPriority {
		
		public int getPriority();
	}

}
