/*
 * Builds a scrolling form column that fills the screen, keeps its viewport above the keyboard and
 * navigation bar, and ends with blank space so the last field can scroll clear of the keyboard.
 * The other two helpers work with it: a field inside the column gets a remembered requester and a
 * coroutine scope through scrollIntoViewOnFocus, and on focus it asks its scrolling parent to
 * reveal it.
 */
package ru.gallara.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Универсальный скролл-контейнер формы: отступы под IME и панель навигации, отступ снизу для последнего поля над клавиатурой.
 */
@Composable
fun ScrollableFormColumn(
    modifier: Modifier = Modifier,
    bottomSpacing: Dp = 220.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    val scroll = rememberScrollState()
    // The insets padding sits before verticalScroll, so the visible viewport itself shrinks. The
    // 24.dp padding sits after it, so it scrolls along with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .imePadding()
            .navigationBarsPadding()
            .verticalScroll(scroll)
            .padding(horizontal = 24.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.Start
    ) {
        content()
        // With the default of 220.dp, even the last field can be scrolled above the keyboard.
        // Passing 0.dp removes this space.
        Spacer(Modifier.height(bottomSpacing))
    }
}

@Composable
fun rememberBringIntoViewRequester(): BringIntoViewRequester = remember { BringIntoViewRequester() }

/**
 * bringIntoView is a suspend call, so each focus gain launches it in the given scope.
 */
fun Modifier.scrollIntoViewOnFocus(
    requester: BringIntoViewRequester,
    scope: CoroutineScope
): Modifier = this
    .bringIntoViewRequester(requester)
    .onFocusEvent { state ->
        if (state.isFocused) {
            scope.launch { requester.bringIntoView() }
        }
    }
