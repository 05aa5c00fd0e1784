/*
 * Stores a seller's settings in a private SharedPreferences file and mirrors the selected sales
 * time id and date into the shared AdminPrefs file, which is read first. Morning and evening
 * results go to WinningNumberStore when SalesTimeStore has a sales time of the right kind, and
 * otherwise to per-date JSON maps kept in this file. Commission and compensation rates are looked
 * up in the sales time list by the current sales time id. Every setter uses apply(), so the new
 * value is visible at once in memory while the disk write happens later.
 */
package com.synerel.two_d_admin.store

import android.content.Context
import com.synerel.two_d_admin.SalesTime
import java.time.LocalDate
import com.synerel.two_d_admin.ledger.JsonKeys
import org.json.JSONArray
import org.json.JSONObject

object SellerPrefs {
    private const val PREFS = "seller_settings_prefs"

    /**
     * Every accessor goes through this, so all keys below live in one file; the platform caches
     * the instance per name, so calling this on each access is cheap.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Common
    fun getTimeOfDay(ctx: Context): String = prefs(ctx).getString("time_of_day", "morning") ?: "morning"
    fun setTimeOfDay(ctx: Context, value: String) { prefs(ctx).edit().putString("time_of_day", value).apply() }

    fun getCurrentSalesTimeId(ctx: Context): String {
        val adminPrefs = ctx.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        // -1 is the default returned when the key is absent, so it is treated as "no id".
        val selectedId = adminPrefs.getInt("selected_time_id", -1)
        // Any stored id other than -1 in AdminPrefs wins over this file's own value; only when
        // AdminPrefs holds none (the last id set was not numeric) does the string here apply, and
        // that may be empty.
        return if (selectedId != -1) selectedId.toString() else prefs(ctx).getString("current_sales_time_id", "") ?: ""
    }
    /**
     * An id is read back as an Int, so leading zeros are lost: setting "007" stores 7 in
     * AdminPrefs, and the getter returns "7". toIntOrNull also gives null for ids beyond Int
     * range, so such ids stay as strings here.
     */
    fun setCurrentSalesTimeId(ctx: Context, id: String) {
        val adminPrefs = ctx.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        // Only numeric ids other than -1 are mirrored into AdminPrefs; a non-numeric or empty id
        // is kept here alone and clears the AdminPrefs id, so it is what is read back.
        id.toIntOrNull()?.takeIf { it != -1 }?.let { intId ->
            adminPrefs.edit().putInt("selected_time_id", intId).apply()
        } ?: adminPrefs.edit().remove("selected_time_id").apply()
        prefs(ctx).edit().putString("current_sales_time_id", id).apply()
    }

    /**
     * A non-empty AdminPrefs date wins. Only a missing key here falls back to today's ISO date, so
     * an empty string saved through setSelectedDate comes back as an empty string.
     */
    fun getSelectedDate(ctx: Context): String {
        val adminPrefs = ctx.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        val stored = adminPrefs.getString("selected_date", "") ?: ""
        if (stored.isNotEmpty()) return stored
        return prefs(ctx).getString("selected_date", null) ?: LocalDate.now().toString()
    }
    /**
     * Both files get the same value, so the getter's result does not depend on which file it
     * reads. The date format is not checked.
     */
    fun setSelectedDate(ctx: Context, yyyyMmDd: String) {
        val adminPrefs = ctx.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        adminPrefs.edit().putString("selected_date", yyyyMmDd).apply()
        prefs(ctx).edit().putString("selected_date", yyyyMmDd).apply()
    }

    // Morning prefs
    fun getMorningComp(ctx: Context): Int = prefs(ctx).getInt("morning_comp", 80)
    fun setMorningComp(ctx: Context, value: Int) { prefs(ctx).edit().putInt("morning_comp", value).apply() }

    /**
     * The getCommissionRate and getCompensationRate methods below use the same fallbacks, 10 and
     * 80, but they read the sales time list, not these keys.
     */
    fun getMorningCommission(ctx: Context): Int = prefs(ctx).getInt("morning_commission", 10)
    fun setMorningCommission(ctx: Context, value: Int) { prefs(ctx).edit().putInt("morning_commission", value).apply() }

    // Evening prefs
    fun getEveningComp(ctx: Context): Int = prefs(ctx).getInt("evening_comp", 80)
    fun setEveningComp(ctx: Context, value: Int) { prefs(ctx).edit().putInt("evening_comp", value).apply() }

