/*
 * Builds the keypad voucher-entry screen as a single composable whose entry state lives in
 * remembered Compose states created once in KeypadScreen. The same state objects are handed to the
 * handler objects (digit, action, keyword, save and list content), so every handler reads and
 * writes one shared set of values and the screen redraws from them. Key taps are routed by label,
 * keyword taps go to the keyword handler and then close the panel, and Save passes the entry list
 * and total to the caller. DisplayBox draws the two tappable fields that choose where the keys
 * apply.
 */
package com.synerel.two_d_admin.keypad

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared by the header bar, every key that is not highlighted, and the border of the active
 * display box.
 */
private val KeypadBlue = Color(0xFF1976D2)

// Key rows: digits go to DigitInputHandler, every other label to KeypadActionHandler.
private val keyRows = listOf(
    listOf("1", "2", "3", "DELETE"),
    listOf("4", "5", "6", "R"),
    listOf("7", "8", "9", "/"),
    listOf("DELETE_ALL", "0", "ENTER", "OK")
)

/**
 * Only the label on screen changes: the key id stays the same in the routing and in the test tag,
 * so the CLR key's tag is still "key_DELETE_ALL".
 */
private fun keyText(key: String) = when (key) {
    "DELETE" -> "DEL"
    "DELETE_ALL" -> "CLR"
    else -> key
}

/**
 * Keypad voucher entry: number and amount display, keyword panel, entry list with total, and the
 * keys. Save hands the entries as (number, amount) pairs and the total to onSaveClick.
 */
