package com.elnoto.yueliuli

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.practice.AndroidSpeechPracticeRecognizer
import com.elnoto.yueliuli.progress.LocalLearningSettings

@Composable
fun CardsSeriesDetailScreen(
    series: CardsSeriesUi,
    seriesItems: List<Pair<LearningPack, LearningItem>>,
    copy: AppCopy,
    learnedCount: Int,
    learnedItems: Set<String>,
    learningSettings: LocalLearningSettings,
    onBack: () -> Unit,
    onItemViewed: (LearningPack, LearningItem) -> Unit,
    onFocusOpened: (Int) -> Unit,
    onFavorite: (LearningPack, LearningItem) -> Unit
) {
    // Remembered by gradient, so the brush is rebuilt only when the series colours change, not on
    // every recomposition.
    val seriesBrush = remember(series.gradient) {
        seriesUiGradient(series.gradient, YueTheme.seriesGradient)
    }
    // Recomputed when the theme switches between light and dark as well as when the series brush
    // changes.
    val adaptedSeriesGradient = remember(seriesBrush, YueTheme.isDark) {
        adaptedVoicePaletteGradient(seriesBrush, YueTheme.isDark)
    }
    val context = LocalContext.current
    var practiceState by remember { mutableStateOf<Any?>(null) }
    var practiceMessage by remember { mutableStateOf<String?>(null) }
    var practiceScore by remember { mutableStateOf<PronunciationScore?>(null) }
    var activePracticeItem by remember { mutableStateOf<LearningItem?>(null) }
    // One recognizer per context, released when it leaves composition so it does not keep running
    // after the screen is gone.
    val practiceRecognizer = remember(context) { AndroidSpeechPracticeRecognizer(context) }
    DisposableEffect(practiceRecognizer) {
        onDispose { practiceRecognizer.shutdown() }
    }
    val microphonePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // The launcher result arrives after the request, so the item is read from state as it
            // is then; if practice was cleared meanwhile, nothing starts.
            val item = activePracticeItem
            if (item != null) {
                practiceRecognizer.start(item) { score -> practiceScore = score }
            }
        } else {
            // A refusal drops the whole practice session, leaving only the message explaining why
            // nothing was recorded.
            practiceState = null
            practiceMessage = copy.practiceNoPermission
            practiceScore = null
            activePracticeItem = null
        }
    }
    var focusedIndex by remember { mutableStateOf<Int?>(null) }

    // Asks for the microphone first when it has not been granted yet.
    fun startPractice(item: LearningItem) {
        // The item is stored before any permission request, because the launcher callback can only
        // find out what to practise from this state.
        activePracticeItem = item
        // Earlier state, message and score are cleared first so a retry never shows the previous
        // result while the new attempt runs.
        practiceState = null
        practiceMessage = null
        practiceScore = null
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        practiceRecognizer.start(item) { score -> practiceScore = score }
    }

    Box(modifier = Modifier.fillMaxSize().background(brush = YueTheme.background)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content@{
                item {
                    NavPill(copy.seriesBack, onBack)
                    Spacer(modifier = Modifier.height(14.dp))
                    AppCard(
                        modifier = Modifier.fillMaxWidth(),
                        cornerRadius = 28,
                        brush = Brush.linearGradient(adaptedSeriesGradient)
                    ) {
                        Column(
                            modifier = Modifier.padding(22.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(text = series.emoji, fontSize = 36.sp)
                            Text(
                                text = series.title,
                                color = YueTheme.text,
                                fontSize = 34.sp,
                                fontWeight = FontWeight.Black
                            )
                            Text(
                                text = series.subtitle,
                                color = YueTheme.mutedText,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Text(
                                text = copy.itemCountLearned(series.itemCount, learnedCount),
                                color = YueTheme.primary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Black
                            )
                            LinearProgressIndicator(
                                progress = remember(series, learnedCount) {
                                    {
                                        // A series with no items shows an empty bar instead of
                                        // dividing by zero; the lambda form lets the indicator
                                        // read the fraction at draw time.
                                        if (series.itemCount == 0) 0f else (learnedCount.toFloat() / series.itemCount)
                                    }
                                },
                                modifier = Modifier.fillMaxWidth().height(7.dp).clip(RoundedCornerShape(999.dp)),
                                color = YueTheme.primary,
                                trackColor = Color(0x1F000000)
                            )
                            // The button is enabled from the packs, while the click checks the
                            // items, so a series with packs but no items gives a button that does
                            // nothing.
                            VocabActionPill(
                                label = copy.startLearning,
                                primary = true,
                                enabled = series.packs.isNotEmpty(),
                                modifier = Modifier.fillMaxWidth(),
                                onClick = {
                                    if (seriesItems.isNotEmpty()) {
                                        // Start always opens the first entry of the flattened
                                        // list, so focus index 0 matches the item reported as
                                        // viewed.
                                        val first = seriesItems.first()
                                        onItemViewed(first.first, first.second)
                                        focusedIndex = 0
                                        onFocusOpened(0)
                                    }
                                }
                            )
                        }
                    }
                }
                item {
                    Text(
                        text = copy.seriesContent,
                        color = YueTheme.text,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black
                    )
                }
                // Pack and item id together, so equal item ids from different packs stay apart.
                items(seriesItems, key = { (pack, item) -> "${pack.id}:${item.id}" }) { (pack, item) ->
                    val index = seriesItems.indexOf(pack to item)
                    CardsSeriesItemCard(
                        item = item,
                        learned = item.id in learnedItems,
                        learningSettings = learningSettings,
                        onClick = {
                            onItemViewed(pack, item)
                            focusedIndex = index
                            onFocusOpened(index)
                        }
                    )
                }
            }
        )
        // Back ends practice only while a practice state is set; otherwise it goes on to the
        // normal back handling, such as onBack.
        BackHandler(enabled = practiceState != null) {
            practiceState = null
            practiceMessage = null
            practiceScore = null
            activePracticeItem = null
        }
        // Retry clears the score and goes through startPractice again, so a permission revoked in
        // the meantime is asked for once more.
        PracticeOverlay(copy, practiceState, practiceMessage, practiceScore, activePracticeItem) {
            practiceScore = null
            val item = activePracticeItem
            if (item != null) {
                startPractice(item)
            }
        }
    }
}
