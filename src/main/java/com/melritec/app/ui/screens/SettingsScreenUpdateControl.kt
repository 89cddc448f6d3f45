/*
 * Places AppUpdateControl in the settings column, handing it the update view model unchanged.
 */
package com.melritec.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.melritec.app.update.AppUpdateControl
import com.melritec.app.update.AppUpdateViewModel

@Composable
internal fun ColumnScope.UpdateControl(updates: AppUpdateViewModel) {
    AppUpdateControl(updates)
}
