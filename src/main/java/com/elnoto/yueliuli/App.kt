/*
 * Hosts the whole app as one composable: it builds the stores, players, reminder scheduler and
 * analytics once, collects their flows as state, and loads the content packs off the main thread,
 * showing only a placeholder until then. Navigation is plain state rather than a back stack: a
 * pack, a cards series, a library or a profile page, when set, replaces the tabbed home, and the
 * back handler clears them one at a time in a fixed order. The internal functions at the end are
 * the library actions: play an item, record where a pack was viewed, and toggle learned or
 * favorite marks, with items keyed as packId:itemId in the progress store.
 */
package com.elnoto.yueliuli

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnoto.yueliuli.analytics.RemoteAnalytics
import com.elnoto.yueliuli.audio.AndroidAudioPlayer
import com.elnoto.yueliuli.audio.AndroidSpeechPlayer
import com.elnoto.yueliuli.content.ContentLoadResult
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.content.LearningPackKind
import com.elnoto.yueliuli.progress.AchievementStore
import com.elnoto.yueliuli.progress.LearningStatsCalculator
import com.elnoto.yueliuli.progress.LocalLearningSettings
import com.elnoto.yueliuli.progress.ProgressStore
import com.elnoto.yueliuli.progress.TranslationUsage
import com.elnoto.yueliuli.reminder.LearningReminderScheduler
import com.elnoto.yueliuli.subscription.ActivationCodeRepository
import com.elnoto.yueliuli.subscription.SubscriptionConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Libraries the study tab opens over itself.
 */
private enum class StudyLibrary { Basics, Vocab, Cards, Phrases, Dialogues, Poetry }

/**
 * The whole app: stores, players and analytics are made once; the study tab's libraries, a cards
 * series and a pack open one over the other, and back closes the topmost.
 */
