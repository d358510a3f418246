package pl.calmeto.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.MediaServerStub

/** Starts the media-server stand-in, points the app at it and drives MainActivity through its Compose tree. */
abstract class AppHarness {
    lateinit var stub: MediaServerStub
    val app: JankesApplication get() = RuntimeEnvironment.getApplication() as JankesApplication
    var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()

    @Before fun startStub() {
        stub = MediaServerStub.start()
        FrogAccess.testServer = Repository.normaliseServer(stub.url)
        // Today's daily update check counts as done, so the stand-in's newer release prompts over no other test.
        app.getSharedPreferences("app-update-v1", 0).edit().putString("attemptDay", java.time.LocalDate.now().toString()).commit()
    }

    @After fun stopStub() {
        controller?.run { pause().stop().destroy() }
        stub.stop()
    }

    /** A device that has chosen its layout and passed setup, as after a first run. */
    fun preset(layout: String) {
        AppSettings(app).put("interface", layout)
        AppSettings(app).put("setupVersion", SETUP_VERSION)
    }

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    fun model(): TvModel = androidx.lifecycle.ViewModelProvider(activity)[TvModel::class.java]

    fun signIn() {
        setText("frog-login", stub.username)
        setText("source-password", stub.password)
        click("frog-sign-in")
        await("catalogue") { model().source != null && !model().restoringLibrary && model().catalog[Section.LIVE].orEmpty().isNotEmpty() }
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        // Lays the window out as a frame would, so lazy lists compose their items.
        controller?.get()?.window?.decorView?.run {
            forceLayout(); (this as ViewGroup).getChildAt(0)?.let { fun deep(v: View) { v.forceLayout(); (v as? ViewGroup)?.let { g -> for (i in 0 until g.childCount) deep(g.getChildAt(i)) } }; deep(it) }
            measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            layout(left, top, right, bottom)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until the condition holds (background work runs on real threads). */
    fun await(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) error("timed out waiting for $what; texts: ${texts()}")
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        }
    }

    private fun rootOf(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) rootOf(v.getChildAt(i))?.let { return it }
        return null
    }

    /** The window's tree and the open dialogs' (or those alone), since dialogs have windows of their own. */
    private fun roots(dialogs: Boolean = false): List<SemanticsNode> =
        (if (dialogs) emptyList() else listOfNotNull(rootOf(activity.window.decorView)?.semanticsOwner?.unmergedRootSemanticsNode)) +
        org.robolectric.shadows.ShadowDialog.getShownDialogs().mapNotNull { d -> d.window?.decorView?.let(::rootOf)?.semanticsOwner?.unmergedRootSemanticsNode }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)

    fun texts(): List<String> = roots().flatMap(::all).flatMap { n ->
        (n.config.getOrNull(SemanticsProperties.Text)?.map(AnnotatedString::text) ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    fun node(tagOrText: String, dialogs: Boolean = false): SemanticsNode? = roots(dialogs).flatMap(::all).firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.TestTag) == tagOrText ||
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == tagOrText } == true
    }

    fun shows(tagOrText: String) = node(tagOrText) != null

    fun showsPart(text: String) = texts().any { text in it }

    /** Clicks the node (in the open dialogs alone if [dialogs]), or the nearest ancestor that takes clicks. */
    fun click(tagOrText: String, dialogs: Boolean = false) {
        await("'$tagOrText'") { node(tagOrText, dialogs) != null }
        var n: SemanticsNode? = node(tagOrText, dialogs)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun setText(tag: String, text: String) {
        await("field $tag") { node(tag) != null }
        node(tag)!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Draws the window into a PNG under target/ (needs @GraphicsMode(NATIVE)). */
    fun screenshot(name: String): File {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screenshots/$name.png")
        out.parentFile?.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
