package com.raldeza.rapidrabbitvpn

/**
 * ========================================================================
 * fetchServerListBody ―
 *
 * Fetches the list of VPN servers from a predefined URL.
 * - Uses HttpURLConnection to make an HTTP GET request to the server list URL.
 * - Sets a connection timeout of 5 seconds and a read timeout of 5 seconds.
 * - Parses the JSON response and returns a list of server names.
 * - Handles errors by returning a list with an error message.
 *
 * @return A list of VPN server names or an error message if the fetch fails.
 */
internal fun fetchServerListBody(): List<String> = try {

    // Initializes the HTTP connection
    val conn = (java.net.URL("https://vpn-api.example/get_server.php").openConnection() as java.net.HttpURLConnection).apply {
        // This uses the same endpoint as the connect request but without country or code
        // parameters.
        requestMethod = "GET"
        connectTimeout = 5000
        readTimeout = 5000
    }

    // Reads the response and parses it as a JSON array
    if (conn.responseCode == 200) {

        // Reads the response as a string and parses it into a JSONArray
        val txt = conn.inputStream.bufferedReader().use { it.readText() }
        // A body that is not a JSON array throws here and yields a single "Fetch failed" entry.
        // Callers get errors as one-element lists, the same shape as a one-server list.
        val arr = org.json.JSONArray(txt)

        // Builds a list of server names from the JSON array
        List(arr.length()) { arr.getString(it) }

    // Handles non-200 response codes
    } else listOf("Error: ${conn.responseCode}")

    // Catches exceptions and returns an error message if the fetch fails
} catch (e: Exception) {

    // Returns an error message
    listOf("Fetch failed: ${e.message}")
}
