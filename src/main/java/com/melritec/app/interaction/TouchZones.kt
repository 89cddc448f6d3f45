package com.melritec.app.interaction

/**
 * Touch zones as the play screen names them: the four sides pick a direction, the centre confirms.
 */
object TouchZones {
    fun label(zone: String): String = when (zone) {
        "ahead" -> "前方"
        "behind" -> "后方"
        "left" -> "左边"
        "right" -> "右边"
        "center" -> "中央"
        else -> zone
    }
}
