/*
 * Renders a home screen section with a header row of title, subtitle and a button that writes the
 * shared tab state, then a horizontally scrolling row of world cards built from the worlds state,
 * each given onReadScript. Reading worlds.value here makes the section recompose when that list
 * changes.
 */
package com.melritec.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melritec.app.models.WorldScript
import com.melritec.app.ui.theme.TextTertiary

/** 「选择你的下一段旅程」+ 世界列表 */
@Composable
internal fun LazyItemScope.HomeScreenPickerItem(
    worlds: State<List<WorldScript>>,
    onReadScript: (String) -> Unit,
    tab: MutableIntState,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all width the button leaves, so the button sits at the
        // row's end.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text("选择你的下一段旅程", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text("随时开始，循声而行", color = TextTertiary, fontSize = 12.sp)
        }
        // Switches the home screen to tab 1
        TextButton(onClick = { tab.intValue = 1 }) { Text(">", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
    }
    LazyRow(
        modifier = Modifier.padding(top = 18.dp),
        contentPadding = PaddingValues(horizontal = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The first world is shown elsewhere; list the rest
        val rest = worlds.value.drop(1)
        // Keys come from world ids, so cards keep their state across list changes, and duplicate
        // ids make the row throw; with worlds [a, b, c], rest is [b, c] and two cards appear,
        // while a list of zero or one world shows none.
        items(rest.size, key = { rest[it].id }) { i -> HomeScreenWorldItem(rest[i], onReadScript) }
    }
}
