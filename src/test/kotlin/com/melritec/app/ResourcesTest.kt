/*
 * Checks that the committed R ids and the manifest match the app's resources. Each R field must
 * resolve to a resource in the app's own package whose type and entry, with dots read as
 * underscores, equal the R class and field names, and the only launcher activity must be
 * MainActivity under WxgxApplication.
 */
package com.melritec.app

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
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
            // A resource named a.b is exposed as the field a_b, so dots are turned into
            // underscores before comparing.
            assertEquals("${type.simpleName}/${field.name}", name.substringAfter(':').replace('.', '_'))
        }
        assertEquals("无尽想想", app.getString(R.string.app_name))
    }

    @Test
    fun manifestJoinsApplicationAndLauncher() {
        assertTrue(app is WxgxApplication)
        val launcher = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)
        assertEquals(MainActivity::class.java.name, launcher.single().activityInfo.name)
    }
}
