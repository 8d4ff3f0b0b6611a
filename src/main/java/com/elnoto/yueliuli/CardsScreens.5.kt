package com.elnoto.yueliuli

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.practice.AndroidSpeechPracticeRecognizer
import com.elnoto.yueliuli.practice.PracticeRecognizerState
import com.elnoto.yueliuli.practice.PronunciationScore

// 下面是一组小状态读写辅助函数。
// 它们看起来很零碎，但能让调用处更清楚地表达“读取/更新界面状态”的动作。
private fun readFocusedIndex(focusedIndex: MutableState<Int?>) = focusedIndex.value

/**
 * These wrappers only read or write value; Compose recomposition follows from the MutableState
 * write itself.
 */
private fun writeFocusedIndex(focusedIndex: MutableState<Int?>, value: Int?) {
    focusedIndex.value = value
}

private fun readPracticeMessage(practiceMessage: MutableState<String?>) = practiceMessage.value

private fun writePracticeMessage(practiceMessage: MutableState<String?>, message: String?) {
    practiceMessage.value = message
}

private fun readPracticeState(practiceState: MutableState<PracticeRecognizerState>) = practiceState.value

private fun writePracticeState(
    practiceState: MutableState<PracticeRecognizerState>,
    state: PracticeRecognizerState,
) {
    practiceState.value = state
}

private fun readActivePracticeItem(activePracticeItem: MutableState<LearningItem?>) =
    activePracticeItem.value

private fun writeActivePracticeItem(
    activePracticeItem: MutableState<LearningItem?>,
    item: LearningItem?,
) {
    activePracticeItem.value = item
}

private fun readPracticeScore(practiceScore: MutableState<PronunciationScore?>) =
    practiceScore.value

private fun writePracticeScore(
    practiceScore: MutableState<PronunciationScore?>,
    score: PronunciationScore?,
) {
    practiceScore.value = score
}

// 麦克风授权回调：
// - 授权成功 -> 继续启动识别
// - 授权失败 -> 给出系统设置引导
private fun onMicrophonePermissionResult(
    practiceRecognizer: AndroidSpeechPracticeRecognizer,
    activePracticeItem: MutableState<LearningItem?>,
    practiceState: MutableState<PracticeRecognizerState>,
    practiceMessage: MutableState<String?>,
    granted: Boolean,
) {
    if (granted) {
        // The item comes from state rather than a parameter because this runs later, from the
        // permission callback, and may be null.
        val item = readActivePracticeItem(activePracticeItem)
        // State is set to Listening before start so that a second tap during recognition takes the
        // stop path.
        writePracticeState(practiceState, PracticeRecognizerState.Listening)
        practiceRecognizer.start(
            targetText = item?.primaryText,
            hints = listOfNotNull(item?.primaryText, item?.pronunciation),
        )
    } else {
        writePracticeMessage(
            practiceMessage,
            "需要麦克风权限才能进行跟读练习，请在系统设置中开启麦克风权限后重试。",
        )
        // Idle is restored so the button can be tapped again after denial.
        writePracticeState(practiceState, PracticeRecognizerState.Idle)
    }
}

// 练习按钮的统一入口：
// 把设备可用性、权限检查、UI 反馈和识别启动都集中在这里处理。
private fun startPractice(
    practiceRecognizer: AndroidSpeechPracticeRecognizer,
    context: Context,
    microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    activePracticeItem: MutableState<LearningItem?>,
    practiceState: MutableState<PracticeRecognizerState>,
    practiceMessage: MutableState<String?>,
    practiceScore: MutableState<PronunciationScore?>,
    item: LearningItem,
) {
    // The item is recorded before the Listening check, so tapping a card while listening still
    // makes it the active item even though this call only stops the recognizer.
    writeActivePracticeItem(activePracticeItem, item)
    if (readPracticeState(practiceState) == PracticeRecognizerState.Listening) {
        // Tapping again while listening acts as a stop toggle; the message and score are left as
        // they are.
        practiceRecognizer.stop()
        return
    }

    // Old feedback is cleared before any availability or permission check, so a failed start shows
    // only its own message.
    writePracticeMessage(practiceMessage, null)
    writePracticeScore(practiceScore, null)

    if (!practiceRecognizer.isAvailable) {
        writePracticeMessage(
            practiceMessage,
            "当前设备没有可用的语音识别服务。\n请先到系统设置开启语音输入/语音识别服务后重试。",
        )
        writePracticeState(practiceState, PracticeRecognizerState.Idle)
        return
    }

    val hasPermission = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED

    if (hasPermission) {
        writePracticeState(practiceState, PracticeRecognizerState.Listening)
        practiceRecognizer.start(
            targetText = item.primaryText,
            hints = listOf(item.primaryText, item.pronunciation),
        )
    } else {
        // Recognition does not start here; onMicrophonePermissionResult starts it once the user
        // answers, reading the item saved above.
        microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}
