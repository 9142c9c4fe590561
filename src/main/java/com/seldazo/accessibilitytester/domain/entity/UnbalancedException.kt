package com.seldazo.accessibilitytester.domain.entity

/** Unbalanced condition exception. */
class UnbalancedException : ConditionParserException("Unbalanced condition found")