    fun getEveningCommission(ctx: Context): Int = prefs(ctx).getInt("evening_commission", 10)
    fun setEveningCommission(ctx: Context, value: Int) { prefs(ctx).edit().putInt("evening_commission", value).apply() }

    // Per-date result maps (fallback when no matching sales time exists)
    private const val KEY_MORNING_RESULT_MAP = "morning_result_map"
    private const val KEY_EVENING_RESULT_MAP = "evening_result_map"

    /**
     * A missing key yields an empty map. Non-string JSON values are turned into text by optString.
     * The map is mutable so callers can change it and pass it to saveResultMap.
     */
    private fun loadResultMap(ctx: Context, key: String): MutableMap<String, String> {
        val json = prefs(ctx).getString(key, "{}") ?: "{}"
        val obj = JSONObject(json)
        val map = mutableMapOf<String, String>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            map[k] = obj.optString(k, "")
        }
        return map
    }
    /**
     * The stored object is replaced as a whole, so any entry not in the map is dropped. Callers
     * therefore load, change one date, and save.
     */
    private fun saveResultMap(ctx: Context, key: String, map: Map<String, String>) {
        val obj = JSONObject()
        map.forEach { (k, v) -> obj.put(k, v) }
        prefs(ctx).edit().putString(key, obj.toString()).apply()
    }

    // Morning/evening results: stored per sales time when one matches, otherwise per date
    fun getMorningResult(ctx: Context): String {
        val date = getSelectedDate(ctx)
        val times = SalesTimeStore.getSalesTimes(ctx)
        // When several sales times match, the first in list order is used. Once such a time
        // exists, values saved earlier in the per-date map are no longer read.
        val salesTimeId = times.firstOrNull { it.name.contains("မနက်") }?.id

        return if (salesTimeId != null) {
            WinningNumberStore.getWinningNumber(ctx, date, salesTimeId)
        } else {
            val map = loadResultMap(ctx, KEY_MORNING_RESULT_MAP)
            map[date] ?: ""
        }
    }
    fun setMorningResult(ctx: Context, value: String) {
        val date = getSelectedDate(ctx)
        val times = SalesTimeStore.getSalesTimes(ctx)
        val salesTimeId = times.firstOrNull { it.name.contains("မနက်") }?.id

        if (salesTimeId != null) {
            WinningNumberStore.saveWinningNumber(ctx, date, salesTimeId, value)
        } else {
            val map = loadResultMap(ctx, KEY_MORNING_RESULT_MAP)
            map[date] = value
            saveResultMap(ctx, KEY_MORNING_RESULT_MAP, map)
        }
    }

    fun getEveningResult(ctx: Context): String {
        val date = getSelectedDate(ctx)
        val times = SalesTimeStore.getSalesTimes(ctx)
        // Evening is the first time whose name lacks the morning marker. With times [A with the
        // marker, B without], morning uses A and evening uses B. With only A, evening falls back
        // to its map.
        val salesTimeId = times.firstOrNull { !it.name.contains("မနက်") }?.id

        return if (salesTimeId != null) {
            WinningNumberStore.getWinningNumber(ctx, date, salesTimeId)
        } else {
            val map = loadResultMap(ctx, KEY_EVENING_RESULT_MAP)
            map[date] ?: ""
        }
    }
    fun setEveningResult(ctx: Context, value: String) {
        val date = getSelectedDate(ctx)
        val times = SalesTimeStore.getSalesTimes(ctx)
        val salesTimeId = times.firstOrNull { !it.name.contains("မနက်") }?.id

        if (salesTimeId != null) {
            WinningNumberStore.saveWinningNumber(ctx, date, salesTimeId, value)
        } else {
            val map = loadResultMap(ctx, KEY_EVENING_RESULT_MAP)
            map[date] = value
            saveResultMap(ctx, KEY_EVENING_RESULT_MAP, map)
        }
    }

    // Features
    fun isReverseEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("reverse_enabled", false)
    fun setReverseEnabled(ctx: Context, enabled: Boolean) { prefs(ctx).edit().putBoolean("reverse_enabled", enabled).apply() }
    fun getBreakAmount1(ctx: Context): Int = prefs(ctx).getInt("break_amount_1", 0)
    fun setBreakAmount1(ctx: Context, value: Int) { prefs(ctx).edit().putInt("break_amount_1", value).apply() }
    /**
     * An unset per-time value falls back to the global break_amount_1 value, then to 0. For
     * example, with the global value at 5000 and nothing set for time "3", the result is 5000.
     */
    fun getBreakAmount1ForTime(ctx: Context, timeId: String): Int {
        val key = "break_amount_1_"+timeId
        return prefs(ctx).getInt(key, prefs(ctx).getInt("break_amount_1", 0))
    }
    fun setBreakAmount1ForTime(ctx: Context, timeId: String, value: Int) {
        val key = "break_amount_1_"+timeId
        prefs(ctx).edit().putInt(key, value).apply()
    }
    /**
     * The key joins the date and the time id with underscores. An unset value gives 0 directly,
     * without falling back to the per-time or global amounts.
     */
    fun getBreakAmount1ForDateTime(ctx: Context, yyyyMmDd: String, timeId: String): Int {
        val key = "break_amount_1_"+yyyyMmDd+"_"+timeId
        return prefs(ctx).getInt(key, 0)
    }
    fun setBreakAmount1ForDateTime(ctx: Context, yyyyMmDd: String, timeId: String, value: Int) {
        val key = "break_amount_1_"+yyyyMmDd+"_"+timeId
        prefs(ctx).edit().putInt(key, value).apply()
    }
    fun getBreakAmount2(ctx: Context): Int = prefs(ctx).getInt("break_amount_2", 30000)
    fun setBreakAmount2(ctx: Context, value: Int) { prefs(ctx).edit().putInt("break_amount_2", value).apply() }
    fun isAutoPasteEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("auto_paste_enabled", false)
    fun setAutoPasteEnabled(ctx: Context, enabled: Boolean) { prefs(ctx).edit().putBoolean("auto_paste_enabled", enabled).apply() }

    // Commission rate of the current sales time, 10 if none matches
    fun getCommissionRate(ctx: Context): Float {
        // Matching uses exact string equality, so an id read back as "7" does not match a sales
        // time whose id is "07".
        val currentSalesTimeId = getCurrentSalesTimeId(ctx)
        val salesTimes = SalesTimeStore.getSalesTimes(ctx)
        val matchingTime = salesTimes.find { it.id == currentSalesTimeId }
        // When nothing matches, the result is 10.0 converted to Float.
        return (matchingTime?.commission ?: 10.0).toFloat()
    }

    // Compensation multiplier of the current sales time, 80 if none matches
    fun getCompensationRate(ctx: Context): Int {
        val currentSalesTimeId = getCurrentSalesTimeId(ctx)
        val salesTimes = SalesTimeStore.getSalesTimes(ctx)
        val matchingTime = salesTimes.find { it.id == currentSalesTimeId }
        return matchingTime?.multiplier ?: 80
    }

    // Winning numbers held by WinningNumberStore (the selected date and time refreshed from the
    // backend first), as {amounts: [{is_today, sales_time_id, records: [{date, sales_time_id}],
    // winning_result: {num}}]}; is_today marks the entries of the selected date.
    fun getWinningNumberDatabase(ctx: Context): JSONObject {
        val selectedDate = getSelectedDate(ctx)
        // The returned value is discarded. The call runs before getAllWinningNumbers, so anything
        // it changes in the store is included in the loop below.
        WinningNumberStore.getWinningNumber(ctx, selectedDate, getCurrentSalesTimeId(ctx))
        val amounts = JSONArray()
        // One output entry is made for each (date, time id) pair. Its records array always holds a
        // single object that repeats the same date and id.
        WinningNumberStore.getAllWinningNumbers(ctx).forEach { (date, times) ->
            times.forEach { (timeId, number) ->
                amounts.put(JSONObject().apply {
                    // Dates are compared as plain strings, so stored dates must use the same text
                    // format as the selected date.
                    put(JsonKeys.IS_TODAY, date == selectedDate)
                    put(JsonKeys.SALES_TIME_ID, timeId)
                    put(JsonKeys.RECORDS, JSONArray().put(JSONObject().put(JsonKeys.DATE, date).put(JsonKeys.SALES_TIME_ID, timeId)))
                    put(JsonKeys.WINNING_RESULT, JSONObject().put(JsonKeys.NUM, number))
                })
            }
        }
        // An empty store gives an object whose amounts array is empty.
        return JSONObject().put(JsonKeys.AMOUNTS, amounts)
    }
}
