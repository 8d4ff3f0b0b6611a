/*
 * Loads content packs from the app's shipped assets through ContentRepository, ContentAssetReader
 * and ContentPackParser, and checks the packs, the audio joins and the per-language fields. One
 * test also hashes the stub audio files against their manifests. Another feeds in an extra asset
 * path holding a broken file, to show that errors are collected per file while the other packs
 * still load.
 */
package com.elnoto.yueliuli.content

import android.content.Context
import android.content.res.AssetManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Builds a new repository on each call, with the shipped assets and the Chinese-mode parser by
     * default.
     */
    private fun load(assets: AssetManager = context.assets, parser: ContentPackParser = ContentPackParser()) =
        ContentRepository(ContentAssetReader(assets), parser).loadInitialPacks()

    @Test
    fun shippedAssetsLoadIntoPacksOfEveryKind() {
        val result = load()
        assertEquals(emptyList<String>(), result.errors)
        // Every LearningPackKind has at least one pack.
        assertEquals(LearningPackKind.entries.toSet(), result.packs.map { it.kind }.toSet())
        val packs = result.packs.associateBy { it.id }

        // Manifest audio joins by item id, and legacy vocab audio (manifest in content/cards) by position.
        assertEquals("https://cdn.example/audio/si1.wav", packs.getValue("basics_tones").items.first { it.id == "tone_si1" }.audio?.url)
        assertEquals("https://cdn.example/audio/caa1siu1faan6.wav", packs.getValue("vocab_food").items[0].audio?.url)
        // The second vocab item has no audio entry.
        assertEquals(null, packs.getValue("vocab_food").items[1].audio)

        val line = packs.getValue("dialogues_cha_chaan_teng").items.first()
        // Expected order: primary text, secondary text, pronunciation, note, category.
        assertEquals(listOf("食咩呀？", "吃什么？", "sik6 me1 aa3", "伙计", "点餐"), listOf(line.primaryText, line.secondaryText, line.pronunciation, line.note, line.category))

        // One poetry file gives a pack per work, in file order through sortOrder.
        val poems = result.packs.filter { it.kind == LearningPackKind.Poetry }.sortedBy { it.sortOrder }
        assertEquals(listOf("poetry_jingyesi", "poetry_chunxiao"), poems.map { it.id })
        // Each poem pack holds one item. Its note carries the text line by line, and its
        // annotation carries each character with its jyutping.
        val work = poems.first().items.single()
        assertEquals("床前明月光，", work.note?.lines()?.first())
        assertEquals("床/cong4 前/cin4 明/ming4 月/jyut6 光/gwong1", work.annotation?.lines()?.first())
    }

    @Test
    fun manifestHashesMatchTheStubAudioFiles() {
        val reader = ContentAssetReader(context.assets)
        // Audio manifests can sit under either directory; only files ending in
        // _audio_manifest.json are kept.
        val items = (reader.listJsonFiles("content/basics") + reader.listJsonFiles("content/cards"))
            .filter { it.endsWith("_audio_manifest.json") }
            .flatMap { ContentPackParser().parseAudioManifest(reader.readText(it)).items }
        assertEquals(4, items.size)
        items.forEach { item ->
            val bytes = File("stubs/audio/" + item.url!!.substringAfterLast('/')).readBytes()
            val hex = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            // The URL is the assertion message, so a failure names the file.
            assertEquals(item.url, item.sha256, hex)
        }
    }

    @Test
    fun aMalformedFileLandsInErrorsWhileTheRestLoad() {
        // The temporary file is a zip with one asset under assets/, the layout an APK uses.
        val apk = File.createTempFile("broken", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("assets/content/cards/broken.json"))
            // Truncated JSON with the array left open.
            zip.write("""{"packId": "broken", "items": [""".toByteArray())
        }
        // The app's own assets plus one more file, through the framework's (hidden) asset paths.
        val assets = AssetManager().apply {
            addAssetPath(context.packageResourcePath)
            addAssetPath(apk.path)
        }

        val result = load(assets)
        // Exactly one error, and it names the broken file.
        assertEquals(1, result.errors.size)
        assertEquals(true, result.errors.single().startsWith("Cards parse failed (content/cards/broken.json)"))
        // The pack ids equal those of a normal load, so the broken file adds no pack and removes
        // none.
        assertEquals(load().packs.map { it.id }, result.packs.map { it.id })
    }

    @Test
    fun englishModePicksTheEnglishFields() {
        // isEnglish switches the parser to the English fields where they exist.
        val packs = load(parser = ContentPackParser(isEnglish = true)).packs.associateBy { it.id }
        val dialogues = packs.getValue("dialogues_cha_chaan_teng")
        val line = dialogues.items.first()
        assertEquals(listOf("At a cha chaan teng", "食咩呀？", "What would you like?", "Waiter", "Ordering"), listOf(dialogues.title, line.primaryText, line.secondaryText, line.note, line.category))
        val poem = packs.getValue("poetry_jingyesi")
        assertEquals(listOf("Quiet Night Thoughts", "Tang · Li Bai", "静夜思"), listOf(poem.title, poem.subtitle, poem.items.single().primaryText))

        // Without an English field the Chinese one stays.
        val card = ContentPackParser(isEnglish = true).parseCardsPack(
            "p.json",
            """{"packId": "p", "title": "标题", "items": [{"id": "a", "zh": "你好", "yue": "你好", "jyutping": "nei5 hou2"}]}""",
            emptyMap(),
        )
        assertEquals(listOf("标题", "你好"), listOf(card.title, card.items.single().secondaryText))
    }
}
