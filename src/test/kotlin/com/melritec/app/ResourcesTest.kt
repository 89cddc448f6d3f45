package com.melritec.app

import android.content.Intent
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun everyCommittedIdNamesItsResource() {
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            val name = app.resources.getResourceName(field.getInt(null))
            assertEquals("com.melritec.app", name.substringBefore(':'))
            assertEquals("${type.simpleName}/${field.name}", name.substringAfter(':').replace('.', '_'))
        }
        assertEquals("无尽想想", app.getString(R.string.app_name))
    }

    @Test
    fun manifestJoinsApplicationLauncherAndUpdateProvider() {
        assertTrue(app is WxgxApplication)
        val launcher = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)
        assertEquals(MainActivity::class.java.name, launcher.single().activityInfo.name)
        val apk = File(app.filesDir, "updates/wxgx-16.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        assertEquals("content://com.melritec.app.updates/updates/wxgx-16.apk", FileProvider.getUriForFile(app, "com.melritec.app.updates", apk).toString())
    }
}
