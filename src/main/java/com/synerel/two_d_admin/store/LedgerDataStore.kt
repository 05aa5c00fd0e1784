/*
 * Fetches ledger data from a fixed backend with HTTP GET: aggregated number totals for a date and
 * session, the user list, and one user's number totals. Each fetch builds a query string and reads
 * the body only on HTTP 200. It then parses a JSON object whose "status" must be "success" and
 * walks its "data" array. Only the aggregated totals are kept, in a process-wide concurrent map
 * keyed by date and session, and the clear methods empty that map as a whole or by key. Errors are
 * logged and become empty or partial results rather than thrown exceptions.
 */
package com.synerel.two_d_admin.store

import android.content.Context

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object LedgerDataStore {
    private const val BASE_URL = "https://admin-api.example/backend/"
    // Cache aggregated numbers map: key = "date_sessionId", value = map of number -> total amount
    private val cache = ConcurrentHashMap<String, Map<String, Int>>()
    
    /**
     * Successful results are cached per date and session for the life of the process, so later
     * calls never hit the network until clearCache or clearCacheForDate removes the key.
     */
    suspend fun fetchAggregatedNumbers(context: Context, date: String, sessionId: Int): Map<String, Int> {
        // The IO dispatcher keeps the blocking connection off the caller's thread, and the cache
        // lookup also runs inside it, so a cache hit still costs one dispatch.
        return withContext(Dispatchers.IO) {
            // For date "d1" and session 3 the key is "d1_3". Session 0 gets its own key "d1_0"
            // even though no session_id is sent for it.
            val cacheKey = "${date}_$sessionId"
            
            // Return cached data if available
            cache[cacheKey]?.let {
                return@withContext it
            }
            
            // Use aggregated endpoint for all sessions
            val allMap = mutableMapOf<String, Int>()
            var conn: HttpURLConnection? = null
            
            try {
                // Call aggregated endpoint with session_id and date
                var urlStr = "${BASE_URL}get_admin_aggregated_numbers.php"
                val params = mutableListOf<String>()
                // A session id of zero or below and an empty date are left out of the query, so
                // with both absent the bare endpoint is requested. For example, session 2 with
                // date "d1" gives "?session_id=2&date=d1".
                if (sessionId > 0) params.add("session_id=$sessionId")
                if (date.isNotEmpty()) params.add("date=$date")
                if (params.isNotEmpty()) {
                    urlStr += "?" + params.joinToString("&")
                }
                
                val url = URL(urlStr)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Both timeouts are 10000 ms, which is 10 seconds each for connecting and for
                // reading.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                
                // Any status other than 200 leaves the map empty and uncached.
                val resp = if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } else {
                    null
                }
                
                resp?.let {
                    val json = JSONObject(it)
                    // A response without status "success" is not an error here; it yields an empty
                    // map that is not cached, so the next call asks again.
                    if (json.has("status") && json.getString("status") == "success") {
                        // getJSONArray, getString and getInt throw when a key is missing or has
                        // the wrong type. The catch below then turns the whole call into an empty,
                        // uncached result.
                        val data = json.getJSONArray("data")
                        for (i in 0 until data.length()) {
                            val item = data.getJSONObject(i)
                            val number = item.getString("number")
                            val amount = item.getInt("amount")
                            // Each number's amount is taken as returned, overwriting any earlier entry
                            allMap[number] = amount
                        }
                        // Cache the result
                        cache[cacheKey] = allMap.toMap()
                    }
                }
            } catch (e: Exception) {
                // Any entries already parsed are dropped here, because the caller gets a fresh
                // empty map.
                e.printStackTrace()
                conn?.disconnect()
                return@withContext emptyMap()
            }
            // On the normal path the connection is closed and a read-only copy is returned. This
            // copy is empty when the status was not 200 or not "success".
            try {
                conn?.disconnect()
                allMap.toMap()
            } catch (e: Exception) {
                e.printStackTrace()
                emptyMap()
            }
        }
    }
    
    /**
     * Blocking: it does network I/O on the calling thread, so callers must run it off the main
     * thread. It returns (id, username) pairs in server order, and optString gives an empty name
     * when "username" is absent.
     */
    fun fetchAllUsers(context: Context, date: String, sessionId: Int): List<Pair<Int, String>> {
        val users = mutableListOf<Pair<Int, String>>()
        var conn: HttpURLConnection? = null
        
        try {
            // Add date and session_id parameters if available
            var urlStr = "${BASE_URL}get_users.php"
            val params = mutableListOf<String>()
            if (sessionId > 0) params.add("session_id=$sessionId")
            if (date.isNotEmpty()) params.add("date=$date")
            if (params.isNotEmpty()) {
                urlStr += "?" + params.joinToString("&")
            }
            
            val url = URL(urlStr)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            
            val resp = if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                null
            }
            
            resp?.let {
                val json = JSONObject(it)
                if (json.has("status") && json.getString("status") == "success") {
                    val data = json.getJSONArray("data")
                    for (i in 0 until data.length()) {
                        val user = data.getJSONObject(i)
                        users.add(user.getInt("id") to user.optString("username"))
                    }
                }
            }
        } catch (e: Exception) {
            // Users gathered before the failure are returned as a partial list instead of an empty
            // one.
            e.printStackTrace()
            return users
        }
        try {
            conn?.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        return users
    }
    
    /**
     * Blocking like fetchAllUsers. user_id is always the first parameter, so session and date are
     * appended with "&". Amounts for a repeated number are summed here, while the aggregated fetch
     * overwrites them: two items for "12" with 100 and 50 give 150.
     */
    fun fetchUserNumbers(context: Context, userId: Int, date: String, sessionId: Int): Map<String, Int> {
        val numbers = mutableMapOf<String, Int>()
        var conn: HttpURLConnection? = null
        
        try {
            var urlStr = "${BASE_URL}get_user_all_numbers.php?user_id=$userId"
            if (sessionId > 0) urlStr += "&session_id=$sessionId"
            if (date.isNotEmpty()) urlStr += "&date=$date"
            
            val url = URL(urlStr)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            
            val resp = if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                null
            }
            
            resp?.let {
                val json = JSONObject(it)
                if (json.has("status") && json.getString("status") == "success") {
                    val data = json.getJSONArray("data")
                    for (i in 0 until data.length()) {
                        val item = data.getJSONObject(i)
                        val number = item.getString("number")
                        val amount = item.getInt("amount")
                        val current = numbers[number] ?: 0
                        numbers[number] = current + amount
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Numbers summed before the failure are returned as they stand.
            return numbers
        }
        try {
            conn?.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        return numbers
    }
    
    /**
     * Empties every date and session key, so each later aggregated fetch goes back to the network.
     */
    fun clearCache() {
        cache.clear()
    }
    
    /**
     * The date and session must match the fetch exactly. ("d1", 3) removes only "d1_3" and leaves
     * "d1_0" in place.
     */
    fun clearCacheForDate(date: String, sessionId: Int) {
        val cacheKey = "${date}_$sessionId"
        cache.remove(cacheKey)
    }
    
    /**
     * Does the same as clearCache.
     */
    fun clearAllCache() {
        cache.clear()
    }
}
