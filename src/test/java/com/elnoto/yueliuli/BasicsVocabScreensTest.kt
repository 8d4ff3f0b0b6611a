/*
 * Runs the whole app under Robolectric through the basics path and the vocab library, then checks
 * what the screens show and what the progress and achievement stores hold. Each test begins with
 * start(), which also parses the bundled packs, so the expectations use real titles and item ids.
 * App data is wiped before each test and the activity is torn down after it. Expected strings come
 * from the same copy the app picks for the system language.
 */
package com.elnoto.yueliuli

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elnoto.yueliuli.content.ContentAssetReader
import com.elnoto.yueliuli.content.ContentPackParser
import com.elnoto.yueliuli.content.ContentRepository
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.progress.AchievementId
import com.elnoto.yueliuli.progress.AchievementStore
import com.elnoto.yueliuli.progress.AppDisplayLanguage
import com.elnoto.yueliuli.progress.ProgressStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BasicsVocabScreensTest {
    /**
     * Created on first use, which in each test comes after clear() has wiped the app data.
     */
    private val store by lazy { ProgressStore(ApplicationProvider.getApplicationContext()) }
    /**
     * The expectations follow whichever display language the system reports, and en switches the
     * literal topic and section names below between English and Chinese.
     */
    private val copy = AppCopy.forLanguage(AppDisplayLanguage.detectSystem())
    private val en = copy.language.isEnglish

    private lateinit var app: ActivityController<MainActivity>

    @Before
    fun clear() = clearAppData()

    /** The app ends with its test, so the next test's stores are the only ones that run. */
    @After
    fun close() {
        app.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun start(): Pair<UiDriver, List<LearningPack>> {
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = app.get()
        // The parser gets the same language flag as the copy, so pack titles and item texts match
        // what the screen shows.
        val packs = ContentRepository(ContentAssetReader(activity.assets), ContentPackParser(en)).loadInitialPacks().packs
        return UiDriver(activity).apply { waitFor("the study tab") { shows(copy.dailyQuote) } } to packs
    }

    @Test
    fun thePathMarksGroupsAndNodesByProgressAndALearnedPackCompletesItsNode() {
        // This is set before the app starts, so the first render already counts one learned
        // initial: the initials node is half filled and the Sounds topic reads 1 of 18.
        runBlocking { store.setLearned("basics_initials:initial_b", true) }
        val (ui, packs) = start()
        val tones = packs.first { it.id == "basics_tones" }
        val initials = packs.first { it.id == "basics_initials" }

        ui.click(copy.basicsTitle)
        ui.waitFor("the path") { ui.shows(copy.completedLessons(0, 4)) }
        assertTrue(ui.shows("◐ " + copy.topicCompleted(if (en) "Sounds" else "发音", 1, 18)))
        assertTrue(ui.shows("○ " + copy.topicCompleted(if (en) "Numbers and time" else "数字与时间", 0, 8)))
        // The node markers are ○ for no learned item, ◐ for some, and ✓ (checked below) for all.
        assertTrue(ui.shows("○ | ${tones.title}") && ui.shows("◐ | ${initials.title}"))

        ui.click(tones.title)
        ui.waitFor("the tones lesson") { ui.shows(copy.courseBack) && ui.shows(tones.items[0].primaryText) }
        // Marks only the first tones item, through the screen's own button.
        ui.click("标记已学")
        // The app's own writes finish on the main looper, so these run aside while it idles.
        val rest = CoroutineScope(Dispatchers.IO).launch { tones.items.drop(1).forEach { store.setLearned("basics_tones:${it.id}", true) } }
        ui.waitFor("the other tones learned") { rest.isCompleted }
        ui.click(copy.courseBack)
        // With every tones item learned, the node turns ✓ and the lesson count goes from 0 to 1 of
        // 4.
        ui.waitFor("the tones node completed") { ui.shows("✓ | ${tones.title}") && ui.shows(copy.completedLessons(1, 4)) }
    }

    @Test
    fun theVocabLibraryListsItsSectionsAndAWordLearnedThereUnlocksTheFlashStarter() {
        val (ui, packs) = start()
        val food = packs.first { it.id == "vocab_food" }
        val transport = packs.first { it.id == "vocab_transport" }

        ui.click(copy.vocabTitle)
        ui.waitFor("the vocab library") { ui.shows(food.title) && ui.shows(transport.title) }
        assertTrue(ui.shows(if (en) "🍜 Eat" else "🍜 食") && ui.shows(if (en) "🚇 Get around" else "🚇 行"))

        ui.click(food.title)
        // The library also lists pack titles, so the library subtitle going away is what tells the
        // flash cards apart from the library.
        ui.waitFor("the flash cards") { ui.shows(food.items[0].primaryText) && !ui.shows(copy.vocabSubtitle) }
        ui.click("标记已学")
        // The popup is a dialog window of its own; once it shows, the unlocks are stored.
        ui.waitFor("the achievement popup") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val achievements = AchievementStore(ApplicationProvider.getApplicationContext())
        ui.waitFor("the flash starter unlocked") { achievements.isUnlocked(AchievementId.VocabFlashStarter) }
    }
}
