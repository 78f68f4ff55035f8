package app.playback

/**
 * apiErrorCode selects the error code chosen in ErrorMessageProvider.errorFromResponseCode.
 */
data class ErrorInfo (
    @r4.c_2("message") var message: String,
    @r4.c_2("code") var apiErrorCode: Int,
)