@Composable
fun App() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each collaborator is wrapped in remember, so recomposition reuses the same instance while
    // App stays composed; a fresh audio player would not carry the listener attached in the
    // DisposableEffect below.
    val progressStore = remember { ProgressStore(context) }
    val achievementStore = remember { AchievementStore(context) }
    val activationRepository = remember { ActivationCodeRepository(context) }
    val reminderScheduler = remember { LearningReminderScheduler(context) }
    val audioPlayer = remember { AndroidAudioPlayer(context) }
    val speechPlayer = remember { AndroidSpeechPlayer(context) }
    // Stays null until the repository's entitlement flow emits, so for the first frames the status
    // below is whatever currentStatus gives for no entitlement.
    val entitlement by activationRepository.entitlement.collectAsState(null)
    val subscriptionStatus = SubscriptionConfig.currentStatus(entitlement)
    // The analytics object is remembered once, so its tier provider lambda would otherwise keep
    // the status of the first composition; reading through rememberUpdatedState makes each call
    // see the latest status.
    val currentStatus by rememberUpdatedState(subscriptionStatus)
    val analytics = remember { RemoteAnalytics(context, membershipTierProvider = { currentStatus.membershipTier.name }) }

    // Each store flow starts from an empty or default value, so screens see no progress and
    // default settings until the first emission arrives.
    val learnedItems by progressStore.learnedItems.collectAsState(emptySet())
    val favoriteItems by progressStore.favoriteItems.collectAsState(emptySet())
    val progressIndices by progressStore.progressIndices.collectAsState(emptyMap())
    val recentPackIds by progressStore.recentPackIds.collectAsState(emptyList())
    val settings by progressStore.learningSettings.collectAsState(LocalLearningSettings())
    val recentlyUnlocked by achievementStore.recentlyUnlocked.collectAsState()

    // null while loading, then the success or failure of the pack load; the rendering below checks
    // these states before any navigation state.
    var loadResult by remember { mutableStateOf<Result<ContentLoadResult>?>(null) }
    // "" means no message; players and screens write errors here.
    val playbackMessage = remember { mutableStateOf("") }
    var selectedTab by remember { mutableStateOf(HomeTab.Study) }
    // These four nullable values stack over the home tabs; when several are set, the rendering
    // shows the pack first, then the series, then a library, then a profile page.
    var openLibrary by remember { mutableStateOf<StudyLibrary?>(null) }
    var openSeries by remember { mutableStateOf<CardsSeriesUi?>(null) }
    var openPack by remember { mutableStateOf<LearningPack?>(null) }
    var showUpgradeSheet by remember { mutableStateOf(false) }
    var profilePage by remember { mutableStateOf<ProfilePage?>(null) }

    // Runs once when App enters the composition: the startup report goes first, then the packs
    // load, and the activation status is refreshed only after the load returns.
    LaunchedEffect(Unit) {
        analytics.reportStartup()
        // Packs are parsed once, in the saved display language, so the saved settings are read first.
        val savedSettings = mutableStateOf(progressStore.learningSettings.first())
        // The loading block runs on the IO dispatcher with the settings read just above; once
        // withContext returns, its Result is stored and the screen leaves the placeholder.
        loadResult = withContext(Dispatchers.IO, LoadInitialPacksLambda(context, savedSettings))
        activationRepository.refreshStatus()
    }
    // Connects both error paths of the audio player to playbackMessage, the listener object and
    // the error callback; the effect's cleanup is whatever PlayerDisposableEffect returns for this
    // same listener and these players, run when App leaves the composition.
    DisposableEffect(Unit) {
        val listener = PlaybackErrorListener(playbackMessage)
        audioPlayer.addListener(listener)
        audioPlayer.setOnErrorListener { playbackMessage.value = it }
        PlayerDisposableEffect(audioPlayer, listener, speechPlayer)
    }
    // Empty while loading or after a failed load, so the lambdas and counts derived from it then
    // yield empty lists or zero.
    val packs = loadResult?.getOrNull()?.packs.orEmpty()
    // Filters again on every call, so each use sees the current packs without a remembered copy.
    val packsOf = { kind: LearningPackKind -> packs.filter { it.kind == kind } }
    // Counts learned keys whose part before the first colon is a vocab flash pack id; e.g. keys
    // vocab_food:a, vocab_food:b and basics_tones:c give 2 when vocab_food is a vocab flash pack.
    // A key with no colon is compared whole.
    val vocabLearned = { learnedItems.count { it.substringBefore(':') in packsOf(LearningPackKind.VocabFlash).map { p -> p.id } } }
    // 0 leaves the stored best pronunciation score as it is; a scored practice passes its score.
    LaunchedEffect(learnedItems, packs) { achievementStore.checkAndUnlock(learnedItems, vocabLearned(), 0) }

    // Closes one layer per press, in the order pack, series, profile page, library. The else
    // branch only runs with a library open, because the BackHandler below is disabled when all
    // four are null and system back then falls through to the default handling.
    val back: () -> Unit = {
        when {
            openPack != null -> openPack = null
            openSeries != null -> openSeries = null
            profilePage != null -> profilePage = null
            else -> openLibrary = null
        }
    }
    // Shared by the libraries, the study tab and the profile pages, so any of them opens a pack by
    // setting openPack, which outranks every screen except the two load states.
    val openPackClick = { pack: LearningPack -> openPack = pack }
    // Picked from the saved display language and provided through LocalAppCopy, so changing that
    // setting recomposes the screens that read it with the other language.
    val copy = AppCopy.forLanguage(settings.displayLanguage)
    CompositionLocalProvider(LocalAppCopy provides copy) {
        Box(Modifier.fillMaxSize().background(YueTheme.dreamyBackground())) {
            DreamyDecorations()
            BackHandler(enabled = openPack != null || openSeries != null || openLibrary != null || profilePage != null, onBack = back)
            // Copied to locals because delegated state cannot be smart-cast; after the null checks
            // in the when, result, series and pack can be used as non-null.
            val result = loadResult
            val series = openSeries
            val pack = openPack
            when {
                result == null -> PlaceholderScreen(copy.loadingLocalContent)
                // The localized failure label is followed by the exception's message.
                result.isFailure -> PlaceholderScreen("${copy.contentLoadFailed}: ${result.exceptionOrNull()?.message}")
                // The empty message is passed as null and a null written back becomes empty,
                // keeping "" as the only no-message value; the trailing lambda forwards a practice
                // score to the achievement check.
                pack != null -> PackDetail(
                    pack, back, learnedItems, favoriteItems, settings, progressStore, reminderScheduler, audioPlayer, speechPlayer,
                    playbackMessage.value.ifEmpty { null }, { playbackMessage.value = it.orEmpty() }, { audioPlayer.play(it) }, analytics,
                ) { achievementStore.checkAndUnlock(learnedItems, vocabLearned(), it) }
                // A series opened from the cards library; its item actions share the app's scope,
                // progress store, analytics and playbackMessage, and onFocusOpened does nothing
                // here.
                series != null -> CardsSeriesDetailScreen(
                    series, learnedItems, favoriteItems, settings, playbackMessage.value.ifEmpty { null }, back,
                    onPlayItem = PlayLibraryItemReference(audioPlayer, speechPlayer, analytics, playbackMessage),
                    onToggleLearned = ToggleLibraryLearnedReference(scope, analytics, progressStore),
                    onToggleFavorite = ToggleLibraryFavoriteReference(scope, analytics, progressStore),
                    onItemViewed = RecordLibraryItemViewedReference(scope, progressStore),
                    onFocusOpened = {},
                    onPracticeScored = { achievementStore.checkAndUnlock(learnedItems, vocabLearned(), it) },
                )
                // Series are rebuilt from the cards packs on each composition; choosing one sets
                // openSeries, which then outranks this library.
                openLibrary == StudyLibrary.Cards -> CardsSeriesLibraryScreen(
                    buildCardsSeries(packsOf(LearningPackKind.Cards), copy.cardsSubtitle), learnedItems, back,
                ) { openSeries = it }
                // Phrases and dialogues share one library screen and differ only by title,
                // subtitle and pack kind.
                openLibrary == StudyLibrary.Phrases -> ModulePackLibraryScreen(
                    copy.phrasesTitle, copy.phrasesSubtitle, packsOf(LearningPackKind.Phrases), learnedItems, back, openPackClick,
                )
                openLibrary == StudyLibrary.Dialogues -> ModulePackLibraryScreen(
                    copy.dialoguesTitle, copy.dialoguesSubtitle, packsOf(LearningPackKind.Dialogues), learnedItems, back, openPackClick,
                )
                openLibrary == StudyLibrary.Poetry -> PoetryLibraryScreen(packsOf(LearningPackKind.Poetry), back, openPackClick)
                openLibrary == StudyLibrary.Basics -> BasicsPathScreen(packsOf(LearningPackKind.Basics), learnedItems, back, openPackClick)
                openLibrary == StudyLibrary.Vocab -> VocabLibraryScreen(packsOf(LearningPackKind.VocabFlash), learnedItems, back, openPackClick)
                // Reached only when no pack, series or library is open; the !! is needed because
                // profilePage is delegated state, and this branch's condition has just checked it.
                profilePage != null -> ProfilePageScreen(
                    profilePage!!, packs, learnedItems, favoriteItems, progressIndices, recentPackIds, settings, achievementStore,
                    activationRepository, back, openPackClick,
                )
                else -> {
                    // Reached only with a successful load and nothing open, so result.getOrThrow()
                    // in these branches cannot throw.
                    when (selectedTab) {
                        HomeTab.Study -> StudyTabScreen(
                            result = result.getOrThrow(),
                            learnedItems = learnedItems,
                            progressIndices = progressIndices,
                            hasStudiedToday = progressStore.studiedToday.collectAsState(false).value,
                            favoriteItems = favoriteItems,
                            learningSettings = settings,
                            stats = LearningStatsCalculator.calculate(packs, learnedItems),
                            cardsCount = packsOf(LearningPackKind.Cards).size,
                            vocabCount = packsOf(LearningPackKind.VocabFlash).size,
                            subscriptionMessage = subscriptionStatus.statusMessage,
                            continuePacks = recentPackIds.mapNotNull { id -> packs.find { it.id == id } },
                            cardsPacks = packsOf(LearningPackKind.Cards),
                            onBasicsClick = { openLibrary = StudyLibrary.Basics },
                            onCardsLibraryClick = { openLibrary = StudyLibrary.Cards },
                            onPhrasesLibraryClick = { openLibrary = StudyLibrary.Phrases },
                            onDialoguesLibraryClick = { openLibrary = StudyLibrary.Dialogues },
                            onVocabLibraryClick = { openLibrary = StudyLibrary.Vocab },
                            onPoetryLibraryClick = { openLibrary = StudyLibrary.Poetry },
                            onPackClick = openPackClick,
                            onDailyQuotePlay = { playbackMessage.value = speechPlayer.play(it).orEmpty() },
                        )
                        // Translation usage is collected only while this tab shows; the tab's
                        // callback opens the upgrade sheet.
                        HomeTab.Translation -> TranslationTabScreen(
                            progressStore, progressStore.translationUsage.collectAsState(TranslationUsage()).value, subscriptionStatus, settings,
                        ) { showUpgradeSheet = true }
                        HomeTab.Profile -> ProfileTabScreen(
                            result.getOrThrow(), learnedItems, progressIndices, settings, subscriptionStatus, progressStore, reminderScheduler,
                            { profilePage = it }, { showUpgradeSheet = true },
                        )
                    }
                    // Drawn last inside the Box, so it sits over the tab content at the bottom
                    // edge, above the navigation bar inset.
                    YueBottomTabBar(
                        selectedTab,
                        { selectedTab = it },
                        Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp),
                    )
                }
            }
        }
        // Placed outside the Box but inside the provider, so it covers whatever screen is current
        // and still reads the app copy.
        if (showUpgradeSheet) {
            // The redeem action is built with the status of this composition;
            // onContactSupportClicked does nothing here.
            OfficialUpgradeSheet(
                subscriptionStatus,
                activationRepository.supportContactLabel(),
                activationRepository.supportContactValue(),
                activationRepository.supportContactUrl(),
                onDismiss = { showUpgradeSheet = false },
                onContactSupportClicked = {},
                onRedeemCode = RedeemActivationCodeLambda(analytics, subscriptionStatus, activationRepository),
            )
        }
        // Shown while the store holds newly unlocked achievements, one per line with emoji and
        // title in the copy's language; OK or dismissing clears the list and so hides the dialog.
        if (recentlyUnlocked.isNotEmpty()) {
            AlertDialog(
                onDismissRequest = achievementStore::clearRecentlyUnlocked,
                confirmButton = { TextButton(onClick = achievementStore::clearRecentlyUnlocked) { Text("OK") } },
                text = {
                    Text(
                        recentlyUnlocked.joinToString("\n") { "${it.id.emoji} ${if (copy.language.isEnglish) it.id.titleEn else it.id.title}" },
                    )
                },
            )
        }
    }
}

