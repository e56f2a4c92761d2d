/*
 * Holds one mutable flag, starting false, shared across the whole module.
 */
package com.melritix.ui

internal object IntroGate {
    var shown = false
}
