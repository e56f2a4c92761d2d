package com.melritix

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.melritix.ui.ShyApp
import com.melritix.ui.theme.MelriTixTheme

@Composable
fun App() { MelriTixTheme { ShyApp() } }

/**
 * Preview shows only the theme with empty content, so it renders a blank background.
 */
@Preview(showBackground = true)
@Composable
fun PreviewMain() { MelriTixTheme { } }
