/*
 * Sets the activity's Compose content to MainActivityContent inside DeepTheme, passing the
 * activity itself.
 */
package online.ralvafen.deep

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import online.ralvafen.deep.ui.theme.DeepTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { DeepTheme { MainActivityContent(this) } }
    }
}
