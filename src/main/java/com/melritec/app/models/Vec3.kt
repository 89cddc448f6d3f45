package com.melritec.app.models

/** A position in 3-D space. */
data class Vec3(val x: Double, val y: Double, val z: Double)
