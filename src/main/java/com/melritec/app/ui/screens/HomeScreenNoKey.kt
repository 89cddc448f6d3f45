package com.melritec.app.ui.screens

private object HomeScreenNoKey : Function1<Any?, kotlin.Unit?> {
    /**
     * Returns null for every item, so no custom key is supplied.
     */
    override fun invoke(it: Any?): kotlin.Unit? {
        return null
    }
}
