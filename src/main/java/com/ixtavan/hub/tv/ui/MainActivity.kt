package com.ixtavan.hub.tv.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.ixtavan.hub.tv.diagnostics.DebugLocalPerformance
import com.ixtavan.hub.tv.ui.theme.IxtaVanTheme

/**
 * The launcher activity: one view model for the whole app, and the composed screens.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: PlayerViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        DebugLocalPerformance.appLaunchStarted()
        super.onCreate(savedInstanceState)
        setContent { IxtaVanTheme { IxtaVanApp(viewModel) } }
    }
}
