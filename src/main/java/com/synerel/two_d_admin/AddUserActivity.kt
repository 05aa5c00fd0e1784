/*
 * Lets an operator add a new user or edit an existing one, and sends the form to a backend over
 * HTTP. onCreate decides the mode once, from whether the launching intent has an "id" extra, and
 * stores the result in isEditMode and editId. saveUser later reads both to pick the endpoint and
 * to append the id. In add mode, fetchNextId fills the id field from the server. Each network call
 * runs on its own single-thread executor, and all view updates and toasts are posted back to the
 * main thread through a Handler.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

class AddUserActivity : AppCompatActivity() {

    private lateinit var etId: TextInputEditText
    private lateinit var etName: TextInputEditText
    private lateinit var etCommission: TextInputEditText
    private lateinit var etCompensation: TextInputEditText
    private lateinit var etPassword: TextInputEditText
    private lateinit var btnTogglePassword: ImageView
    private lateinit var switchStatus: Switch
    private lateinit var btnSave: Button
    private lateinit var btnBack: ImageView

    /**
     * These two fields are set only in onCreate and are read later in saveUser, including from its
     * worker thread.
     */
    private var isEditMode = false
    private var isPasswordVisible = false
    private val ADD_USER_URL: String = "https://admin-backend.example/backend/add_user.php"
    private val UPDATE_USER_URL: String = "https://admin-backend.example/backend/update_user.php"
    private val GET_NEXT_ID_URL: String = "https://admin-backend.example/backend/get_next_user_id.php"
    /**
     * Stays -1 in add mode. In edit mode it is also -1 when the "id" extra is not an Int, because
     * -1 is the default passed to getIntExtra.
     */
    private var editId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_user)

        etId = findViewById(R.id.etId)
        etName = findViewById(R.id.etName)
        etCommission = findViewById(R.id.etCommission)
        etCompensation = findViewById(R.id.etCompensation)
        etPassword = findViewById(R.id.etPassword)
        switchStatus = findViewById(R.id.switchStatus)
        btnSave = findViewById(R.id.btnSave)
        btnBack = findViewById(R.id.btnBack)
        btnTogglePassword = findViewById(R.id.btnTogglePassword)

        // Set password toggle listener
        btnTogglePassword.setOnClickListener {
            // The flag flips first, so the branch below applies the new state: visible shows the
            // text with a blue icon, hidden masks it with a grey icon.
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                btnTogglePassword.setColorFilter(resources.getColor(R.color.blue_primary, theme))
            } else {
                etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                btnTogglePassword.setColorFilter(resources.getColor(R.color.text_grey, theme))
            }
            // Places the cursor after the last character once the input type has changed. Null
            // text gives position 0.
            etPassword.setSelection(etPassword.text?.length ?: 0)
        }

        // Check for Edit Mode
        if (intent.hasExtra("id")) {
            isEditMode = true
            editId = intent.getIntExtra("id", -1)
            
            etId.setText(editId.toString())
            etName.setText(intent.getStringExtra("username"))
            // Missing extras fall back to defaults, so commission becomes 0 and compensation
            // becomes 85.
            etCommission.setText(intent.getIntExtra("commission", 0).toString())
            etCompensation.setText(intent.getIntExtra("compensation", 85).toString())
            
            val password = intent.getStringExtra("password")
            // A null password becomes an empty field. In edit mode that still passes saveUser,
            // since both of its password checks are skipped when isEditMode is true.
            etPassword.setText(password ?: "") // Pre-fill password

            
            // Default to true if key missing
            val isActive = intent.getBooleanExtra("is_active", true)
            switchStatus.isChecked = isActive
        } else {
            // Adding New User - Fetch Next ID
            fetchNextId()
        }

        btnBack.setOnClickListener { finish() }

        btnSave.setOnClickListener {
            saveUser()
        }
    }

    /**
     * Only an HTTP 200 body whose "status" is "success" changes etId. Any other status code, a
     * missing key, bad JSON or a network failure just prints a stack trace and leaves the field
     * unchanged.
     */
    private fun fetchNextId() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL(GET_NEXT_ID_URL)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
                    val responseText = reader.use { it.readText() }
                    
                    // The JSON is parsed inside the posted runnable on the main thread, so parse
                    // errors are caught by the inner catch, not the outer one.
                    handler.post {
                        try {
                            val jsonObject = JSONObject(responseText)
                            if (jsonObject.has("status") && jsonObject.getString("status") == "success") {
                                val nextId = jsonObject.getInt("next_id")
                                etId.setText(nextId.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // shutdown lets the task already submitted run to completion, then the thread ends. No
        // later tasks are accepted.
        executor.shutdown()
    }

    /**
     * The checks run in a fixed order: required fields, then password presence in add mode, then
     * the commission range, then the compensation range, then password length. The first failing
     * check shows a toast and returns before any request is built.
     */
    private fun saveUser() {
        val username = etName.text.toString().trim() // Map etName to username
        val commission = etCommission.text.toString().trim()
        val compensation = etCompensation.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val isActive = switchStatus.isChecked

        // Password is left out of this check so that edit mode can submit an empty one.
        if (username.isEmpty() || commission.isEmpty() || compensation.isEmpty()) {
            Toast.makeText(this, "Name, Commission and Compensation are required", Toast.LENGTH_SHORT).show()
            return
        }

        if (!isEditMode && password.isEmpty()) {
            Toast.makeText(this, "Password is required", Toast.LENGTH_SHORT).show()
            return
        }
        
        // For example, "150" parses to 150 and is rejected, "abc" gives null and is rejected, and
        // "0" and "100" both pass.
        val commInt = commission.toIntOrNull()
        if (commInt == null || commInt < 0 || commInt > 100) {
             Toast.makeText(this, "Commission must be between 0 and 100", Toast.LENGTH_SHORT).show()
             return
        }
        val compInt = compensation.toIntOrNull()
        if (compInt == null || compInt < 0 || compInt > 100) {
             Toast.makeText(this, "Compensation must be between 0 and 100", Toast.LENGTH_SHORT).show()
             return
        }
        // Only add mode reaches this with a non-empty password, so in practice this enforces a
        // minimum of four characters for new users.
        if (password.length < 4 && !isEditMode) {
             Toast.makeText(this, "Password must be at least 4 characters", Toast.LENGTH_SHORT).show()
             return
        }

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // Determine URL
                val targetUrl = if (isEditMode) UPDATE_USER_URL else ADD_USER_URL
                
                val url = URL(targetUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // The switch is sent as 1 for active and 0 for inactive.
                val byteStatus = if (isActive) 1 else 0

                // Prepare Data
                var postData = "username=${URLEncoder.encode(username, "UTF-8")}" +
                               "&password=${URLEncoder.encode(password, "UTF-8")}" +
                               "&commission=${URLEncoder.encode(commission, "UTF-8")}" +
                               "&compensation=${URLEncoder.encode(compensation, "UTF-8")}" +
                               "&is_active=$byteStatus"

                // The id goes only to the update endpoint. It is editId, which can be -1 as
                // described at its declaration.
                if (isEditMode) {
                    postData += "&id=$editId"
                }



                // After URL encoding, the body contains only ASCII characters, so the writer's
                // default charset does not change the bytes.
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // Reading responseCode sends the buffered request and blocks until the status line
                // arrives. The 5000 ms timeout applies only to connecting.
                val responseCode = conn.responseCode
                
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
                    val responseText = reader.use { it.readText() }
                    
                    handler.post {
                        try {
                            val jsonObject = JSONObject(responseText)
                            // On success the activity finishes. Any other status shows the
                            // server's "message", or "Unknown Error" if there is none, and keeps
                            // the form open so the user can retry.
                            if (jsonObject.has("status") && jsonObject.getString("status") == "success") {
                                val msg = if (isEditMode) "User updated successfully" else "User added successfully"
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                                finish() // Close activity
                            } else {
                                val msg = if(jsonObject.has("message")) jsonObject.getString("message") else "Unknown Error"
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // For non-200 codes the body is not read, and only the numeric code is shown.
                    handler.post {
                        Toast.makeText(this, "Server Error: $responseCode", Toast.LENGTH_SHORT).show()
                    }
                }

            } catch (e: Exception) {
                // Any exception thrown on the worker, such as a connect timeout, is reported with
                // its message. The toast is posted because it must run on the main thread.
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Each save creates a fresh executor, so two quick taps send two independent requests.
        executor.shutdown()
    }
}
