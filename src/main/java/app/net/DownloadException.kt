/*
 * Carries a failed request's error body as message, plus its URL.
 */
package app.net

class DownloadException(message: String?, val url: String) : RuntimeException(message)
