// The start command (not a test): MainActivity launched in the Robolectric host against the CloudBase
// stand-in, printing the texts of the screen it shows. Run: mvn -q test -Dtest=StartApp
package cn.zenrirex.stubs.cloudbase

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cn.zenrirex.app.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class StartApp {
    @Test
    fun start() {
        val server = CloudBaseHarness.start()
        println("CloudBase stand-in: ${server.url}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the main looper run (frames and replies from the server) until the texts settle.
        var texts = emptyList<String>()
        var stable = 0
        for (round in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            val now = texts(activity.window.decorView)
            stable = if (now == texts && now.isNotEmpty()) stable + 1 else 0
            texts = now
            if (stable >= 10) break
        }
        println("---- ${activity.javaClass.simpleName} shows ----")
        texts.forEach(::println)
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is RootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> {
        val own = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        return own.filter(String::isNotBlank) + node.children.flatMap(::texts)
    }
}
