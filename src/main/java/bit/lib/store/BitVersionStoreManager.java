package bit.lib.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Класс для работы с базой SQLite для хранения таблицы версий
 * таблица версий: _id - string, version - long
 */
public abstract class BitVersionStoreManager extends BitStoreManagerNew {

	public BitVersionStoreManager(Context context, int db_ver) {
		super(context, db_ver);
	}

	@Override
	protected String getTableName() {
		return BitDatabaseHelper.VERSIONS_TABLE_NAME;
	}

	/**
	 * функция добавления версий в базу
	 *
	 * @param versions версии по идентификаторам
	 * @return успешность добавления
	 */
	public boolean addVersions(Hashtable<String, Long> versions) {
		boolean isAdd = false;

		// A null or empty map touches no database and returns false.
		if (versions != null && versions.size() > 0) {
			openDB();
			isAdd = true;

			Enumeration<String> keys = versions.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				Long value = versions.get(key);

				ContentValues values = new ContentValues();
				values.put(BitDatabaseHelper.COLUMN_ID, key);
				values.put(BitDatabaseHelper.COLUMN_VERSION, value);
				// This is an upsert on _id, so a newer version replaces the stored one. A failed
				// write makes the result false.
				if (update(getTableName(), null, values, BitDatabaseHelper.WHERE_ID, new String[]{key}) == -1) {
					isAdd = false;
				}
			}
			closeDB();
		}
		return isAdd;
	}

	/**
	 * функция получения всех версий в виде списка (ключ - значение)
	 *
	 * @return версии по идентификаторам
	 */
	@Override
	public Hashtable<String, Long> getAllVersions() {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(getTableName());

		// The query reads every row through the shared handle, and the count is restored
		// afterwards.
		openDB();

		Cursor cursor = queryBuilder.query(
				wdb,
				null,
				null,
				null,
				null,
				null,
				null);

		Hashtable<String, Long> versions = parseDataVersions(cursor);
		closeDB();
		return versions;
	}

	/**
	 * функция удаления всех записей из базы (для версий)
	 */
	public void deleteAllVersions() {
		openDB();

		// This clears every row of the versions table.
		deleteTables();

		closeDB();
	}

	public void updateVersion(String type, Long version) {
		ContentValues values = new ContentValues();
		values.put(BitDatabaseHelper.COLUMN_ID, type);
		values.put(BitDatabaseHelper.COLUMN_VERSION, version);
		openDB();
		// This is an upsert on _id, so it overwrites the version of an existing type or adds a new
		// row.
		update(getTableName(), null, values, BitDatabaseHelper.WHERE_ID, new String[]{type});
		closeDB();
	}

}
