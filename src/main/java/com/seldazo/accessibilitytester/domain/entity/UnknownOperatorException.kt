package com.seldazo.accessibilitytester.domain.entity

/** Unknown operator exception. */
class UnknownOperatorException protected constructor() : ConditionParserException(null)
