/*
 * Shows the Link tab. When the view model's showComponent flag is off, the whole tab goes to
 * ConsoleScreen; otherwise it draws the identifier form, a join button that becomes a spinner
 * while the view model reports loading, and the saved networks. The button and a tap on a saved
 * network both go through the same join helper. That helper sets loading, runs a TestApi call on
 * the IO dispatcher and then rereads the history. Loading is cleared here only when the call
 * throws; any other outcome is left to the call itself.
 */
package com.example.mivanor.ui.link

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mivanor.R
import com.example.mivanor.helper.SharedPreferenceUtil
import com.example.mivanor.net.DataEntity
import com.example.mivanor.net.DataEntityListType
import com.example.mivanor.net.DataEntityTimeDescending
import com.example.mivanor.net.TestApi
import com.example.mivanor.ui.MainViewModel
import com.example.mivanor.ui.console.ConsoleScreen
import com.example.mivanor.ui.theme.CustomColor
import com.example.mivanor.ui.widget.CustomTextField
import com.example.mivanor.ui.widget.gradient
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Link tab: the join form with the recent networks while showComponent is set, else the console.
 */
@Composable
fun MainScreen(viewModel: MainViewModel) {
    // The console's toggle sets showComponent back to true, so the next recomposition draws the
    // form again.
    if (!viewModel.showComponent) {
        ConsoleScreen(onToggle = { viewModel.showComponent = true })
        return
    }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The typed identifier lives only in this composition and is trimmed when sent, not while
    // typing.
    var identifier by remember { mutableStateOf("") }
    // The history is read once on first composition; after that, only join rereads it.
    var history by remember { mutableStateOf(loadHistory()) }
    // A failed request clears the spinner; the API reports unknown networks through api_fail.
    val join: (suspend () -> Unit) -> Unit = { request ->
        viewModel.setLoading(true)
        scope.launch(Dispatchers.IO) {
            try {
                // request runs in the screen's remembered scope, so leaving the composition
                // cancels a join that is still in flight.
                request()
            } catch (e: Exception) {
                e.printStackTrace()
                viewModel.setLoading(false)
            }
            // This runs after success and after failure, so a network the call wrote to hisNetWork
            // appears at once; because history is Compose state, the write triggers a
            // recomposition.
            history = loadHistory()
        }
    }
    Column(Modifier.padding(16.dp)) {
        Text(
            text = stringResource(R.string.indenti_code),
            color = CustomColor.primaryTextColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
        // The trailing icon appears once the field has text and empties it.
        CustomTextField(
            value = identifier,
            onValueChange = { identifier = it },
            modifier = Modifier
                .padding(top = 13.dp)
                .fillMaxWidth()
                .background(CustomColor.secondaryBgColorEnd, RoundedCornerShape(8.dp))
                .padding(4.dp),
            placeholder = {
                Text(stringResource(R.string.input_prompt_link), color = CustomColor.secondaryTextColor)
            },
            trailingIconOnNotEmptyUseDefaultIconAction = { identifier = "" }
        )
        // The gradient is painted on the Box and the Button is transparent, so the gradient shows
        // through the whole button.
        Box(
            Modifier
                .padding(top = 16.dp)
                .fillMaxWidth()
                .height(50.dp)
                .background(gradient, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            // isLoading is read during composition, so the spinner replaces the button while join
            // runs, and the button comes back when loading is cleared.
            if (viewModel.isLoading()) {
                CircularProgressIndicator(Modifier.size(30.dp), color = CustomColor.darkTextColor)
            } else {
                // The identifier is trimmed before sending, so " demo-office " goes out as
                // "demo-office".
                Button(
                    onClick = { join { TestApi.getNetworkInfo(ctx, identifier.trim()) } },
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(Color.Transparent)
                ) {
                    Text(text = stringResource(R.string.start_link), color = CustomColor.buttonPrimaryTextColor)
                }
            }
        }
        Text(
            text = stringResource(R.string.recent_link),
            modifier = Modifier.padding(top = 24.dp, bottom = 8.dp),
            color = CustomColor.secondaryTextColor,
            fontSize = 13.sp
        )
        // Rows keep loadHistory's order, newest first.
        for (item in history) {
            // A network saved without a name is shown by its uuid.
            Text(
                text = item.name.ifEmpty { item.uuid },
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !viewModel.isLoading()) {
                        // Taps are disabled while loading, so a second join cannot start on top of
                        // a running one; a saved entry rejoins by uuid rather than by identifier.
                        join { TestApi.getNetByUuid(ctx, item) }
                    }
                    .padding(vertical = 10.dp),
                color = CustomColor.primaryTextColor
            )
        }
    }
}

/**
 * The networks joined before, newest first, as TestApi keeps them under "hisNetWork".
 */
private fun loadHistory(): List<DataEntity> {
    // A missing key returns the empty default, and so does a stored empty string; both give an
    // empty list without calling Gson.
    val json = SharedPreferenceUtil.getInstance().getSharedPreferencesInstance().getString("hisNetWork", "")
    if (json.isNullOrEmpty()) return emptyList()
    // DataEntityListType supplies the generic list type Gson needs to build DataEntity items; the
    // sort puts the larger third field first, so entries built with 1 and 2 come back with 2
    // first.
    return Gson().fromJson<List<DataEntity>>(json, DataEntityListType().type).sortedWith(DataEntityTimeDescending)
}
