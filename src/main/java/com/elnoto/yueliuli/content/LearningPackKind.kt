/*
 * The six content kinds a LearningPack can be tagged with.
 */
package com.elnoto.yueliuli.content

enum class LearningPackKind {
    Basics,
    Cards,
    Dialogues,
    Phrases,
    Poetry,
    VocabFlash,
}
