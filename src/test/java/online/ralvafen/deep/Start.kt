/*
 * Starts MainActivity under a Compose rule, lets it settle for about three seconds (30 idle waits
 * of 100 ms), then prints the unmerged semantics tree.
 */
package online.ralvafen.deep

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class Start {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        repeat(30) {
            Thread.sleep(100)
            compose.waitForIdle()
        }
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }
}
