package com.elnoto.yueliuli.practice

/** Where the speech recognizer stands: waiting, hearing the learner, or turning speech into text. */
enum class PracticeRecognizerState {
    Idle,
    Listening,
    Processing,
}
