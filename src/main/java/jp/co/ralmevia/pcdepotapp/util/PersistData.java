/*
 * Keeps the user's saved MyDepot stores as Gson JSON in an SQLite table keyed by store id. Each
 * public operation opens the database, runs its query and closes it again, so _database is only
 * non-null during a call; openDataBase also creates the table if needed. Adding and removing first
 * call isStoreInMyDepot, which opens and closes the database itself before the write opens it
 * again.
 */
package jp.co.ralmevia.pcdepotapp.util;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.ralmevia.pcdepotapp.datamodel.StoreData;

public class PersistData {

	private Context _context;
	private SQLiteDatabase _database = null;

	private static final String PC_DEPOT_DATABASE = "PCD_DEPOT_DATABASE";
	private static final String MY_DEPOT_TABLE = "MyDepot";

	public PersistData(Context context) {
		_context = context;
	}

	/**
	 * Any exception here, including when nothing is open, is only printed.
	 */
	public void closeDatabase() {
		try {
			_database.close();
			_database = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void openDataBase() {
		try {
			_database = _context.openOrCreateDatabase(PC_DEPOT_DATABASE,
					Context.MODE_PRIVATE, null);
			_database
					.execSQL("CREATE TABLE IF NOT EXISTS "
							+ MY_DEPOT_TABLE
							+ " (storeId integer primary key , storeJson TEXT )");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addStoreToMyDepot(String json, int storeId) {
		// The check keeps a second insert from hitting the storeId primary key.
		if(isStoreInMyDepot(storeId) == false) {
			try {
				String sqlCommand = "INSERT INTO " + MY_DEPOT_TABLE
						+ "(storeId, storeJson) VALUES (?, ?);";

				openDataBase();
				_database.execSQL(sqlCommand, new Object[] { storeId, json });

				closeDatabase();
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}
		}
	}

	public ArrayList<StoreData> getMyDepotStores(boolean onlyWithCatalogUrl) {
		ArrayList<StoreData> storeList = new ArrayList<>();

		openDataBase();

		Cursor cursor = _database.query(MY_DEPOT_TABLE, null, null, null, null,
				null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// Column 1 is storeJson and column 0 is storeId, following the CREATE TABLE
					// order.
					String storeDataString = cursor.getString(1);
					Type collectionType = new TypeToken<StoreData>() {
					}.getType();
					StoreData store = new Gson().fromJson(storeDataString,
							collectionType);
					// With onlyWithCatalogUrl, stores whose catalog_url is empty are dropped.
					if (onlyWithCatalogUrl) {
						if (store.catalog_url.length()!=0) {
							storeList.add(store);
						}
					} else {
						storeList.add(store);
					}

				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		closeDatabase();
		return storeList;
	}

	public void updateMyDepotStores(HashMap<Integer, StoreData> updatedStoreMap) {

		openDataBase();

		Cursor cursor = _database.query(MY_DEPOT_TABLE, null, null, null, null,
				null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int storeId = cursor.getInt(0);

					// Rows with no entry in the map keep their stored JSON; map entries with no
					// row are ignored, so nothing is inserted.
					StoreData store = updatedStoreMap.get(new Integer(storeId));
					if( store != null) {
						String json = new Gson().toJson(store);
						String sql = String
								.format("UPDATE %s SET storeJson=? WHERE storeId=%d;",
										MY_DEPOT_TABLE, storeId);
						_database.execSQL(sql, new Object[] { json });
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		closeDatabase();

	}

	public void removeStoreFromMyDepot(int storeId) {
		if (isStoreInMyDepot(storeId)) {
			String sql = "DELETE from " + MY_DEPOT_TABLE + " where storeId='"
					+ storeId + "';";

			openDataBase();

			_database.execSQL(sql);

			closeDatabase();
		}
	}

	public boolean isStoreInMyDepot(int storeId) {
		boolean isInMyDepot = false;

		try {
			openDataBase();

			// Scans every row and compares column 0 to storeId, stopping at the first match; any
			// exception leaves the result false.
			Cursor cursor = _database.query(MY_DEPOT_TABLE, null, null, null,
					null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(0);
						if (storeId == id) {
							isInMyDepot = true;
							break;
						}

					} while (cursor.moveToNext());
				}
			}
			cursor.close();

			closeDatabase();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return isInMyDepot;
	}

    /**
     * True when at least one row exists.
     */
    public boolean hasStoreInMyDepot() {
        openDataBase();
        // queryNumEntries counts the rows in the table.
        long count = DatabaseUtils.queryNumEntries(_database, MY_DEPOT_TABLE);
        closeDatabase();
        return count > 0;
    }
}
