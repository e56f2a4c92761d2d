/*
 * Checks once per context whether the system animator duration scale permits motion.
 */
package com.melritix.ui.theme

import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberShyMotionEnabled(): Boolean {
    val context = LocalContext.current
    return remember(context) {
        runCatching {
            // Scale 0 means off; an unset value reads as 1, and any thrown error yields true.
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
        }.getOrDefault(true)
    }
}
