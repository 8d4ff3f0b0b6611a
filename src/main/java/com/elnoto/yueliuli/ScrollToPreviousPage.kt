/*
 * Suspends while the pager animates one page back from its current page.
 */
package com.elnoto.yueliuli

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPreviousPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage - 1)
}
