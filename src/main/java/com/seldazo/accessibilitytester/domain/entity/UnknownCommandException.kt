package com.seldazo.accessibilitytester.domain.entity

/** Unknown command exception. */
class UnknownCommandException protected constructor() : ConditionParserException(null)
