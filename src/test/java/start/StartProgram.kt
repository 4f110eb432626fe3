package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the program under Robolectric as the launcher does (not a test: `mvn test` does not pick it
 * up). System properties: start.activity (default yo.activity.MainActivity), start.action (default
 * MAIN with the LAUNCHER category), start.data and start.type (the intent's data URI and MIME type), start.extras ("key=value,..."; true/false and whole numbers are
 * passed as such), start.seconds (the program's own time to run, default 5). Prints the visible
 * view tree and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val action = System.getProperty("start.action", Intent.ACTION_MAIN)
        // The class name is resolved in the application's package.
        val intent = Intent(action).setClassName(context, System.getProperty("start.activity", "yo.activity.MainActivity"))
        // start.type is used only together with start.data.
        System.getProperty("start.data")?.let { intent.setDataAndType(Uri.parse(it), System.getProperty("start.type")) }
        if (action == Intent.ACTION_MAIN) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
        }
        // Entries without '=' are skipped, so an empty property adds no extras.
        System.getProperty("start.extras", "").split(',').filter { it.contains('=') }.forEach {
            // Splits at the first '=' only: "q=a=b" gives key "q" and value "a=b".
            val (key, value) = it.split('=', limit = 2)
            when {
                // Only the exact lowercase words become booleans; "True" stays a string.
                value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                // A whole number outside the Int range, such as 3000000000, stays a string.
                value.toIntOrNull() != null -> intent.putExtra(key, value.toInt())
                else -> intent.putExtra(key, value)
            }
        }
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() runs create, start and resume, as a launch would.
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Runs the main-looper work that falls due within the given seconds of clock time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(System.getProperty("start.seconds", "5").toLong()))

        println("${activity.javaClass.name}${if (activity.isFinishing) " (finishing)" else ""}")
        val root = activity.window.decorView
        printTree(root, "  ")
        // Bitmap.createBitmap rejects a zero width or height, which a view that was never laid out
        // has.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("program.target", "target"), "start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
    }

    private fun printTree(view: View, indent: String) {
        // A hidden or gone view is left out together with its whole subtree.
        if (view.visibility != View.VISIBLE) {
            return
        }
        // An id with no resource entry, such as a generated one, throws on lookup and is printed
        // as a number.
        val id = if (view.id == View.NO_ID) "" else " #" + runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault(view.id.toString())
        val text = if (view is TextView) " \"${view.text}\"" else ""
        println("$indent${view.javaClass.simpleName}$id$text")
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                printTree(view.getChildAt(i), "$indent  ")
            }
        }
    }
}
