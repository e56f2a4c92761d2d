package com.melritix

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.melritix.core.network.ApiClient

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resize the window when the keyboard opens, so focused input fields stay visible.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Runs before setContent, so ApiClient is initialized before any composition starts.
        ApiClient.initialize(applicationContext)
        enableEdgeToEdge()
        setContent { App() }
    }
}
