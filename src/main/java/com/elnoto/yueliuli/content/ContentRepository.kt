/*
 * Loads every learning pack from bundled JSON assets into one sorted result. Each content kind has
 * a loader that lists a folder, reads each file through the asset reader and passes the text to
 * the parser. All loaders append to the same pack and error lists created in loadInitialPacks.
 * Audio manifests in a folder are read first into maps keyed by pack id, so each pack can look up
 * its audio once its id is parsed. A failing file adds a message and does not stop the remaining
 * files.
 */
package com.elnoto.yueliuli.content

class ContentRepository(
    private val assetReader: ContentAssetReader,
    private val parser: ContentPackParser = ContentPackParser()
) {
    /**
     * Loader order does not shape the pack list, since it is sorted before returning; errors stay
     * in the order they were added.
     */
    fun loadInitialPacks(): ContentLoadResult {
        val packs = mutableListOf<LearningPack>()
        val errors = mutableListOf<String>()

        loadBasicsPacks(packs, errors)
        loadCardsPacks(packs, errors)
        loadPhrasesPacks(packs, errors)
        loadDialoguesPacks(packs, errors)
        loadPoetryPacks(packs, errors)
        loadLegacyVocabPacks(packs, errors)

        // Kind is compared by its enum name as a string, not by declaration order, so kinds sort
        // alphabetically; packs of the same kind then sort by id.
        return ContentLoadResult(packs.sortedWith(compareBy<LearningPack> { it.kind.name }.thenBy { it.id }), errors)
    }

    private fun loadBasicsPacks(packs: MutableList<LearningPack>, errors: MutableList<String>) {
        // Built before the pack files so each pack can pick its audio by id; a manifest that fails
        // to parse only adds an error here.
        val audioByPackId = loadBasicsAudioManifestItems(errors)
        // Manifest files share the folder with pack files and are excluded so they are not parsed
        // as packs.
        assetReader.listJsonFiles("content/basics")
            .filterNot { it.endsWith("_audio_manifest.json") }
            .forEach { path ->
                runCatching {
                    val content = assetReader.readText(path)
                    // The id is parsed apart from the full pack so the matching audio map can be
                    // passed in; a pack with no manifest gets an empty map through orEmpty.
                    val packId = parser.parseBasicsPackId(content)
                    // Any exception from reading, id parsing or pack parsing lands in onFailure;
                    // the message falls back to the exception's simple class name when it has
                    // none.
                    parser.parseBasicsPack(path, content, audioByPackId[packId].orEmpty())
                }.onSuccess { packs.add(it) }.onFailure { error ->
                    errors.add("Basics parse failed ($path): ${error.message ?: error.javaClass.simpleName}")
                }
            }
    }

    /**
     * Cards, phrases and dialogues follow the same steps as basics, differing only in folder,
     * parser calls and error prefix.
     */
    private fun loadCardsPacks(packs: MutableList<LearningPack>, errors: MutableList<String>) {
        val audioByPackId = loadModuleAudioManifestItems("content/cards", errors)
        assetReader.listJsonFiles("content/cards")
            .filterNot { it.endsWith("_audio_manifest.json") }
            .forEach { path ->
                runCatching {
                    val content = assetReader.readText(path)
                    val packId = parser.parseCardsPackId(content)
                    parser.parseCardsPack(path, content, audioByPackId[packId].orEmpty())
                }.onSuccess { packs.add(it) }.onFailure { error ->
                    errors.add("Cards parse failed ($path): ${error.message ?: error.javaClass.simpleName}")
                }
            }
    }

    private fun loadPhrasesPacks(packs: MutableList<LearningPack>, errors: MutableList<String>) {
        val audioByPackId = loadModuleAudioManifestItems("content/phrases", errors)
        assetReader.listJsonFiles("content/phrases").filterNot { it.endsWith("_audio_manifest.json") }.forEach { path ->
            runCatching {
                val content = assetReader.readText(path)
                val packId = parser.parsePhrasesPackId(content)
                parser.parsePhrasesPack(path, content, audioByPackId[packId].orEmpty())
            }.onSuccess { packs.add(it) }.onFailure { error ->
                errors.add("Phrases parse failed ($path): ${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    private fun loadDialoguesPacks(packs: MutableList<LearningPack>, errors: MutableList<String>) {
        val audioByPackId = loadModuleAudioManifestItems("content/dialogues", errors)
        assetReader.listJsonFiles("content/dialogues").filterNot { it.endsWith("_audio_manifest.json") }.forEach { path ->
            runCatching {
                val content = assetReader.readText(path)
                val packId = parser.parseDialoguesPackId(content)
                parser.parseDialoguesPack(path, content, audioByPackId[packId].orEmpty())
            }.onSuccess { packs.add(it) }.onFailure { error ->
                errors.add("Dialogues parse failed ($path): ${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    private fun loadPoetryPacks(packs: MutableList<LearningPack>, errors: MutableList<String>) {
        // Poetry files are not filtered for manifests and get no audio; one file can yield several
        // packs, so addAll is used.
        assetReader.listJsonFiles("content/poetry").forEach { path ->
            runCatching {
                parser.parsePoetryLibrary(path, assetReader.readText(path))
            }.onSuccess { packs.addAll(it) }.onFailure { error ->
                errors.add("Poetry parse failed ($path): ${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    private fun loadLegacyVocabPacks(packs: MutableList<LearningPack>, errors: MutableList<String>) {
        // Legacy vocab audio comes from the manifests under content/cards, keyed by position
        // rather than item id.
        val audioByPackId = loadAudioManifestItems(errors)
        assetReader.listJsonFiles("vocab").forEach { path ->
            runCatching {
                val content = assetReader.readText(path)
                val packId = parser.parseLegacyVocabPackId(content)
                parser.parseLegacyVocabPack(path, content, audioByPackId[packId].orEmpty())
            }.onSuccess { packs.add(it) }.onFailure { error ->
                errors.add("Vocab parse failed ($path): ${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    // Legacy vocab audio is keyed by the item's position in the manifest.
    private fun loadAudioManifestItems(errors: MutableList<String>): Map<String, Map<Int, LearningAudio>> {
        // If two manifests name the same pack id, the one read later replaces the earlier map.
        val manifestsByPack = mutableMapOf<String, Map<Int, LearningAudio>>()
        assetReader.listJsonFiles("content/cards")
            .filter { it.endsWith("_audio_manifest.json") }
            .forEach { path ->
                runCatching {
                    parser.parseAudioManifest(assetReader.readText(path))
                }.onSuccess { manifest ->
                    manifestsByPack[manifest.packId] = manifest.items.mapIndexedNotNull { index, item ->
                        val url = item.url
                        // Items without a usable url are dropped, but the key stays the item's
                        // place in the full list: urls at items 0 and 2 with a blank at 1 give
                        // keys 0 and 2.
                        if (url.isNullOrBlank()) {
                            null
                        } else {
                            index to LearningAudio(null, url, item.objectKey, item.sha256)
                        }
                    }.toMap()
                }.onFailure { error ->
                    errors.add("Audio manifest parse failed ($path): ${error.message ?: error.javaClass.simpleName}")
                }
            }
        return manifestsByPack
    }

    /**
     * Same as the module loader, with "Basics" as the error prefix.
     */
    private fun loadBasicsAudioManifestItems(errors: MutableList<String>): Map<String, Map<String, LearningAudio>> =
        loadModuleAudioManifestItems("content/basics", errors, label = "Basics")

    /**
     * The label only prefixes error messages; cards, phrases and dialogues use the default.
     */
    private fun loadModuleAudioManifestItems(folder: String, errors: MutableList<String>, label: String = "Module"): Map<String, Map<String, LearningAudio>> {
        val manifestsByPack = mutableMapOf<String, Map<String, LearningAudio>>()
        assetReader.listJsonFiles(folder)
            .filter { it.endsWith("_audio_manifest.json") }
            .forEach { path ->
                runCatching {
                    // A manifest whose pack id was already seen replaces the earlier map.
                    parser.parseAudioManifest(assetReader.readText(path))
                }.onSuccess { manifest ->
                    manifestsByPack[manifest.packId] = manifest.items.mapNotNull { item ->
                        val itemId = item.itemId
                        val url = item.url
                        // Entries with a blank item id or url are skipped; if two entries share an
                        // item id, toMap keeps the later one.
                        if (itemId.isBlank() || url.isNullOrBlank()) {
                            null
                        } else {
                            itemId to LearningAudio(null, url, item.objectKey, item.sha256)
                        }
                    }.toMap()
                }.onFailure { error ->
                    errors.add("$label audio manifest parse failed ($path): ${error.message ?: error.javaClass.simpleName}")
                }
            }
        return manifestsByPack
    }
}