@Composable
fun KeypadScreen(
    userName: String,
    onBack: () -> Unit,
    onSaveClick: (List<Pair<String, Int>>, Int) -> Unit
) {
    // Each state is created once for the screen's life, and the same object is passed to several
    // handlers below, so a write by one handler is seen by the others and by this layout on the
    // next recomposition.
    val activeField = remember { mutableStateOf(ActiveField.Number) }
    val selectedKeyword = remember { mutableStateOf<String?>(null) }
    val numberInput = remember { mutableStateOf("") }
    val amountDigits = remember { mutableStateOf("") }
    val reverseAmountDigits = remember { mutableStateOf("") }
    val isReverse = remember { mutableStateOf(false) }
    val editingReverse = remember { mutableStateOf(false) }
    val amountUseSlash = remember { mutableStateOf(false) }
    val newAmountExpected = remember { mutableStateOf(false) }
    val showKeywords = remember { mutableStateOf(false) }
    val displayEntries = remember { mutableStateListOf<UiEntry>() }
    val totalAmount = remember { mutableStateOf(0) }

    // Remembered without keys, because the states it takes stay the same objects for the whole
    // composition.
    val onDigit = remember {
        DigitInputHandler(activeField, selectedKeyword, numberInput, newAmountExpected, amountDigits, editingReverse, reverseAmountDigits)
    }
    val onAction = remember {
        KeypadActionHandler(
            activeField, numberInput, editingReverse, reverseAmountDigits, amountDigits, isReverse,
            selectedKeyword, amountUseSlash, newAmountExpected, displayEntries, totalAmount
        )
    }
    val onKeyword = remember {
        KeywordSelectHandler(selectedKeyword, isReverse, numberInput, activeField, amountDigits, reverseAmountDigits, editingReverse, amountUseSlash, newAmountExpected)
    }
    val toggleKeywords = remember { ToggleKeywordsAction(showKeywords) }
    val hideKeywords = remember { HideKeywordsAction(showKeywords) }
    val toggleIcon = remember { KeywordsToggleIcon(showKeywords) }
    val entryRows = remember { KeypadLazyListContent(displayEntries, totalAmount) }
    // This is the only handler keyed on a parameter, so a new onSaveClick from the caller rebuilds
    // the action instead of calling a stale callback.
    val onSave = remember(onSaveClick) { CommitSubmissionAction(displayEntries, onSaveClick, totalAmount) }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().background(KeypadBlue).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "back", tint = Color.White)
            }
            Text(userName, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = toggleKeywords) { toggleIcon() }
            TextButton(onClick = onSave) { Text("သိမ်းမည်", color = Color.White) }
        }

        // Number and amount display; tapping one makes it the field that takes the keys.
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The number line joins keyword, number and an R marker with spaces, skipping nulls
            // and empty parts: keyword "K", number "12" and reverse on give "K 12 R"; no keyword,
            // "" and reverse off give "".
            val numberText = listOfNotNull(selectedKeyword.value, numberInput.value, if (isReverse.value) "R" else null)
                .filter { it.isNotEmpty() }.joinToString(" ")
            // The reverse digits appear only while amountUseSlash is set: "500" and "200" show as
            // "500/200", but with the slash off only "500" shows even if reverseAmountDigits holds
            // digits.
            val amountText = amountDigits.value + if (amountUseSlash.value) "/" + reverseAmountDigits.value else ""
            // A tap only switches activeField; the digit, action and keyword handlers all receive
            // this same state.
            DisplayBox(numberText, activeField.value == ActiveField.Number, "number_display", Modifier.weight(1f)) {
                activeField.value = ActiveField.Number
            }
            DisplayBox(amountText, activeField.value == ActiveField.Amount, "amount_display", Modifier.weight(1f)) {
                activeField.value = ActiveField.Amount
            }
        }

        // The keyword panel takes the entry list's place while it is shown.
        if (showKeywordsValue(showKeywords)) {
            // weight(1f) gives the panel the height left between the displays and the total, and
            // verticalScroll lets a long keyword list scroll inside it.
            Column(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 4.dp).verticalScroll(rememberScrollState())) {
                // chunked(4) makes rows of four keywords, and the last row may be shorter.
                keypadKeywords.chunked(4).forEach { row ->
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // Every keyword button applies the keyword first and then hides the panel,
                        // so the entry list comes back after one pick.
                        row.forEach { kw ->
                            OutlinedButton(
                                onClick = { onKeyword(kw); hideKeywords() },
                                modifier = Modifier.weight(1f).padding(1.dp),
                                contentPadding = ButtonDefaults.TextButtonContentPadding
                            ) { Text(kw, fontSize = 12.sp) }
                        }
                        // Fills a short last row with empty weighted boxes so its buttons keep the
                        // width of a full row; for example, 10 keywords leave 2 buttons and 2
                        // boxes in the last row.
                        repeat(4 - row.size) { Box(modifier = Modifier.weight(1f)) }
                    }
                }
            }
        } else {
            // entryRows is the remembered list content built from displayEntries and totalAmount,
            // passed as the LazyColumn's content lambda.
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), content = entryRows)
        }

        // Shows the totalAmount state as the handlers keep it; it is not summed from the entries
        // here.
        Text(
            "စုစုပေါင်း - ${totalAmount.value}",
            fontWeight = FontWeight.Bold,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).testTag("total")
        )

        Column(modifier = Modifier.fillMaxWidth().padding(4.dp)) {
            keyRows.forEach { row ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    row.forEach { key ->
                        val highlighted = key == "R" && isReverse.value
                        // Only a one-character digit label goes to onDigit; "R", "/" and the
                        // multi-character ids always go to onAction. The R key turns orange while
                        // isReverse is set.
                        Button(
                            onClick = { if (key.length == 1 && key[0].isDigit()) onDigit(key) else onAction(key) },
                            modifier = Modifier.weight(1f).height(48.dp).padding(2.dp).testTag("key_$key"),
                            colors = ButtonDefaults.buttonColors(containerColor = if (highlighted) Color(0xFFE65100) else KeypadBlue),
                            contentPadding = ButtonDefaults.TextButtonContentPadding
                        ) { Text(keyText(key), fontSize = 16.sp) }
                    }
                }
            }
        }
    }
}

/**
 * The active field gets a 2 dp blue border and the other a 1 dp gray one; the whole box is the tap
 * target.
 */
@Composable
private fun DisplayBox(text: String, active: Boolean, tag: String, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .height(48.dp)
            .border(if (active) 2.dp else 1.dp, if (active) KeypadBlue else Color.Gray)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp)
            .testTag(tag),
        contentAlignment = Alignment.CenterStart
    ) { Text(text, fontSize = 18.sp) }
}
