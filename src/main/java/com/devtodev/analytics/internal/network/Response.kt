/*
 * Only ResponseResult carries a body; bodyOf treats every other case as a failure, and
 * ReportService keeps its buffer for them.
 */
package com.devtodev.analytics.internal.network

/**
 * What a request ended with.
 */
sealed class Response {
    data class ResponseResult(val body: String) : Response()
    data class ResponseError(val code: Int, val message: String?, val log: String) : Response()
    data class DoNotRetryIdentification(val code: Int) : Response()
    data class ResponseDataReadError(val message: String?) : Response()
    object ResponseConnectionNull : Response()
    object ResponseInputNull : Response()
}
