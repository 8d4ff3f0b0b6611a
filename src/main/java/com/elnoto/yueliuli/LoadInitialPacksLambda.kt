/*
 * Loads the first content packs from the app's bundled assets, with parsing chosen by the current
 * display language.
 */
package com.elnoto.yueliuli

import android.content.Context

import androidx.compose.runtime.State

import com.elnoto.yueliuli.content.ContentAssetReader
import com.elnoto.yueliuli.content.ContentLoadResult
import com.elnoto.yueliuli.content.ContentPackParser
import com.elnoto.yueliuli.content.ContentRepository
import com.elnoto.yueliuli.progress.LocalLearningSettings

import kotlinx.coroutines.CoroutineScope

class LoadInitialPacksLambda(
    private val context: Context,
    private val learningSettings: State<LocalLearningSettings>,
) : suspend (CoroutineScope) -> Result<ContentLoadResult> {
    /**
     * Reads the language once, when the call starts. A language change made later does not
     * re-parse packs that are already loaded. runCatching turns any exception from reading,
     * parsing or loading into a failed Result.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<ContentLoadResult> = runCatching {
        // A fresh reader, parser and repository are built on every call, and none of them is kept
        // between loads.
        val assetReader = ContentAssetReader(context.assets)
        val parser = ContentPackParser(
            learningSettings.value.displayLanguage.isEnglish,
        )
        ContentRepository(assetReader, parser).loadInitialPacks()
    }
}
