package com.melritec.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.melritec.app.ui.theme.WxgxTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Edge-to-edge is enabled before setContent so the composed UI draws behind the system
        // bars.
        enableEdgeToEdge()
        
        setContent {
            WxgxTheme {
                AppNavigation()
            }
        }
    }
}
