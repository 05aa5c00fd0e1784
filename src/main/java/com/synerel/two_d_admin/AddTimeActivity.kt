/*
 * Lets the user create or edit a time setting of time, commission and ratio, and sends it as a
 * form-encoded POST. onCreate binds the views and, when the intent carries an "id", enters edit
 * mode and prefills the fields from its extras. saveTimeSetting validates on the main thread and
 * posts from a background thread to the add or update URL chosen by isEditMode. The reply comes
 * back through a main-thread Handler to handleResponse, which closes the activity on success.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

class AddTimeActivity : AppCompatActivity() {

    // UI Components
    private lateinit var etTime: TextInputEditText
    private lateinit var etCommission: TextInputEditText
    private lateinit var etRatio: TextInputEditText
    private lateinit var btnSave: FloatingActionButton
    private lateinit var btnBack: ImageView

    // Logic Variables
    private var isEditMode = false
    /**
     * Stays -1 unless edit mode sets it from the intent; it is sent as the id field only in edit
     * mode.
     */
    private var editId = -1
    
    // API URLs
    private val API_URL = "https://admin-backend.example/backend/add_time.php"
    private val UPDATE_URL = "https://admin-backend.example/backend/update_time.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        try {
            Log.d("AddTimeActivity", "onCreate started")
            setContentView(R.layout.activity_add_time)

            // 1. Initialize UI
            etTime = findViewById(R.id.etTime)
            etCommission = findViewById(R.id.etCommission)
            etRatio = findViewById(R.id.etRatio)
            btnSave = findViewById(R.id.btnSave)
            btnBack = findViewById(R.id.btnBack)

            // 2. Check Intent Data (Edit Mode)
            if (intent.hasExtra("id")) {
                isEditMode = true
                editId = intent.getIntExtra("id", -1)
                
                // Fill Data
                etTime.setText(intent.getStringExtra("time"))
                etCommission.setText(intent.getIntExtra("commission", 0).toString())
                etRatio.setText(intent.getIntExtra("ratio", 0).toString())
            }

            // 3. Events
            btnBack.setOnClickListener { finish() }

            btnSave.setOnClickListener { saveTimeSetting() }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("AddTimeActivity", "Error in onCreate: ${e.message}")
            Toast.makeText(this, "Error initializing page: ${e.message}", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun saveTimeSetting() {
        val time = etTime.text.toString().trim()
        val commissionStr = etCommission.text.toString().trim()
        val ratioStr = etRatio.text.toString().trim()

        // Validation
        if (time.isEmpty() || commissionStr.isEmpty() || ratioStr.isEmpty()) {
            Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show()
            return
        }

        // Input that does not parse, such as "12a" or a value past Int range, becomes -1 and fails
        // the 0..100 check.
        val commission = commissionStr.toIntOrNull() ?: -1
        val ratio = ratioStr.toIntOrNull() ?: -1

        // Bounds are inclusive: 0 and 100 pass, while 101 stops here before any request is made.
        if (commission !in 0..100) {
            Toast.makeText(this, "Commission must be between 0 and 100", Toast.LENGTH_SHORT).show()
            return
        }
        if (ratio !in 0..100) {
            Toast.makeText(this, "Ratio must be between 0 and 100", Toast.LENGTH_SHORT).show()
            return
        }

        // Background Thread for Network Call
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val targetUrl = if (isEditMode) UPDATE_URL else API_URL
                val url = URL(targetUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Build POST Data
                var postData = "time=${URLEncoder.encode(time, "UTF-8")}" +
                        "&commission=${URLEncoder.encode(commissionStr, "UTF-8")}" +
                        "&ratio=${URLEncoder.encode(ratioStr, "UTF-8")}"

                if (isEditMode) {
                    // The id is an Int, so it needs no URL encoding; create requests carry no id
                    // field.
                    postData += "&id=$editId"
                }

                // Send Data
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // Get Response
                val responseCode = conn.responseCode
                // Any status other than 200 shows the code and skips handleResponse, so the form
                // stays open.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    handler.post {
                        Toast.makeText(this, "Server Error: $responseCode", Toast.LENGTH_SHORT).show()
                    }
                    return@execute
                }

                val response = conn.inputStream.bufferedReader().use { it.readText() }

                // Update UI
                handler.post {
                    handleResponse(response)
                }

            } catch (e: Exception) {
                // Connect timeouts after 5000 ms and other I/O failures end here, leaving the form
                // open for another try.
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // shutdown refuses new tasks but lets the queued request run; the executor's thread ends
        // after it.
        executor.shutdown()
    }

    private fun handleResponse(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // Only a status of exactly "success" counts as saved; a missing status or any other
            // value takes the else branch.
            if (json.has("status") && json.getString("status") == "success") {
                val msg = "Saved Successfully"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                finish() // Close activity
            } else {
                // Shows the server's message when present, else a fixed fallback; the activity
                // stays open either way.
                val msg = if (json.has("message")) json.getString("message") else "Unknown Error"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Reached when the body is not a JSON object, such as a plain-text or HTML reply sent
            // with status 200.
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }
}
