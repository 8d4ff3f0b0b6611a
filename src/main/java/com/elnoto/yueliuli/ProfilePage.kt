/*
 * Enumerates seven profile pages, from achievements through privacy.
 */
package com.elnoto.yueliuli

enum class ProfilePage {
    Achievements,
    Favorites,
    History,
    ReviewPlan,
    Feedback,
    About,
    Privacy,
}
