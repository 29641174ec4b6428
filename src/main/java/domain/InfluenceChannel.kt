package domain

/**
 * Where an influence came from; its lower-case name keys the ids in an OutcomeBody's JSON.
 */
enum class InfluenceChannel {
    NOTIFICATION,
    IN_APP_MESSAGE
}
