package com.elnoto.yueliuli.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Turns the bundled JSON files into learning packs. With [isEnglish], meanings and titles come from
 * the *En fields where the JSON has them; the Cantonese and jyutping stay as they are.
 */
class ContentPackParser(
    private val isEnglish: Boolean = false,
) {
    private val json = Json { ignoreUnknownKeys = true }

    fun parseBasicsPackId(content: String): String = parsePackId(content)

    fun parseCardsPackId(content: String): String = parsePackId(content)

    fun parsePhrasesPackId(content: String): String = parsePackId(content)

    fun parseDialoguesPackId(content: String): String = parsePackId(content)

    fun parseLegacyVocabPackId(content: String): String = parsePackId(content)

    fun parseBasicsPack(path: String, content: String, audioByItemId: Map<String, LearningAudio>): LearningPack {
        val pack = json.decodeFromString<JsonPack<JsonBasicsSection>>(content)
        return pack.toLearningPack(LearningPackKind.Basics, path, pack.items.flatMap { section ->
            section.rows.flatMap { row ->
                row.items.map { item ->
                    LearningItem(
                        id = item.id,
                        primaryText = item.zhChar,
                        secondaryText = text(item.glossZh, item.glossEn),
                        pronunciation = item.jyutping,
                        category = text(section.sectionTitle, section.sectionTitleEn),
                        note = text(row.rowTitle, row.rowTitleEn),
                        audio = audioByItemId[item.id],
                    )
                }
            }
        })
    }

    fun parseCardsPack(path: String, content: String, audioByItemId: Map<String, LearningAudio>): LearningPack {
        val pack = json.decodeFromString<JsonPack<JsonCardItem>>(content)
        return pack.toLearningPack(LearningPackKind.Cards, path, pack.items.map { item ->
            LearningItem(
                id = item.id,
                primaryText = item.yue,
                secondaryText = text(item.zh, item.en),
                pronunciation = item.jyutping,
                category = item.category?.let { text(it, item.categoryEn) },
                note = item.note?.let { text(it, item.noteEn) },
                audio = audioByItemId[item.id] ?: item.audio?.let { LearningAudio(it.assetName, it.url, it.objectKey, it.sha256) },
            )
        })
    }

    fun parsePhrasesPack(path: String, content: String, audioByItemId: Map<String, LearningAudio>): LearningPack {
        val pack = json.decodeFromString<JsonPack<JsonPhrasesSection>>(content)
        return pack.toLearningPack(LearningPackKind.Phrases, path, pack.items.flatMap { section ->
            section.lines.map { line ->
                LearningItem(
                    id = line.id,
                    primaryText = line.yue,
                    secondaryText = text(line.zh, line.en),
                    pronunciation = line.jyutping,
                    category = text(section.sectionTitle, section.sectionTitleEn),
                    note = line.speaker?.let { text(it, line.speakerEn) },
                    audio = audioByItemId[line.id],
                )
            }
        })
    }

    fun parseDialoguesPack(path: String, content: String, audioByItemId: Map<String, LearningAudio>): LearningPack {
        val pack = json.decodeFromString<JsonPack<JsonDialoguesSection>>(content)
        return pack.toLearningPack(LearningPackKind.Dialogues, path, pack.items.flatMap { section ->
            section.lines.map { line ->
                LearningItem(
                    id = line.id,
                    primaryText = line.yue,
                    secondaryText = text(line.zh, line.en),
                    pronunciation = line.jyutping,
                    category = text(section.sectionTitle, section.sectionTitleEn),
                    note = text(line.speaker, line.speakerEn),
                    audio = audioByItemId[line.id],
                )
            }
        })
    }

    // Legacy vocab items carry no id, so an item's position is its id, as it is its audio key.
    fun parseLegacyVocabPack(path: String, content: String, audioByIndex: Map<Int, LearningAudio>): LearningPack {
        val pack = json.decodeFromString<JsonPack<LegacyVocabItem>>(content)
        return pack.toLearningPack(LearningPackKind.VocabFlash, path, pack.items.mapIndexed { index, item ->
            LearningItem(
                id = index.toString(),
                primaryText = item.cantoneseWord,
                secondaryText = text(item.mandarin, item.english),
                pronunciation = item.jyutping,
                category = null,
                note = null,
                emoji = item.emoji,
                audio = audioByIndex[index],
            )
        })
    }

    /**
     * The file is a JSON array of works; each work becomes a pack of its own holding one item, and
     * the array order becomes the packs' sortOrder. Audio file names are asset paths.
     */
    fun parsePoetryLibrary(path: String, content: String): List<LearningPack> =
        json.decodeFromString<List<PoetryWork>>(content).mapIndexed { index, work ->
            LearningPack(
                id = work.id,
                kind = LearningPackKind.Poetry,
                title = text(work.title, work.titleEn),
                subtitle = "${text(work.dynasty, work.dynastyEn)} · ${text(work.author, work.authorEn)}",
                description = null,
                sourcePath = path,
                items = listOf(
                    LearningItem(
                        id = work.id,
                        primaryText = work.title,
                        secondaryText = text(work.excerpt, work.excerptEn),
                        pronunciation = "",
                        category = null,
                        note = work.lines.joinToString("\n"),
                        audio = work.localAudioFileName?.let(::assetAudio),
                        annotation = work.annotatedLines?.joinToString("\n") { tokens ->
                            tokens.joinToString(" ") { "${it.text}/${it.jyutping}" }
                        },
                        lineAudios = work.lineAudioFileNames?.map(::assetAudio),
                    ),
                ),
                sortOrder = index,
            )
        }

    fun parseAudioManifest(content: String): AudioManifest = json.decodeFromString(content)

    private fun parsePackId(content: String): String = json.decodeFromString<JsonPackId>(content).packId

    private fun text(zh: String, en: String?): String = if (isEnglish && en != null) en else zh

    private fun assetAudio(fileName: String): LearningAudio = LearningAudio(fileName, "asset:///$fileName", null, null)

    private fun JsonPack<*>.toLearningPack(kind: LearningPackKind, path: String, items: List<LearningItem>): LearningPack =
        LearningPack(
            id = packId,
            kind = kind,
            title = text(title, titleEn),
            subtitle = subtitle?.let { text(it, subtitleEn) },
            description = description?.let { text(it, descriptionEn) },
            sourcePath = path,
            items = items,
        )
}

@Serializable
private class JsonPackId(val packId: String)

/**
 * One pack file: the pack's texts and its entries, which are sections for basics, phrases and
 * dialogues, and single items for cards and legacy vocab.
 */
@Serializable
private class JsonPack<T>(
    val packId: String,
    val title: String,
    val titleEn: String? = null,
    val subtitle: String? = null,
    val subtitleEn: String? = null,
    val description: String? = null,
    val descriptionEn: String? = null,
    val items: List<T>,
)
