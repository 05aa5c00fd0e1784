package com.synerel.two_d_admin.bet.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

/** A bet row: its id and the id of the bet it belongs to (null for a top-level bet). */
data class BetEntity(val id: UUID, val parentId: UUID?)

/** Device-side bet storage on Android's own SQLite: bets and the rich 2D items of a bet. */
class AppDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "bets.db", null, 1) {

    /**
     * Runs only when bets.db does not exist yet; the schema version is 1.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE bets (id TEXT PRIMARY KEY, parent_id TEXT)")
        db.execSQL("CREATE TABLE rich2d_items (bet_id TEXT NOT NULL, number TEXT NOT NULL, amount INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun betDao() = BetDao(this)

    companion object {
        // Volatile makes an instance built in the synchronized block visible to threads that read
        // it without the lock.
        @Volatile private var instance: AppDatabase? = null

        fun get(ctx: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Checked again inside the lock so two racing callers build one helper; the
                // application context keeps no Activity alive.
                instance ?: AppDatabase(ctx.applicationContext).also { instance = it }
            }
    }
}

class BetDao(private val db: AppDatabase) {
    /** The bets whose parent is [parentId]. */
    fun childrenOf(parentId: UUID): List<BetEntity> =
        db.readableDatabase.rawQuery("SELECT id FROM bets WHERE parent_id = ?", arrayOf(parentId.toString())).use { c ->
            buildList { while (c.moveToNext()) add(BetEntity(UUID.fromString(c.getString(0)), parentId)) }
        }
}
