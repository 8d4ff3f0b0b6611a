package com.elnoto.yueliuli.translation

import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

/**
 * A client that never leaves the JVM: each request's "path body" goes to [requests] and [answer]
 * gives the status code and body for its path.
 */
fun recordingClient(requests: MutableList<String>, answer: (String) -> Pair<Int, String>): OkHttpClient =
    OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        val path = request.url.encodedPath
        synchronized(requests) { requests += "$path " + Buffer().also { request.body?.writeTo(it) }.readUtf8() }
        val (code, body) = answer(path)
        Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("")
            .body(body.toResponseBody()).build()
    }.build()
