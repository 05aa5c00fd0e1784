/*
 * Runs a keypad screen where an operator builds a list of two-digit numbers, each paired with an
 * amount, and posts that list to a backend as a voucher. Digit keys extend either the number or
 * the amount, chosen by isEnteringAmount. The equal key switches from number to amount, and the
 * enter key commits the pair to itemsList and resets entry. itemsList is the shared state read by
 * the list display, the save total and saveVoucher, which sends the request on a worker thread and
 * handles the answer on the main thread.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class AdminKeypadActivity : AppCompatActivity() {

    /**
     * Endpoint file names are appended directly to this prefix, so it must end with a slash.
     */
    private val BASE_URL = "https://backend-host.example/backend/"
    
    private lateinit var tvDisplay: TextView
    private lateinit var tvAmount: TextView
    private lateinit var tvItemList: TextView
    private lateinit var btnBack: ImageView
    private lateinit var btnSave: Button

    /**
     * Read once from the launching intent in onCreate; each id is 0 when its extra is absent.
     */
    private var subUserId: Int = 0
    private var subUserName: String = ""
    private var parentUserId: Int = 0
    private var voucherId: Int = 0
    /**
     * Items go to an existing voucher only when this is true and voucherId is positive; otherwise
     * a new voucher is created for subUserId.
     */
    private var isAddToVoucher: Boolean = false

    /**
     * currentNumber holds at most two digits and currentAmount at most ten; isEnteringAmount
     * decides which one the digit keys extend.
     */
    private var currentNumber = ""
    private var currentAmount = ""
    private var isEnteringAmount = false
    /**
     * Committed (number, amount) pairs in entry order; a repeated number is kept as a separate
     * entry.
     */
    private val itemsList = mutableListOf<Pair<String, Int>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_keypad)
        
        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""
        parentUserId = intent.getIntExtra("parent_user_id", 0)
        voucherId = intent.getIntExtra("voucher_id", 0)
        isAddToVoucher = intent.getBooleanExtra("is_add_to_voucher", false)
        
        initViews()
        setupKeypad()
    }

    private fun initViews() {
        tvDisplay = findViewById(R.id.tvDisplay)
        tvAmount = findViewById(R.id.tvAmount)
        tvItemList = findViewById(R.id.tvItemList)
        btnBack = findViewById(R.id.btnBack)
        btnSave = findViewById(R.id.btnSave)
        
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = subUserName

        btnBack.setOnClickListener { finish() }
        
        // Saving is refused with a toast while no pair has been committed.
        btnSave.setOnClickListener {
            if (itemsList.isNotEmpty()) {
                saveVoucher()
            } else {
                Toast.makeText(this, "စာရင်းထည့်ပေးပါ", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupKeypad() {
        val numbers = listOf(
            R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9
        )
        
        // The list index equals the digit, so btn0 sends "0" and btn9 sends "9".
        numbers.forEachIndexed { index, id ->
            findViewById<Button>(id).setOnClickListener {
                onNumberClick(index.toString())
            }
        }

        findViewById<Button>(R.id.btnEqual).setOnClickListener {
            // Amount entry starts only after exactly two digits, such as "07"; with one digit, or
            // when already in amount mode, the key does nothing.
            if (!isEnteringAmount && currentNumber.length == 2) {
                isEnteringAmount = true
                tvDisplay.text = currentNumber
            }
        }

        findViewById<Button>(R.id.btnEnter).setOnClickListener {
            if (currentNumber.length == 2 && currentAmount.isNotEmpty()) {
                // Ten digits above Int range, such as 9999999999, parse to null and become 0, so
                // nothing is committed; a zero amount is ignored the same way.
                val amount = currentAmount.toIntOrNull() ?: 0
                if (amount > 0) {
                    itemsList.add(currentNumber to amount)
                    updateItemList()
                    currentNumber = ""
                    currentAmount = ""
                    isEnteringAmount = false
                    tvDisplay.text = ""
                    tvAmount.text = "0"
                }
            }
        }

        // Clears only the field being typed; committed items stay.
        findViewById<Button>(R.id.btnClear).setOnClickListener {
            if (isEnteringAmount) {
                currentAmount = ""
                tvAmount.text = "0"
            } else {
                currentNumber = ""
                tvDisplay.text = ""
            }
        }

        findViewById<Button>(R.id.btnDelete).setOnClickListener {
            // Removes the last committed pair whatever field is being typed, then refreshes the
            // list and total.
            if (itemsList.isNotEmpty()) {
                itemsList.removeAt(itemsList.size - 1)
                updateItemList()
            }
        }
    }

    private fun onNumberClick(num: String) {
        if (isEnteringAmount) {
            // Typing 1, 2, 5, 0, 0 gives currentAmount "12500", shown as "12,500"; parsing as Long
            // lets a ten-digit amount still display.
            if (currentAmount.length < 10) {
                currentAmount += num
                val formatter = DecimalFormat("#,###")
                tvAmount.text = formatter.format(currentAmount.toLongOrNull() ?: 0L)
            }
        } else {
            if (currentNumber.length < 2) {
                currentNumber += num
                tvDisplay.text = currentNumber
            }
        }
    }

    private fun updateItemList() {
        val sb = StringBuilder()
        var total = 0
        val formatter = DecimalFormat("#,###")
        // Rebuilds the whole text each time: [("07",500),("12",1500)] shows two lines and a save
        // label total of 2,000.
        itemsList.forEach {
            sb.append("${it.first} = ${formatter.format(it.second)}\n")
            total += it.second
        }
        tvItemList.text = sb.toString()
        btnSave.text = "သိမ်း (${formatter.format(total)} Ks)"
    }

    private fun saveVoucher() {
        // Save stays disabled until the answer, so a second tap cannot post the voucher again;
        // the items are copied so keypad edits meanwhile do not change what is posted.
        btnSave.isEnabled = false
        val items = itemsList.toList()
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url: URL
                val postData: String
                
                // Both branches send the items as one form field holding a JSON array, such as
                // items=[{"number":"07","amount":500}].
                if (isAddToVoucher && voucherId > 0) {
                    // Add items to existing voucher
                    url = URL(BASE_URL + "add_voucher_items.php")
                    val itemsArray = JSONArray()
                    for ((num, amt) in items) {
                        itemsArray.put(JSONObject().apply {
                            put("number", num)
                            put("amount", amt)
                        })
                    }
                    postData = "voucher_id=$voucherId&items=$itemsArray"
                } else {
                    // Create new voucher
                    url = URL(BASE_URL + "add_voucher.php")
                    val itemsArray = JSONArray()
                    for ((num, amt) in items) {
                        itemsArray.put(JSONObject().apply {
                            put("number", num)
                            put("amount", amt)
                        })
                    }
                    postData = "sub_user_id=$subUserId&items=$itemsArray"
                }

                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // Reading inputStream throws on HTTP error statuses, which lands in the outer
                // catch as a network error.
                val response = conn.inputStream.bufferedReader().readText()
                conn.disconnect()

                // finish() runs only when status equals "success"; any other status or unparsable
                // body re-enables Save for a retry.
                handler.post {
                    try {
                        val json = JSONObject(response)
                        if (json.getString("status") == "success") {
                            Toast.makeText(this, "သိမ်းဆည်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                            finish()
                        } else {
                            btnSave.isEnabled = true
                            Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        btnSave.isEnabled = true
                        Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    btnSave.isEnabled = true
                    Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // shutdown still lets the queued request run, then lets the worker thread end, so each
        // save uses its own executor.
        executor.shutdown()
    }
}
