/*
 * Maps a list index to the key lambda's result for items[index].
 */
package com.melritec.app.ui.screens

private class HomeScreenItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
