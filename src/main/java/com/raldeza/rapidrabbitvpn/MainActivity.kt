/*
 * Shows a single Compose screen for a VPN client and drives connecting through the App object.
 * onCreate asks for VPN permission, routes App's debug log lines into the shared debugLines state
 * on the main thread, and sets VPNAppContent as the content. On first composition VPNAppContent
 * fetches the message of the day and the server list on the IO dispatcher, while the login ID and
 * chosen location are written to the "vpn_prefs" preferences as they change. Tapping GO runs
 * connectRoutine, which either disconnects or calls connectToVpn; the message it returns sets
 * errorStatus and isConnected, and these drive the status line and the button colour.
 * fetchServerList and connectToVpn both call App.setConfig before App.auth, so App holds whichever
 * config was set last.
 */
package com.raldeza.rapidrabbitvpn

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldeza.rapidrabbitvpn.ui.theme.RaldeZaVPNTheme
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Compose state held in the companion, so every composable reading it recomposes when a
         * line is appended, and the text lasts as long as the process does, not just one activity
         * instance. Each appended line ends in a newline.
         */
        var debugLines by mutableStateOf("")
    }

    private val vpnServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}

        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Locked to portrait before super.onCreate, so the screen is only laid out upright.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // prepare returns an Intent only when the user still has to grant VPN consent, and null
        // when consent is already held. The content is set straight after without waiting for that
        // result.
        val intent = VpnService.prepare(this)
        if (intent != null) startActivityForResult(intent, 1001)

        // The callback may fire off the main thread. Compose state is updated on the UI thread,
        // through the main looper so that the callback holds no reference to this activity.
        App.setDebugLogCallback { line ->
            Handler(Looper.getMainLooper()).post {
                // Runs on the main thread, so appending to the state string and the recomposition
                // it triggers happen where Compose expects.
                debugLines += "$line\n"
            }
        }

        setContent {
            RaldeZaVPNTheme {
                // The lambda takes its arguments as (country, code) and swaps them into
                // connectToVpn(code, country), so connectFn's first argument is the location and
                // its second is the login ID.
                VPNAppContent(
                    context = this,
                    connectFn = { country, code -> connectToVpn(code, country) }
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The connection may never have been bound
        try {
            unbindService(vpnServiceConnection)
        } catch (e: IllegalArgumentException) {
        }
    }

    @SuppressLint("RememberReturnType")
    @Composable
    fun VPNAppContent(
        context: Context,
        connectFn: suspend (String, String) -> Pair<String, Boolean>
        ) {
        // The "vpn_prefs" store holds the keys "login_id" and "selected_location", which are read
        // here and written by the input handlers below.
        val sharedPreferences = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)

        // Saveable, so the fetched text survives recreation, though the first-launch fetch below
        // runs again because isFirstLaunch is not saveable.
        val motd = rememberSaveable { mutableStateOf("Loading MOTD...") }
        val loginId = rememberSaveable { mutableStateOf(sharedPreferences.getString("login_id", "") ?: "") }
        // True only at exactly 16 characters. The input filter keeps only digits and at most 16 of
        // them, so this means a full 16-digit ID.
        val isLoginComplete = derivedStateOf { loginId.value.length == 16 }
        val locations = rememberSaveable { mutableStateOf(listOf<String>()) }
        // A saved index can be out of range for a later server list. DropdownMenuBox shows an
        // empty label in that case, and GO does nothing.
        val selectedLocationIndex = rememberSaveable { mutableIntStateOf(sharedPreferences.getInt("selected_location", 0)) }
        // Not saveable, so a connect cut short by recreation does not keep GO blocked.
        var isConnecting by remember { mutableStateOf(false) }
        val showDebug = rememberSaveable { mutableStateOf(false) }
        val coroutineScope = rememberCoroutineScope()
        val keyboardController = LocalSoftwareKeyboardController.current
        val focusManager = LocalFocusManager.current
        // Saveable, so the connected state and the green button survive recreation of the
        // activity.
        val isConnected = rememberSaveable { mutableStateOf(false) }

        // Plain remember, so it is true again after each recreation, and the MOTD and server list
        // are then fetched again.
        val isFirstLaunch = remember { mutableStateOf(true) }
        // An empty string means no error. Any other value is shown as the status text in place of
        // the normal prompts.
        val errorStatus = remember { mutableStateOf("") }

        // Keyed on Unit, so it runs once each time this composable enters composition. The two
        // fetches run one after the other.
        LaunchedEffect(Unit) {
            if (isFirstLaunch.value) {
                motd.value = fetchMotd()
                val list = fetchServerList()
                // fetchServerList returns an empty list on any failure, so a failed fetch falls
                // back to these three fixed names.
                locations.value = if (list.isNotEmpty()) list else listOf("Sweden", "Holland", "UK")
                App.log("RR", "Rapid Rabbit VPN Client v1.0 ©2025")
                isFirstLaunch.value = false
            }
        }

        // The order of the branches sets priority. An error message wins even over an incomplete
        // ID, so after a failed connect, shortening the ID still shows the error until the next
        // connect attempt clears it.
        fun checkStatus(): String {
            return when {
                errorStatus.value != "" -> errorStatus.value
                loginId.value.length < 16 -> "Enter your 16 digit login ID above"
                isConnected.value -> "Connected! Tap again to stop"
                else -> "Tap the carrot to connect!"
            }
        }

        fun connectRoutine() {
            // A tap while the previous one is still being handled is ignored.
            if (isConnecting) return
            // Set before the coroutine starts, so a second tap arriving before the launched work
            // runs is already turned away.
            isConnecting = true
            coroutineScope.launch {
                // The same button toggles. When already connected, the state is cleared first and
                // the tunnel is then taken down; no connectFn call is made.
                if (isConnected.value) {
                    isConnected.value = false
                    errorStatus.value = ""
                    App.disconnectTunnel()
                } else {
                    // The location is stripped of "(" and lowercased before use as the country
                    // name, e.g. "Sweden" becomes "sweden". The login ID is passed as the second
                    // argument. Without a location, while the list loads or for an out-of-range
                    // index, nothing is connected and no error is shown.
                    val location = locations.value.getOrNull(selectedLocationIndex.intValue)
                    val result = if (location == null) Pair("", false) else connectFn(location.replace("(", "").lowercase(), loginId.value)
                    // Only the exact string "ok" counts as success. Any other first value,
                    // including the empty one from a missing location, becomes the error text.
                    if (result.first == "ok") {
                        errorStatus.value = ""
                        isConnected.value = true
                    } else {
                        errorStatus.value = result.first
                        isConnected.value = false
                    }
                }
                // Reached after both branches, so the next tap is accepted once this one has
                // finished.
                isConnecting = false
            }
        }

        // --------------------------------
        // Actual UI
        // --------------------------------
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.background_green))
                .padding(12.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // --------------------------------
            // Description Section
            // --------------------------------
            Spacer(modifier = Modifier.height(40.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
                        .padding(8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The raw MOTD is shown with each https URL replaced by a tappable "link" and
                    // the whole text capped in length.
                    ClickableMotdText(motd.value)
                }
                Image(
                    painter = painterResource(id = R.drawable.logo),
                    contentDescription = "Logo",
                    modifier = Modifier
                        .size(96.dp)
                        .padding(8.dp)
                        .offset(y = 16.dp)
                )
            }
            Spacer(modifier = Modifier.height(16.dp))

            // --------------------------------
            // Login ID Section
            // --------------------------------
            TextField(
                value = loginId.value,
                onValueChange = { input ->
                    val digitsOnly = input.filter { it.isDigit() }.take(16)
                    loginId.value = digitsOnly
                    // Saved as it is typed, so the ID is back on the next launch.
                    sharedPreferences.edit().putString("login_id", digitsOnly).apply()
                },
                label = { Text("Enter Login ID") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current.copy(fontSize = 32.sp),
                keyboardOptions = KeyboardOptions.Default.copy(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        if (loginId.value.length == 16) {
                            // The keyboard and focus are dismissed only once the ID is complete,
                            // so Done on a shorter ID leaves the field active.
                            keyboardController?.hide()
                            focusManager.clearFocus()
                        }
                    }
                )
            )

            // The ID is already stored on every keystroke, so this button only closes the keyboard
            // and drops focus.
            Button(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                onClick = {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                }
            ) {
                Text("Set Login ID")
            }
            Spacer(modifier = Modifier.height(8.dp))

            // --------------------------------
            // List Selection
            // --------------------------------
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Spacer(Modifier.width(8.dp))
                    // Picking an item stores its index both in saveable state and in preferences,
                    // so the choice returns after recreation and on the next launch.
                    DropdownMenuBox(
                        options = locations.value,
                        selectedIndex = selectedLocationIndex.intValue,
                        onSelected = {
                            // Save the selection to SharedPreferences
                            selectedLocationIndex.intValue = it
                            val editor = sharedPreferences.edit()
                            editor.putInt("selected_location", it)
                            editor.apply()
                        }
                    )

                }
                // Sends the task to the background without finishing the activity. VPNAppContent
                // receives this activity as its context, so the check passes here.
                Button(
                    modifier = Modifier.height(36.dp),
                    onClick = {
                        if (context is ComponentActivity) {
                            context.moveTaskToBack(true)
                        }
                    }
                ) {
                    Text("Back", fontSize = 16.sp)
                }
            }
            // The status text below is recomputed from errorStatus, loginId and isConnected on
            // each recomposition.
            Spacer(modifier = Modifier.height(16.dp))

            // --------------------------------
            // Connect Section
            // --------------------------------
            Text(
                text = checkStatus(),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = Color.Black
            )
            Spacer(modifier = Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // Disabled until the ID is complete, so connectRoutine cannot run with a short ID.
                // The colour is gray when disabled, green while connected and red otherwise.
                Button(
                    onClick = { connectRoutine() },
                    modifier = Modifier
                        .size(192.dp)
                        .padding(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (!isLoginComplete.value)
                            Color.Gray
                        else if (isConnected.value)
                            Color.Green
                        else
                            Color.Red
                    ),
                    enabled = isLoginComplete.value
                ) {
                    Text(
                        text = "GO",
                        color = if (isLoginComplete.value) Color.White else Color.LightGray,
                        style = MaterialTheme.typography.headlineLarge,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))

            // --------------------------------
            // Debug Section
            // --------------------------------
            Button(onClick = { showDebug.value = !showDebug.value }, modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = if (showDebug.value) "Hide Debug Log ▲" else "Show Debug Log ▼",
                    fontSize = 22.sp,
                    color = Color.White
                )
            }
            // The log box is only composed while shown, and its scroll position is created anew
            // each time it opens.
            if (showDebug.value) {
                Spacer(modifier = Modifier.height(12.dp))
                Text("Debug Log:", color = Color.White)
                Box(
                    modifier = Modifier
                        .height(200.dp)
                        .fillMaxWidth()
                        .background(Color.Black)
                        .padding(8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Reads the companion state, so new lines from App's callback appear while the
                    // box is open.
                    Text(
                        text = debugLines,
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                        color = Color.Green
                    )
                }
            }
        }
    }

    /**
     * A button labelled with the selected option opens a menu of all options. The chosen index is
     * passed up through onSelected and is not kept here.
     */
    @Composable
    fun DropdownMenuBox(
        options: List<String>,
        selectedIndex: Int,
        onSelected: (Int) -> Unit
    ) {
        val expanded = remember { mutableStateOf(false) }

        Box {
            Button(
                onClick = { expanded.value = true },
            ) {
                // The label follows selectedIndex on every recomposition, so a change made by the
                // caller shows at once.
                Text(options.getOrElse(selectedIndex) { "" })
            }

            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false }
            ) {
                // Items are listed in the order of options, so each index reported matches a
                // position in the caller's locations list.
                options.forEachIndexed { index, text ->
                    DropdownMenuItem(
                        onClick = {
                            onSelected(index)
                            expanded.value = false
                        },
                        text = { Text(text) }
                    )
                }
            }
        }
    }

    // --------------------------------
    // MOTD Section
    // --------------------------------
    @Composable
    fun ClickableMotdText(rawMotdText: String) {
        val context = LocalContext.current
        val urlRegex = Regex("""https://[^\s]+""")

        val maxLength = 160

        val annotatedString = buildAnnotatedString {
            var lastEnd = 0
            var totalLength = 0
            for (match in urlRegex.findAll(rawMotdText)) {
                val start = match.range.first
                val end = match.range.last + 1

                // Text between the previous match and this one is cut to the room left under the
                // cap.
                val textBefore = rawMotdText.substring(lastEnd, start).take(maxLength - totalLength)
                append(textBefore)
                totalLength += textBefore.length
                // Once plain text fills the cap, later links are not shown, and the tail append
                // below is skipped because totalLength is no longer under maxLength.
                if (totalLength >= maxLength) break

                val linkText = "link"
                // A link that would push the total past the cap is dropped rather than cut short,
                // and the text after it fills the room that is left.
                if (totalLength + linkText.length > maxLength) {
                    // For example, with 158 characters used, "link" would make 162, so the URL is
                    // skipped and at most 2 characters from after it are appended below.
                    lastEnd = end
                    break
                }

                // The annotation carries the full matched URL, while only the word "link" is
                // displayed over its range.
                pushStringAnnotation("URL", match.value)
                withStyle(
                    style = SpanStyle(
                        color = Color.Blue,
                        textDecoration = TextDecoration.Underline,
                        fontWeight = FontWeight.Medium
                    )
                ) {
                    append(linkText)
                }
                pop()

                totalLength += linkText.length
                lastEnd = end
            }

            // Appends whatever follows the last handled URL, or the whole text when there were no
            // URLs, again cut to the remaining room.
            if (totalLength < maxLength && lastEnd < rawMotdText.length) {
                append(rawMotdText.substring(lastEnd).take(maxLength - totalLength))
            }
        }

        ClickableText(
            text = annotatedString,
            style = LocalTextStyle.current.copy(color = Color.White),
            onClick = { offset ->
                annotatedString.getStringAnnotations("URL", offset, offset)
                    .firstOrNull()?.let { annotation ->
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item))
                        // Only a tap on a "link" span finds a "URL" annotation at that offset, and
                        // it then opens the URL with an ACTION_VIEW intent. Taps elsewhere do
                        // nothing.
                        context.startActivity(intent)
                    }
            }
        )
    }

    // --------------------------------
    // Connectivity Section
    // --------------------------------
    suspend fun fetchMotd(): String = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because readText does a blocking network read.
        try {
            val url = URL(Config.DISCORD_MOTD_SIGNED_JSON_URL)
            val lines = url.readText().lines()
            // The MOTD is taken from the fifth line of the response, which must start with the
            // 11-character prefix "motd_text: ". For example, "motd_text: Hello" yields "Hello". A
            // missing line or prefix gives "MOTD unavailable", and any exception gives "Failed to
            // load MotD".
            lines.getOrNull(4)?.takeIf { it.startsWith("motd_text: ") }?.substring(11)
                ?: "MOTD unavailable"
        } catch (e: Exception) {
            "Failed to load MotD"
        }
    }

    suspend fun fetchServerList(): List<String> = withContext(Dispatchers.IO) {
        try {
            // The server-list config is set and auth is called with the code "TEST" before
            // clusterInfo is read. connectToVpn later sets its own config in the same order.
            App.setConfig(Config.VPN_SERVER_LIST_CONFIG)
            App.auth("TEST", Config.MAC_ADDRESS, Config.PUBLIC_KEY)
            // Only the first cluster is used, and the list holds its servers' location names in
            // order. A null clusterInfo, no cluster or null servers each give an empty list.
            val cluster = App.clusterInfo?.firstOrNull()
            cluster?.servers?.map { it.location } ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun connectToVpn(code: String, country: String): Pair<String, Boolean> = withContext(
        Dispatchers.IO) {
        try {
            // For example, the country "sweden" gives the base followed by "sweden.json".
            val configUrl = "${Config.VPN_TUNNEL_CONFIG_BASE}$country.json"
            App.setConfig(configUrl)
            // The login ID is the code sent to auth, after the config for the chosen country has
            // been set.
            val ok = App.auth(code, Config.MAC_ADDRESS, Config.PUBLIC_KEY)
            // The tunnel is brought up only after auth succeeded. The returned pair reports the
            // outcome, and only its first value is read by connectRoutine.
            if (ok) App.connectAndWaitForTunnel(this@MainActivity)
            if (!ok) Pair("Authentication failed", false)
            else
                Pair("ok", true)
        } catch (e: Exception) {
            // Any exception, whether from setConfig, auth or bringing up the tunnel, becomes this
            // fixed message, which connectRoutine shows as the status.
            Pair("An error has occured.", false)
        }
    }
}
