package com.seldazo.accessibilitytester.domain.entity

/** Condition parser exception. */
sealed class ConditionParserException(message: String?) : IllegalArgumentException(message)
