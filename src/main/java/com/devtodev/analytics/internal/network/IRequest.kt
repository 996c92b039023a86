/*
 * Contracts for one HTTP request and its body; send hands back a Response, which bodyOf turns into
 * text or an IOException.
 */
package com.devtodev.analytics.internal.network

interface IRequest {
    fun send(): Response
}

interface IRequestContent {
    val content: ByteArray
    /** Headers sent with a request that has a body. */
    val header: Map<String, String>
    /** Encoded headers sent with a request that has a body. */
    val base64Headers: Map<String, String>
    fun isEmpty(): Boolean
}

class RequestContent(
    override val content: ByteArray = ByteArray(0),
    override val header: Map<String, String> = emptyMap(),
    override val base64Headers: Map<String, String> = emptyMap()
) : IRequestContent {
    /**
     * Emptiness looks only at the content bytes; headers don't count.
     */
    override fun isEmpty(): Boolean = content.isEmpty()
}
