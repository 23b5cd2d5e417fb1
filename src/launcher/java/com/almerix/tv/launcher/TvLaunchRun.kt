/*
 * Runs TvMainActivity under Robolectric for a set number of seconds and keeps a picture and a text
 * dump of its screen up to date. Settings come from system properties. They are committed to
 * shared preferences, and the choreographer is paused, before the activity is built, so the app
 * starts against the given gateway and port. The main loop advances real time and the looper's
 * clock in 20 ms steps. About every 2 s it draws the activity window and any other shown window
 * roots into target/run/screen.png and writes the visible compose texts to target/run/screen.txt.
 * When the time is up, the activity is taken down through its lifecycle.
 */
package com.almerix.tv.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.almerix.tv.TvMainActivity
import com.example.data.TvDeviceLinkManager
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * Not a test: the launcher's run of TvMainActivity under Robolectric (started by TvLauncher.kt
 * through JUnitCore). It writes the host settings into "swapnoflix_prefs", creates the activity,
 * keeps the main looper running for the given seconds and every ~2 s writes target/run/screen.png
 * and target/run/screen.txt (the visible texts of the compose tree).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class TvLaunchRun {
    /**
     * Names of the system properties that the launcher sets before JUnit runs this class; run()
     * reads them back as its only input.
     */
    companion object {
        const val PROP_GATEWAY_URL = "tvlauncher.gatewayUrl"
        const val PROP_LINK_PORT = "tvlauncher.linkPort"
        const val PROP_SECONDS = "tvlauncher.seconds"
    }

    @Test
    fun run() {
        // The gateway URL is required and its absence fails the run with an IllegalStateException.
        // The port and the seconds fall back to their defaults when missing or not an integer, so
        // a seconds value of "abc" gives 60.
        val gatewayUrl = System.getProperty(PROP_GATEWAY_URL) ?: error("start through TvLauncher")
        val linkPort = System.getProperty(PROP_LINK_PORT)?.toIntOrNull() ?: TvDeviceLinkManager.DEFAULT_PORT
        val seconds = System.getProperty(PROP_SECONDS)?.toIntOrNull() ?: 60

        val app = ApplicationProvider.getApplicationContext<Context>()
        // Every URL key gets the same gateway URL. commit() writes synchronously, so the values
        // are in place before the activity below reads them.
        app.getSharedPreferences("swapnoflix_prefs", Context.MODE_PRIVATE).edit()
            .putString("gateway_base_url", gatewayUrl)
            .putString("subtitles_base_url", gatewayUrl)
            .putString("sms_send_base_url", gatewayUrl)
            .putString("sms_verify_base_url", gatewayUrl)
            .putString("supabase_url", gatewayUrl)
            .putString("supabase_key", "stub-anon-key")
            .putInt("tv_link_port", linkPort)
            .commit()

        // Vsync waits for the looper clock to reach the next frame, so an endless animation (a loading
        // spinner) runs one frame per pass of the loop below instead of keeping idleFor from returning.
        ShadowChoreographer.setPaused(true)
        // setup() takes the activity through create, start and resume, so its first composition
        // has run by the time the loop starts.
        val controller = Robolectric.buildActivity(TvMainActivity::class.java).setup()
        val activity = controller.get()
        // Read once, after setup, only for the log lines below; later changes to the host state
        // are not printed.
        val host = TvDeviceLinkManager.tvHostState.value
        println("[launcher] TvMainActivity running for $seconds s")
        println("[launcher] phone link: http://127.0.0.1:${host.port} (LAN ${host.ipAddress}), pairing code ${host.pairingCode}")

        val outDir = File("target/run").apply { mkdirs() }
        val mainLooper = shadowOf(Looper.getMainLooper())
        // The deadline is in wall-clock milliseconds. The Long multiply means a large seconds
        // value does not wrap, and 60 gives 60000 ms.
        val end = System.currentTimeMillis() + seconds * 1000L
        // Starting at 0 makes the first pass of the loop capture at once, and later captures come
        // about 2000 ms apart.
        var nextShot = 0L
        while (System.currentTimeMillis() < end) {
            // Real time and the looper's clock advance together, so delays and animations run.
            Thread.sleep(20)
            // Advances the paused looper clock by the same 20 ms as the sleep and runs every task
            // and frame that falls due in that span.
            mainLooper.idleFor(Duration.ofMillis(20))
            if (System.currentTimeMillis() >= nextShot) {
                // The next time is set before capturing, so a capture that throws still waits 2 s
                // before it is tried again.
                nextShot = System.currentTimeMillis() + 2000
                // Throwable is caught so that any failure while drawing or writing is only logged
                // and the run keeps going.
                try {
                    writeScreen(activity.window.decorView, outDir)
                } catch (e: Throwable) {
                    println("[launcher] screen capture failed: $e")
                }
            }
        }
        // Pause, stop and destroy run in lifecycle order once the deadline has passed.
        controller.pause().stop().destroy()
    }

    /** The window root views (the activity's, then dialogs and popups), from WindowManagerGlobal. */
    @Suppress("UNCHECKED_CAST")
    private fun windowRoots(decorView: View): List<View> = try {
        // Reflection on the hidden WindowManagerGlobal singleton, whose mViews list holds the root
        // view of every window added in this process.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        // Only roots that are shown and have a non-zero size are kept, which drops windows that
        // have been removed or have not yet been laid out.
        val views = (field.get(global) as List<View>).filter { it.isShown && it.width > 0 && it.height > 0 }
        // The decor view always comes first, and it is removed from the rest by identity so it is
        // not drawn twice. writeScreen treats index 0 as the full-size backdrop.
        listOf(decorView) + views.filter { it !== decorView }
    } catch (e: Throwable) {
        // Any reflection failure, such as a missing class or field, falls back to capturing only
        // the activity's window.
        listOf(decorView)
    }

    /**
     * Draws every window root into one bitmap the size of the activity window, then gathers texts
     * from all compose roots inside those windows.
     */
    private fun writeScreen(root: View, outDir: File) {
        val roots = windowRoots(root)
        // A zero-size window gives no PNG on this pass, but screen.txt is still written.
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            root.draw(canvas)
            // Dialog windows are centred over the activity.
            roots.drop(1).forEach { dialogRoot ->
                canvas.save()
                // Each extra window is centred on the activity. For a 960x540 root and a 600x300
                // dialog the offset is (180, 120), and a larger dialog gets a negative offset.
                canvas.translate((root.width - dialogRoot.width) / 2f, (root.height - dialogRoot.height) / 2f)
                dialogRoot.draw(canvas)
                canvas.restore()
            }
            // The PNG is written to a temporary file first and then renamed, so screen.png is
            // never the file that is partly written.
            val tmp = File(outDir, "screen.png.tmp")
            tmp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            tmp.renameTo(File(outDir, "screen.png"))
        }
        val texts = mutableListOf<String>()
        // The unmerged semantics tree is used so that each text node is listed on its own rather
        // than merged into its parent.
        roots.flatMap { composeRoots(it) }.forEach { collectTexts(it.semanticsOwner.unmergedRootSemanticsNode, texts) }
        // Texts are written one per line with a trailing newline, so a screen with no text gives a
        // file that holds just a newline.
        File(outDir, "screen.txt").writeText(texts.joinToString("\n") + "\n")
    }

    /**
     * Depth-first search. A view that is a RootForTest is added, and its children are still
     * searched as well.
     */
    private fun composeRoots(view: View): List<RootForTest> {
        val found = mutableListOf<RootForTest>()
        if (view is RootForTest) found.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) found += composeRoots(view.getChildAt(i))
        return found
    }

    /**
     * Preorder walk. A node with no visible size adds no text, but its children are still visited,
     * because they may have their own bounds.
     */
    private fun collectTexts(node: SemanticsNode, out: MutableList<String>) {
        val bounds = node.boundsInRoot
        if (bounds.width > 0f && bounds.height > 0f) {
            // Text holds a list of strings, and each non-blank one is added; EditableText is a
            // single value.
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { if (it.text.isNotBlank()) out.add(it.text) }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotBlank()) out.add(it.text) }
        }
        node.children.forEach { collectTexts(it, out) }
    }
}
