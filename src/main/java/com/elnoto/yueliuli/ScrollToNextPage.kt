/*
 * Suspends while the pager animates one page forward from its current page.
 */
package com.elnoto.yueliuli

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
