package com.synerel.two_d_admin.shifty.data

import android.content.Context
import com.synerel.two_d_admin.bet.data.AppDatabase
import java.util.UUID

/** A rich 2D entry: the numbers and amounts kept for one bet. */
data class Rich2DEntity(val betId: UUID, val items: List<Pair<String, Int>>)

class ShiftRepository(private val db: AppDatabase) {
    /** The rich 2D entry of [betId], or null when the bet has no rich 2D items. */
    fun getRich2DIfExists(betId: UUID): Rich2DEntity? {
        // The cursor is closed by use even if reading throws.
        val items = db.readableDatabase.rawQuery(
            "SELECT number, amount FROM rich2d_items WHERE bet_id = ? ORDER BY number",
            arrayOf(betId.toString())
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getInt(1)) } }
        // An empty result gives null, so callers never get an entity with no items.
        return if (items.isEmpty()) null else Rich2DEntity(betId, items)
    }
}

/** Holds the one ShiftRepository, set up by the screens that read it. */
object ShiftRepositoryHolder {
    @Volatile private var repository: ShiftRepository? = null

    fun init(ctx: Context) {
        // Later calls keep the first repository.
        if (repository == null) repository = ShiftRepository(AppDatabase.get(ctx))
    }

    fun isInitialized(): Boolean = repository != null

    /**
     * Throws IllegalStateException if init has not run.
     */
    fun get(): ShiftRepository = checkNotNull(repository) { "ShiftRepositoryHolder.init was not called" }
}
