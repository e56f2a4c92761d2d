/*
 * Lists four named tones as an enum, and their ordinals follow declaration order.
 */
package com.melritix.ui.components

enum class SignalPaneTone { Pearl, Ink, Iris, Warm }
