/*
 * Downloads an update while reporting progress and a status message through Compose state, then
 * passes the file to the installer.
 */
package com.quavavio.tradejournal

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Download the update and hand it to the Android installer. */
suspend fun downloadUpdate(ctx: Context, info: UpdateInfo, pctState: MutableIntState, msgState: MutableState<String?>) {
    try {
        // Resets progress and clears any earlier message before each attempt.
        pctState.intValue = 0; msgState.value = null
        val apk = Updater.download(ctx, info, PercentChangeHandler(pctState))
        pctState.intValue = 100
        msgState.value = if (Updater.install(ctx, apk)) "Tap Install in the Android prompt." else "Allow installs from this app, then tap Install again."
    } catch (e: Exception) {
        // Sets -1 to mark failure, outside the 0 to 100 progress range.
        pctState.intValue = -1; msgState.value = "Download failed — check your connection."
    }
}
