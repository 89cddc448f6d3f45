/*
 * Describes a gesture by a required type and subtype, plus four optional strings that default to
 * null.
 */
package com.melritec.app.models

data class GestureSpec(
    val type: String,
    val subType: String,
    val simpleKind: String? = null,
    val customTemplateId: String? = null,
    val label: String? = null,
    val description: String? = null
)
