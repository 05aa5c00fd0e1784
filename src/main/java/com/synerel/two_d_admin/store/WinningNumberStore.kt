/*
 * Keeps winning numbers, keyed by date and session, in a local preferences cache and on a remote
 * server. Saves and deletes change the cache at once, then post to the server on a new thread.
 * Each "date|timeId" key stays pending until that thread ends, and onDone then runs on that same
 * thread. A read asks the server only when its key is not pending, and a number from the server
 * replaces the cached one. On any failure, or when the server gives no number, the read returns
 * the cached value or an empty string.
 */
package com.synerel.two_d_admin.store

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Numbers are cached in one JSON string under a single preferences key, shaped as {date: {timeId:
 * number}}; every write rereads and rewrites the whole string, one write at a time.
 */
object WinningNumberStore {
    private const val PREFS_NAME = "winning_numbers_cache"
    private const val KEY_WINNING_NUMBERS = "winning_numbers"
    /**
     * Script names are appended straight after this value, so it must end with a slash.
     */
    private const val BASE_URL = "https://lottery-admin.example/backend/"
    private const val TAG = "WinningNumberStore"
    // "date|timeId" of saves and deletes still on their way to the server.
    private val pending = ConcurrentHashMap.newKeySet<String>()

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // 保存号码
    fun saveWinningNumber(context: Context, date: String, timeId: String, number: String, onDone: () -> Unit = {}) {
        // 1. 本地缓存（用于离线）
        saveToLocalCache(context, date, timeId, number)
        // This is a set entry, not a count: if two writes of one key overlap, the key is cleared
        // when the first of them finishes.
        pending.add("$date|$timeId")
        
        // 2. 异步提交到服务器
        Thread {
            try {
                val url = URL("${BASE_URL}save_winning_number.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                
                // Form-encoded body that sends timeId as session_id; action=save is what tells it
                // apart from the delete posted to the same script.
                val postData = "date=${URLEncoder.encode(date, "UTF-8")}" +
                        "&session_id=${URLEncoder.encode(timeId, "UTF-8")}" +
                        "&number=${URLEncoder.encode(number, "UTF-8")}&action=save"
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()
                
                // 读取响应
                val responseCode = conn.responseCode
                // Only a 200 reads the body, and it is logged, not parsed; any other code or an
                // exception leaves the local cache as already written.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val response = reader.readText()
                    reader.close()
                    Log.d(TAG, "Save response: $response")
                } else {
                    Log.e(TAG, "Save failed with code: $responseCode")
                }
                conn.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "Save error: ${e.message}", e)
            }
            // Reached after success and failure alike because the catch takes every Exception, so
            // the key does not stay pending once the request ends.
            pending.remove("$date|$timeId")
            onDone()
        }.start()
    }

    // 获取号码（同步网络请求，请在后台线程调用）
    // 优先尝试从服务器获取，如果失败则使用本地缓存
    fun getWinningNumber(context: Context, date: String, timeId: String): String {
        // 先获取本地缓存作为默认值
        val cachedNumber = getFromLocalCache(context, date, timeId)
        // While a save or delete of this number is on its way, the server still has the old one.
        if ("$date|$timeId" in pending) return cachedNumber
        
        // The 3 s timeouts, against 10 s for writes, bound how long a read blocks before falling
        // back to the cache.
        try {
            // 注意：这应该在后台线程调用
            val urlStr = "${BASE_URL}get_winning_numbers.php?date=${URLEncoder.encode(date, "UTF-8")}" +
                    "&session_id=${URLEncoder.encode(timeId, "UTF-8")}"
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val response = reader.readText()
                reader.close()
                conn.disconnect()
                
                // A body that is not JSON throws here and falls through to the cached value.
                val json = JSONObject(response)
                // Example: {"status":"success","data":{"number":"47"}} caches and returns "47"; a
                // success without data.number, or any other status, returns the cached value.
                if (json.has("status") && json.getString("status") == "success") {
                    val data = json.optJSONObject("data")
                    if (data != null && data.has("number")) {
                        val serverNumber = data.getString("number")
                        // 更新本地缓存
                        saveToLocalCache(context, date, timeId, serverNumber)
                        return serverNumber
                    }
                }
            }
            // Reached on a non-200 code or an unusable body; the success path has already
            // disconnected before parsing.
            conn.disconnect()
        } catch (e: Exception) {
            Log.e(TAG, "Get error: ${e.message}")
        }
        
        // 如果服务器获取失败，返回本地缓存
        return cachedNumber
    }

    // 删除号码
    fun deleteWinningNumber(context: Context, date: String, timeId: String, onDone: () -> Unit = {}) {
        // 1. 同步删除本地缓存
        deleteFromLocalCache(context, date, timeId)
        pending.add("$date|$timeId")
        
        // 2. 异步删除服务器数据
        Thread {
            try {
                val url = URL("${BASE_URL}save_winning_number.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                
                // There is no number field, so only the action field separates this request from a
                // save.
                val postData = "date=${URLEncoder.encode(date, "UTF-8")}" +
                        "&session_id=${URLEncoder.encode(timeId, "UTF-8")}&action=delete"
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()
                
                // 读取响应
                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val response = reader.readText()
                    reader.close()
                    Log.d(TAG, "Delete response: $response")
                } else {
                    Log.e(TAG, "Delete failed with code: $responseCode")
                }
                conn.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "Delete error: ${e.message}", e)
            }
            pending.remove("$date|$timeId")
            onDone()
        }.start()
    }

    // 本地缓存操作 - 保存
    @Synchronized
    private fun saveToLocalCache(context: Context, date: String, timeId: String, number: String) {
        val prefs = getPrefs(context)
        val jsonString = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"
        val rootJson = JSONObject(jsonString)
        
        // An existing date object is edited in place; a new one is made only for the first number
        // under that date.
        var dateJson = rootJson.optJSONObject(date)
        if (dateJson == null) {
            dateJson = JSONObject()
        }
        
        dateJson.put(timeId, number)
        rootJson.put(date, dateJson)
        
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later read in this process already sees the new string.
        prefs.edit().putString(KEY_WINNING_NUMBERS, rootJson.toString()).apply()
    }

    // 本地缓存操作 - 获取
    private fun getFromLocalCache(context: Context, date: String, timeId: String): String {
        val prefs = getPrefs(context)
        val jsonString = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"
        val rootJson = JSONObject(jsonString)
        
        val dateJson = rootJson.optJSONObject(date)
        // A missing date and a missing timeId both give an empty string, which getWinningNumber
        // returns when the server has nothing.
        return dateJson?.optString(timeId, "") ?: ""
    }

    // 本地缓存操作 - 删除
    @Synchronized
    private fun deleteFromLocalCache(context: Context, date: String, timeId: String) {
        val prefs = getPrefs(context)
        val jsonString = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"
        val rootJson = JSONObject(jsonString)
        
        val dateJson = rootJson.optJSONObject(date)
        if (dateJson != null) {
            dateJson.remove(timeId)
            // Example: deleting the only timeId under a date removes the date key too, which keeps
            // empty dates out of getAllWinningNumbers.
            if (dateJson.length() == 0) {
                rootJson.remove(date)
            } else {
                rootJson.put(date, dateJson)
            }
        }
        
        // Runs even when the date was absent, in which case it rewrites the same content.
        prefs.edit().putString(KEY_WINNING_NUMBERS, rootJson.toString()).apply()
    }

    // 获取所有期数信息
    fun getAllWinningNumbers(context: Context): Map<String, Map<String, String>> {
        val prefs = getPrefs(context)
        val jsonString = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"
        val rootJson = JSONObject(jsonString)
        // Values are copied into plain maps, so later cache writes do not change a map that has
        // already been returned.
        val result = mutableMapOf<String, MutableMap<String, String>>()
        
        for (date in rootJson.keys()) {
            // getJSONObject and getString throw if the stored string does not have the {date:
            // {timeId: number}} shape that saveToLocalCache writes.
            val dateJson = rootJson.getJSONObject(date)
            val timeMap = mutableMapOf<String, String>()
            
            for (timeId in dateJson.keys()) {
                val number = dateJson.getString(timeId)
                timeMap[timeId] = number
            }
            result[date] = timeMap
        }
        
        return result
    }

    // 清除所有本地数据
    fun clearAll(context: Context) {
        // clear() removes every key in this preferences file, not just the numbers string. Uploads
        // still pending are untouched and may still reach the server.
        getPrefs(context).edit().clear().apply()
    }
}
