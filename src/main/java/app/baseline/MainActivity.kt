/*
 * Entry activity: it initializes ServiceLocator with the application context and only after that
 * hands the window to the App composable.
 */
package app.baseline

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.baseline.data.ServiceLocator
import app.baseline.ui.App

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Boot the service locator before any UI needs it.
        ServiceLocator.init(applicationContext)
        setContent {
            App()
        }
    }
}
