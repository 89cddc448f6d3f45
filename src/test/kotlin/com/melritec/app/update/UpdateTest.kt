package com.melritec.app.update

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melritec.app.MainActivity
import com.melritec.app.StandInsRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.StandIns

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun openDialog(versionCode: Long = 16, msPer64k: Long = 5, corrupt: Boolean = false) {
        StandIns.updates.apply { this.versionCode = versionCode; this.msPer64k = msPer64k; this.corrupt = corrupt }
        app.getSharedPreferences("wxgx", 0).edit().putBoolean("tutorial_completed", true).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNode(hasClickAction() and (hasText("版本与更新") or hasText("发现新版本"))).performScrollTo().performClick()
    }
    private fun see(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun newerVersionDownloadsAndVerifies() {
        openDialog()
        see("新版本 1.12.0 · 0 MB"); see("修复了若干问题，夜市更稳定。")
        click("下载"); see("正在下载"); see("1.12.0 已下载并校验，可以安装。")
    }
}
