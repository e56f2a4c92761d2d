package com.melritix.ui

/**
 * Held only in memory, so it resets to false when the process restarts.
 */
private object IntroGate {
    var shown = false
}
