package result;

/**
 * The "type" of a campaign result sent to CampaignCallback, one constant for each outcome.
 */
public enum ResultType {
    // Screens shown
    LOGIN_SCREEN_LOADED,
    SHARE_SCREEN_LOADED,
    // Campaign data missing
    NO_CAMPAIGN_DATA_PASSED,
    CAMPAIGN_DATA_NOT_FOUND,
    REQUEST_CAMPAIGN_DATA_NOT_FOUND,
    SCREEN_CAMPAIGN_DATA_NOT_FOUND,
    DATA_NOT_FOUND,
    REQUEST_DATA_NOT_FOUND,
    SCREEN_DATA_NOT_FOUND,
    // Campaign state
    CAMPAIGN_INACTIVE,
    INVALID_CAMPAIGN_ID,
    // User details missing from the service's answer
    USER_STATS_MISSING,
    USER_STATS_INVALID,
    // Errors
    CAMPAIGN_ID_NOT_RECEIVED,
    SCREEN_START_ERROR,
    CAMPAIGN_PARSE_ERROR,
    USER_CHECK_ERROR,
    SHARE_SCREEN_ERROR,
    LOGIN_SCREEN_ERROR,
    CAMPAIGN_CALL_ERROR,
    UNEXPECTED_ERROR
}
