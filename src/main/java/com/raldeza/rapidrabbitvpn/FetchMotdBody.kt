package com.raldeza.rapidrabbitvpn

/**
 * ========================================================================
 * fetchMotdBody ―
 *
 * Fetches the Message of the Day (MOTD) from a predefined URL.
 * - Uses HttpURLConnection to make an HTTP GET request to the MOTD URL.
 * - Sets a connection timeout of 5 seconds and a read timeout of 5 seconds.
 * - Reads the response and returns it as a string.
 * - Catches exceptions and returns an error message if the fetch fails.
 *
 * @return The MOTD text or an error message if the fetch fails.
 */
internal fun fetchMotdBody(): String = try {

    // Initializes the HTTP connection
    val conn = (java.net.URL("https://site.example/motd.txt").openConnection() as java.net.HttpURLConnection).apply {
        // Any failure comes back as text starting with "Error fetching MOTD:" instead of an
        // exception. An HTTP error status also lands there, because inputStream throws for it.
        requestMethod = "GET"
        // A 5 s connect and 5 s read timeout bound how long a dead host can stall this call.
        connectTimeout = 5000
        readTimeout = 5000
    }

    // Reads the response and returns it as a string
    conn.inputStream.bufferedReader().use { it.readText() }

    // Catches exceptions and returns an error message if the fetch fails
} catch (e: Exception) {

    // Returns an error message
    "Error fetching MOTD: ${e.message}"
}
