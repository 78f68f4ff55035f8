/*
 * Turns a BaseRequest into raw response bytes, which BaseRequest.execute then hands to parse.
 */
package app.request

interface RequestExecutor {
    suspend fun fetch(request: BaseRequest<*>): ByteArray
}
