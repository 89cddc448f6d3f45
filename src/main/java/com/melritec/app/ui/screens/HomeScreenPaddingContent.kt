/*
 * Renders the home screen's scrolling body as one lazy column whose items depend on the selected
 * tab index. Callbacks and state holders are captured at construction and handed down to child
 * composables, and the content is drawn by calling the instance with the outer padding. Tab 2
 * shows preferences and a menu, tab 0 shows a featured world and a picker, and any other value
 * shows a search field above a two-per-row filtered grid. Because invoke reads the tab, query and
 * worlds state, changes to any of them recompose the column.
 */
package com.melritec.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melritec.app.models.WorldScript
import com.melritec.app.preferences.ReadingPreferences

internal class HomeScreenPaddingContent(
    private val onSettings: () -> Unit,
    private val tab: MutableIntState,
    private val prefs: State<ReadingPreferences>,
    private val onAccount: () -> Unit,
    private val worlds: State<List<WorldScript>>,
    private val loginCompleted: Boolean,
    private val onReadScript: (String) -> Unit,
    private val onExplore: () -> Unit,
    private val onNavigateToStreamPlay: (String, String) -> Unit,
    private val query: MutableState<String>,
    private val error: State<String?>,
    private val loading: State<Boolean>,
    private val viewModel: HomeViewModel,
    private val showAlbum: MutableState<Boolean>,
    private val showTalismanList: MutableState<Boolean>,
    private val onDiscover: () -> Unit
) {
    /**
     * As an operator, invoke lets the instance be called like a composable lambda that takes
     * padding values.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The outer padding goes on the modifier, while contentPadding adds 24dp only below the
        // last item.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            item { HomeScreenHeader(onSettings) }
            if (tab.intValue == 2) {
                item { HomeScreenPrefsSection(prefs.value) }
                item {
                    with(HomeScreenMenuItems(onAccount, onSettings, showAlbum, showTalismanList, onDiscover)) { Content() }
                }
            } else if (tab.intValue == 0) {
                // The featured item appears only when the world list is non-empty, and it always
                // uses the first world.
                worlds.value.firstOrNull()?.let { w0 ->
                    item {
                        with(HomeScreenFeaturedItem(
                            w0,
                            loginCompleted,
                            onReadScript,
                            onExplore,
                            onNavigateToStreamPlay
                        )) { Content() }
                    }
                }
                item {
                    // The picker is handed the mutable tab state itself rather than its current
                    // value.
                    HomeScreenPickerItem(worlds, onReadScript, tab)
                }
            } else {
                item { HomeScreenSearch(query, worlds.value) }
                val q = query.value
                // A blank query keeps every world; otherwise match name, description and tags ignoring case.
                val filtered = worlds.value.filter { w ->
                    q.isBlank() || (w.name + w.description.orEmpty() + w.tags.joinToString()).contains(
                        q,
                        true
                    )
                }
                // Pairs filtered worlds into rows; for example, 5 worlds give rows of 2, 2 and 1.
                val rows = filtered.chunked(2)
                // Each row is keyed by the id of its first world. chunked never yields an empty
                // row, so first() cannot throw.
                items(
                    count = rows.size,
                    key = { index -> rows[index].first().id }
                ) { index ->
                    HomeScreenWorldRow(rows[index], loginCompleted, onReadScript, onNavigateToStreamPlay)
                }
                // With no match, the placeholder follows the search field in place of any rows.
                if (filtered.isEmpty()) {
                    item {
                        HomeScreenEmpty()
                    }
                }
            }
            // The footer is shown on every tab except tab 2.
            if (tab.intValue != 2) {
                item {
                    HomeScreenFooter(viewModel, loginCompleted, error, loading)
                }
            }
        }
    }
}
