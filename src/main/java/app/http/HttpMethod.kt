/*
 * An enum of HTTP methods whose only value is GET.
 */
package app.http

enum class HttpMethod { GET }
