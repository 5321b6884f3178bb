package bit.lib.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Класс для работы с базой SQLite для хранения конфигурации
 */
public abstract class BitConfigurationStoreManager extends BitStoreManagerNew {

	public BitConfigurationStoreManager(Context context, int db_ver) {
		super(context, db_ver);
	}

	@Override
	protected String getTableName() {
		return BitDatabaseHelper.CONFIGURATION_TABLE_NAME;
	}

	/**
	 * Добавление перечня параметров в базу SQLite
	 * @param settings перечень добавляемых параметров
	 * @return успешное выполнение
	 */
	public boolean addSettings(Hashtable<String, String> settings) {
		// A null or empty map touches no database and returns false.
		if (settings != null && settings.size() > 0) {
			openDB();

			Enumeration<String> keys = settings.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				String value = settings.get(key);

				ContentValues values = new ContentValues();
				values.put(BitDatabaseHelper.CONFIGURATION_COLUMN_KEY, key);
				values.put(BitDatabaseHelper.CONFIGURATION_COLUMN_VALUE, value);
				// Each key is upserted in its own transaction, so an existing key is overwritten
				// rather than duplicated.
				update(getTableName(), null, values, BitDatabaseHelper.CONFIGURATION_COLUMN_KEY + "=?", new String[]{key});
			}
			closeDB();
			return true;
		}
		return false;
	}

	/**
	 * Функция получения всех параметров из базы SQLite
	 * @return перечень параметров
	 */
	public Hashtable<String, String> getAllSettings() {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(getTableName());

		openDB();

		// The query reads all rows and columns through the writable handle opened above.
		Cursor cursor = queryBuilder.query(
				wdb,
				null,
				null,
				null,
				null,
				null,
				null);

		Hashtable<String, String> result = parseSettings(cursor);
		closeDB();
		return result;
	}

	/**
	 * Удаление всех параметров из базы SQLite
	 */
	public void deleteAllSettings() {
		openDB();

		// This clears the rows of the configuration table; the table itself stays.
		deleteTables();

		closeDB();
	}

	/**
	 * Разбор данных из курсора в параметры
	 * @param cursor курсор для работы с таблицей
	 * @return список параметров
	 */
	private Hashtable<String, String> parseSettings(Cursor cursor) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String key = cursor.getString(cursor.getColumnIndex(BitDatabaseHelper.CONFIGURATION_COLUMN_KEY));
				String value = cursor.getString(cursor.getColumnIndex(BitDatabaseHelper.CONFIGURATION_COLUMN_VALUE));
				// Rows with a null key or value are skipped, since a Hashtable rejects nulls.
				if (key != null && value != null) {
					result.put(key, value);
				}
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

}
