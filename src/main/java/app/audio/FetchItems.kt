package app.audio

import android.database.Cursor

/**
 * The search's fetch: the view model's collection queried with argsKeyValues as the projection,
 * argsKey as the selection and argsValue as its argument; each row a map of column to value.
 * mode names the job (9, the filtered search) and chooses nothing here.
 */
fun fetchItems(source: AudioQueryViewModel, @Suppress("UNUSED_PARAMETER") mode: Int): List<Map<String, Any?>> {
    val items = ArrayList<Map<String, Any?>>()
    source.resolver.query(source.contentUri, source.argsKeyValues, source.argsKey, arrayOf(source.argsValue), null)?.use { cursor ->
        while (cursor.moveToNext()) {
            val row = HashMap<String, Any?>()
            for (i in 0 until cursor.columnCount) {
                row[cursor.getColumnName(i)] = when (cursor.getType(i)) {
                    Cursor.FIELD_TYPE_NULL -> null
                    Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                    Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                    Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(i)
                    else -> cursor.getString(i)
                }
            }
            items.add(row)
        }
    }
    return items
}
