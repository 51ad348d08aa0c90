package com.raldeza.rapidrabbitvpn

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource

/**
 * ========================================================================
 * MainActivityContent ―
 *
 * - Sets up the main content of the VPN app within a Surface composable.
 * - Uses colorResource to set the background color of the app.
 * - Fills the maximum size of the screen.
 * - Provides the MainActivity instance as the Context to the composable.
 * - Calls VPNAppContent with the connectToVpn function as a callback.
 *
 * @param activity The MainActivity instance to use as the Context.
 */
@Composable
internal fun MainActivityContent(activity: MainActivity) {

  // Creates a Surface composable with a background color.
  Surface(
      modifier = Modifier.fillMaxSize(),

      color = colorResource(R.color.background_dark)
      // Sets the background color to a dark color from resources.
      ) {

    // Remembers the connectToVpn function reference for this activity.
    val onConnect = remember(activity) {
      // Keyed on the activity, so recompositions reuse one function reference and VPNAppContent
      // sees an unchanged callback. A new activity instance yields a new reference.
      activity::connectToVpn
    }

    // Calls VPNAppContent with the activity as Context and connectToVpn as a callback.
    activity.VPNAppContent(activity, onConnect)
  }
}
