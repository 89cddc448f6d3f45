/*
 * Keeps undo and redo stacks of ink strokes, and adding a stroke clears redo. A stroke is silently
 * dropped if it has fewer than two points or would exceed 64 strokes or 4096 stored points.
 */
package com.melritec.app.interaction

class InkHistory {
    private val done = mutableListOf<List<InkPoint>>()
    private val undone = mutableListOf<List<InkPoint>>()

    fun add(stroke: List<InkPoint>) {
        if (stroke.size < 2 || done.size >= 64 || done.sumOf { it.size } + stroke.size > 4096) return
        done += stroke.toList(); undone.clear()
    }
    fun undo() { if (done.isNotEmpty()) undone += done.removeAt(done.lastIndex) }
    fun redo() { if (undone.isNotEmpty()) done += undone.removeAt(undone.lastIndex) }
    fun clear() { done.clear(); undone.clear() }
    val strokes: List<List<InkPoint>> get() = done.map { it.toList() }
}
