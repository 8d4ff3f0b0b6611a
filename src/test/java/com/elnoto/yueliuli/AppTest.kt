package com.elnoto.yueliuli

import com.elnoto.yueliuli.content.ContentAssetReader
import com.elnoto.yueliuli.content.ContentPackParser
import com.elnoto.yueliuli.content.ContentRepository
import com.elnoto.yueliuli.content.LearningPackKind
import com.elnoto.yueliuli.progress.AppDisplayLanguage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Before
    fun clear() = clearAppData()

    @Test
    fun loadsTheShippedContentAndOpensAPackFromTheStudyTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = UiDriver(activity)
        val copy = AppCopy.forLanguage(AppDisplayLanguage.detectSystem())
        val content = ContentRepository(ContentAssetReader(activity.assets), ContentPackParser(copy.language.isEnglish)).loadInitialPacks()
        assertEquals(emptyList<String>(), content.errors)
        val pack = content.packs.first { it.kind == LearningPackKind.Phrases }

        ui.waitFor("the study tab") { ui.shows(copy.dailyQuote) }
        ui.click(copy.phrasesTitle)
        ui.waitFor("the phrases library") { ui.shows(pack.title) }
        ui.click(pack.title)
        ui.waitFor("the pack's items") { pack.items.any { ui.shows(it.primaryText) } && !ui.shows(copy.phrasesSubtitle) }
    }
}
