/*
 * Caches description texts for one source in a SQLite file whose name comes from the source key,
 * with rows keyed by "m:" or "s:" plus the entry id. merge writes a page of JSON items and the
 * "since" watermark together, and checked records when a check ran. The readers return null or 0
 * instead of throwing.
 */
package pl.calmeto.app

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

class DescriptionStore(context: Context, source: Source) :
    SQLiteOpenHelper(context, "descriptions-${stableId(source.sourceKey)}.db", null, 1) {

  override fun onCreate(db: SQLiteDatabase) {
    // Columns hold plot, backdrop, duration in seconds, year and rating; the rating is kept as
    // text.
    db.execSQL("CREATE TABLE d(k TEXT PRIMARY KEY,p TEXT,b TEXT,d INTEGER,y TEXT,r TEXT)")
    db.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY,v TEXT)")
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

  data class Description(val plot: String, val backdrop: String, val durationSeconds: Long, val year: String, val rating: Double?)

  /** Looks up the stored description for a movie ("m:") or series ("s:") entry; null if absent or on error. */
  fun get(entry: Entry): Description? {
    val key = (if (entry.section == Section.SERIES) "s:" else "m:") + entry.id
    return runCatching {
      readableDatabase.rawQuery("SELECT p,b,d,y,r FROM d WHERE k=?", arrayOf(key)).use { c ->
        if (!c.moveToFirst()) return null
        Description(
          plot = c.getString(0).orEmpty(),
          backdrop = c.getString(1).orEmpty(),
          durationSeconds = c.getLong(2),
          year = c.getString(3).orEmpty(),
          rating = c.getString(4)?.replace(',', '.')?.toDoubleOrNull(),
        )
      }
    }.getOrNull()
  }

  fun since(): Long = runCatching {
    readableDatabase.rawQuery("SELECT v FROM meta WHERE k='since'", null).use { c ->
      if (c.moveToFirst()) c.getString(0).toLong() else 0L
    }
  }.getOrDefault(0L)

  fun lastCheck(): Long = runCatching {
    readableDatabase.rawQuery("SELECT v FROM meta WHERE k='checked'", null).use { c ->
      if (c.moveToFirst()) c.getString(0).toLong() else 0L
    }
  }.getOrDefault(0L)

  fun count(): Long = runCatching { DatabaseUtils.queryNumEntries(readableDatabase, "d") }.getOrDefault(0L)

  /** Store a page of descriptions + advance the watermark. */
  fun merge(page: JSONObject) {
    // With no "items" object, only the watermark is written.
    val items = page.optJSONObject("items") ?: JSONObject()
    val db = writableDatabase
    db.beginTransaction()
    try {
      val it = items.keys()
      val cv = ContentValues()
      while (it.hasNext()) {
        val k = it.next()
        // Non-object values are skipped rather than stored as blank rows.
        val v = items.optJSONObject(k) ?: continue
        cv.clear()
        cv.put("k", k)
        cv.put("p", v.optString("p"))
        cv.put("b", v.optString("b"))
        // A non-numeric duration becomes 0.
        cv.put("d", v.optString("d").toLongOrNull() ?: 0L)
        cv.put("y", v.optString("y"))
        cv.put("r", v.optString("r"))
        db.insertWithOnConflict("d", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
      }
      // A missing "now" stores 0, so since() reports 0 afterwards.
      meta(db, "since", page.optLong("now"))
      db.setTransactionSuccessful()
    } finally {
      // If any step throws before setTransactionSuccessful, the rows and the watermark are rolled
      // back together.
      db.endTransaction()
    }
  }

  /**
   * Write failures are ignored.
   */
  fun checked(at: Long) { runCatching { meta(writableDatabase, "checked", at) } }

  private fun meta(db: SQLiteDatabase, key: String, value: Long) {
    val cv = ContentValues()
    cv.put("k", key)
    cv.put("v", value.toString())
    db.insertWithOnConflict("meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
  }
}
