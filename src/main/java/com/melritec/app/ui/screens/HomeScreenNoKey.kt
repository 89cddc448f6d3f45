/*
 * Returns null for every argument and ignores its input.
 */
package com.melritec.app.ui.screens

private object HomeScreenNoKey : Function1<Any?, Unit?> {
    override fun invoke(it: Any?): Unit? {
        return null
    }
}
