package domain

/**
 * How an outcome was influenced, matching OutcomeSource's direct and indirect bodies.
 */
enum class InfluenceType {
    DIRECT,
    INDIRECT
}
