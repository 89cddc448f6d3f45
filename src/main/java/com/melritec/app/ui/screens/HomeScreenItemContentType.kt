/*
 * Turns an item-based contentType lambda into an index-based one by reading items[index].
 */
package com.melritec.app.ui.screens

private class HomeScreenItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
