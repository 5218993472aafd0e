package com.obnerio.captureme

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/**
 * Retrofit interface that POSTs a caller-built body with per-call headers to veo-2-image2video and
 * returns the raw response unparsed.
 */
interface ApiServiceVideoGoogleVeo2 {
    @POST("veo-2-image2video")
    suspend fun imageToVideo(@HeaderMap headers: Map<String, String>, @Body body: RequestBody): Response<ResponseBody>
}
