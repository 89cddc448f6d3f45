/*
 * Lays out the home screen's five menu rows in a padded vertical column. The album and
 * talisman-list rows only flip caller-owned MutableState flags, while the discover, account and
 * settings rows call the supplied callbacks directly.
 */
package com.melritec.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 三个功能入口 + 账户与设置，垂直排列
internal class HomeScreenMenuItems(
    private val onAccount: () -> Unit,
    private val onSettings: () -> Unit,
    private val showAlbum: MutableState<Boolean>,
    private val showTalismanList: MutableState<Boolean>,
    private val onDiscover: () -> Unit
) {
    /**
     * As an extension on LazyItemScope, Content can only be called inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // These rows only ever set their flag to true; nothing in this class sets it back to
            // false.
            MenuRow(title = "我的符册", subtitle = "收藏亲手绘出的符印") { showAlbum.value = true }
            MenuRow(title = "符箓临摹", subtitle = "古籍原图 · 分段示范") { showTalismanList.value = true }
            MenuRow(title = "发现世界", subtitle = "探索社区公开的世界", onClick = onDiscover)
            MenuRow(title = "账户", subtitle = "旅人身份与昵称", onClick = onAccount)
            MenuRow(title = "设置", subtitle = "声音、触觉与游玩方式", onClick = onSettings)
        }
    }
}
