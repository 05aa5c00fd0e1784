/*
 * Fetches per-user account summaries for a date range from a backend endpoint with a blocking GET,
 * and returns them as a list of AccountSummary rows. The method builds the query string and opens
 * an HttpURLConnection. It reads the body only on HTTP 200, checks the JSON success flag, and maps
 * each element of "data" into the data class. On every failure path it logs and returns whatever
 * rows it has collected, so callers get a list rather than an exception. The call blocks the
 * calling thread for up to the connect and read timeouts.
 */
package com.synerel.two_d_admin.store

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object AccountDataStore {

    private const val BASE_URL = "https://backend-host.example/backend/"
    private const val TAG = "AccountDataStore"

    /**
     * The first six fields are required in each JSON element, while the winning and profit fields
     * fall back to an empty string or zero when the backend omits them.
     */
    data class AccountSummary(
        val userId: Int,
        val name: String,
        val commissionRate: Int,
        val totalAmount: Int,
        val commissionAmount: Int,
        val afterCommission: Int,
        val winningNumber: String = "",  // Winning number
        val winningAmount: Int = 0,      // Winning amount
        val winningPayout: Int = 0,
        val winningRatio: Int = 0,       // Payout ratio
        val profitLoss: Int = 0          // Profit/Loss
    )

    fun fetchAccountSummary(
        context: Context,
        userId: String,
        startDate: String,
        endDate: String,
        sessionId: String,
        isAdmin: Int
    ): List<AccountSummary> {
        /**
         * Rows are added one by one, so if parsing throws partway through the array, the rows
         * added before the failure are still returned.
         */
        val result = mutableListOf<AccountSummary>()
        
        try {
            // Create URL with parameters
            val urlString = "${BASE_URL}get_account_summary.php?" +
                    "user_id=$userId" +
                    "&start_date=$startDate" +
                    "&end_date=$endDate" +
                    "&session_id=$sessionId" +
                    "&is_admin=$isAdmin"
            
            // The session id is left out of the log
            Log.d(TAG, "Fetching: ${urlString.substringBefore("&session_id=")}")
            
            // Parameter values are placed into the URL exactly as passed, and isAdmin is sent as
            // the integer is_admin.
            val url = URL(urlString)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // Both timeouts are in milliseconds, so each stage waits at most ten seconds.
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            
            // Reading responseCode performs the request, so an unreachable host or a timeout
            // throws here and goes to the catch block.
            val responseCode = conn.responseCode
            Log.d(TAG, "Response code: $responseCode")
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // readLine strips line terminators, so a multi-line body is joined into one
                // string, which is still valid JSON.
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val response = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    response.append(line)
                }
                reader.close()
                
                val responseStr = response.toString()
                Log.d(TAG, "Response: $responseStr")
                
                // JSONObject throws if the body is not a JSON object, and that case ends in the
                // catch block with an empty result.
                val json = JSONObject(responseStr)
                
                // Check if response has debug info
                if (json.has("debug")) {
                    val debugObj = json.getJSONObject("debug")
                    Log.d(TAG, "Debug info: $debugObj")
                }
                
                // Check success flag
                if (json.has("success") && json.getBoolean("success")) {
                    // getJSONArray throws if "data" is absent, so a success response without data
                    // yields an empty list through the catch.
                    val dataArray = json.getJSONArray("data")
                    Log.d(TAG, "Data count: ${dataArray.length()}")
                    
                    for (i in 0 until dataArray.length()) {
                        val obj = dataArray.getJSONObject(i)
                        // The getInt and getString calls throw on a missing required key, while
                        // the opt calls use defaults. For example, an element without
                        // "profit_loss" gets profitLoss 0.
                        result.add(
                            AccountSummary(
                                userId = obj.getInt("user_id"),
                                name = obj.getString("name"),
                                commissionRate = obj.getInt("commission_rate"),
                                totalAmount = obj.getInt("total_amount"),
                                commissionAmount = obj.getInt("commission_amount"),
                                afterCommission = obj.getInt("after_commission"),
                                winningNumber = obj.optString("winning_number", ""),
                                winningAmount = obj.optInt("winning_amount", 0),
                                winningPayout = obj.optInt("winning_payout", 0),
                                winningRatio = obj.optInt("winning_ratio", 0),
                                profitLoss = obj.optInt("profit_loss", 0)
                            )
                        )
                    }
                } else {
                    Log.e(TAG, "API returned success=false or missing success field")
                    if (json.has("error")) {
                        Log.e(TAG, "Error: ${json.getString("error")}")
                    }
                }
            } else {
                // For non-200 codes, the error body is read only for logging, and no rows are
                // returned.
                val errorStream = conn.errorStream
                if (errorStream != null) {
                    val reader = BufferedReader(InputStreamReader(errorStream))
                    val errorResponse = reader.readText()
                    reader.close()
                    Log.e(TAG, "Error response: $errorResponse")
                }
            }
            
            conn.disconnect()
        } catch (e: Exception) {
            Log.e(TAG, "Exception: ${e.message}", e)
            e.printStackTrace()
        }
        
        Log.d(TAG, "Returning ${result.size} items")
        return result
    }
}
