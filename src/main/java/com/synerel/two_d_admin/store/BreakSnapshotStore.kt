/*
 * Keeps two lists of (string, int) pairs for each date/time slot in a private SharedPreferences
 * file, stored as JSON arrays of objects with "n" and "a" keys. save writes both lists under
 * prefixed keys through one editor. The getters each decode one side, and clear removes both.
 * Reads return an empty list when a key is absent or its stored text can't be parsed, so a slot
 * that was never saved looks the same as one that was unreadable.
 */
package com.synerel.two_d_admin.store

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Break နှိပ်တဲ့အချိန်မှာ ပုံရိပ်၁ နဲ့ ပုံရိပ်၂ ကို သိမ်းထားမယ်။
 * Key: "first_" / "second_" + date + "_" + time
 * ပြန်သုံးရင် JSON → List<Pair<String, Int>> ပြန်လုပ်ပြန်တယ်။
 *
 * idempotent rules:
 * - same key ကို ထပ်သိမ်းရင် update/override
 */
object BreakSnapshotStore {

    private const val PREFS = "break_snapshot_store"

    // ---- Keys ----
    private fun keyFirst(date: String, time: String) = "first_${date}_${time}"
    private fun keySecond(date: String, time: String) = "second_${date}_${time}"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- Public API ----

    /** Break နှိပ်တဲ့အချိန်မှာ ပုံရိပ်၁/၂ ကို သိမ်းပါ */
    fun save(
        ctx: Context,
        date: String,
        time: String,
        first: List<Pair<String, Int>>,
        second: List<Pair<String, Int>>
    ) {
        // Both lists go through one editor, so they are applied together. apply returns before the
        // disk write finishes, but later reads in this process already see the new values.
        val p = prefs(ctx).edit()
        p.putString(keyFirst(date, time), pairsToJson(first))
        p.putString(keySecond(date, time), pairsToJson(second))
        p.apply()
    }

    fun getFirst(ctx: Context, date: String, time: String): List<Pair<String, Int>> {
        val s = prefs(ctx).getString(keyFirst(date, time), null) ?: return emptyList()
        return jsonToPairs(s)
    }

    fun getSecond(ctx: Context, date: String, time: String): List<Pair<String, Int>> {
        val s = prefs(ctx).getString(keySecond(date, time), null) ?: return emptyList()
        return jsonToPairs(s)
    }

    /** Removes both snapshots for the given date and time */
    fun clear(ctx: Context, date: String, time: String) {
        prefs(ctx).edit()
            .remove(keyFirst(date, time))
            .remove(keySecond(date, time))
            .apply()
    }

    // ---- Internals ----

    private fun pairsToJson(data: List<Pair<String, Int>>): String {
        val arr = JSONArray()
        // Each pair becomes one object. For example, ("12", 500) becomes {"n":"12","a":500}, and
        // jsonToPairs reverses this.
        data.forEach { (n, a) ->
            val o = JSONObject()
            o.put("n", n)
            o.put("a", a)
            arr.put(o)
        }
        return arr.toString()
    }

    private fun jsonToPairs(s: String): List<Pair<String, Int>> {
        return try {
            val arr = JSONArray(s)
            // A single malformed or incomplete element makes the whole list come back empty,
            // because the try wraps the entire loop.
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(o.getString("n") to o.getInt("a"))
                }
            }
        } catch (e: Throwable) {
            // Throwable is caught, not only JSONException, so any failure while decoding yields an
            // empty list.
            emptyList()
        }
    }
}