/**
 * A screen that shows only its title, for the loading and load-failure states.
 */
@Composable
private fun PlaceholderScreen(title: String) {
    // Padded below the status bar so the text is not drawn under it.
    Text(title, Modifier.statusBarsPadding().padding(20.dp), color = YueTheme.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
}

/**
 * Plays a library item and records the outcome. audioPlayer.play reports success as a Boolean and
 * speechPlayer.play returns an error text or null, so after the fallback an empty message means
 * something played. Example: an item without audio whose speech succeeds clears the message; a
 * recording that fails and speech that also fails leaves the speech error.
 */
internal fun playLibraryItem(
    audioPlayer: AndroidAudioPlayer,
    speechPlayer: AndroidSpeechPlayer,
    analytics: RemoteAnalytics,
    playbackMessage: MutableState<String>,
    item: LearningItem,
) {
    // The recording plays when the item has one; otherwise the text is spoken and a speech failure
    // becomes the shared message.
    val audio = item.audio
    playbackMessage.value = if (audio != null && audioPlayer.play(audio)) "" else speechPlayer.play(item.primaryText).orEmpty()
    // The event is chosen from the message just written, so a spoken fallback also counts as
    // audio_played.
    analytics.track(if (playbackMessage.value.isEmpty()) "audio_played" else "audio_missing", mapOf("item_id" to item.id))
}

/**
 * Stores the item's position in its pack as the pack's progress index without waiting;
 * indexOfFirst gives -1 when the item id is not in pack.items.
 */
internal fun recordLibraryItemViewed(scope: CoroutineScope, progressStore: ProgressStore, pack: LearningPack, item: LearningItem) {
    scope.launch { progressStore.updateProgressIndex(pack.id, pack.items.indexOfFirst { it.id == item.id }) }
}

/**
 * Marks or unmarks an item as learned under the key packId:itemId, the same form that vocabLearned
 * and the library screens read; the analytics event carries only the item id and the new value.
 */
internal fun toggleLibraryLearned(
    scope: CoroutineScope,
    analytics: RemoteAnalytics,
    progressStore: ProgressStore,
    pack: LearningPack,
    item: LearningItem,
    shouldLearn: Boolean,
) {
    // The event is tracked only after the store call returns inside the coroutine; neither runs if
    // the scope is cancelled first.
    scope.launch {
        progressStore.setLearned("${pack.id}:${item.id}", shouldLearn)
        analytics.track("learned_toggled", mapOf("item_id" to item.id, "learned" to shouldLearn.toString()))
    }
}

/**
 * Same flow as toggleLibraryLearned, for favorites under the same packId:itemId key.
 */
internal fun toggleLibraryFavorite(
    scope: CoroutineScope,
    analytics: RemoteAnalytics,
    progressStore: ProgressStore,
    pack: LearningPack,
    item: LearningItem,
    shouldFavorite: Boolean,
) {
    scope.launch {
        progressStore.setFavorite("${pack.id}:${item.id}", shouldFavorite)
        analytics.track("favorite_toggled", mapOf("item_id" to item.id, "favorite" to shouldFavorite.toString()))
    }
}
