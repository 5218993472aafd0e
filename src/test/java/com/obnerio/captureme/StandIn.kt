package com.obnerio.captureme

import java.io.File
import org.json.JSONObject

/**
 * A stand-in server of stubs/ (see the README) run with python3 on a free loopback port, logging
 * the requests it gets. Its address is [url]; close() stops it.
 */
class StandIn(script: String) : AutoCloseable {
    private val log = File.createTempFile("stand-in", ".log")
    private val process = ProcessBuilder("python3", "stubs/$script", "0", log.path)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val url = "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine()!!.substringAfterLast(':') + "/"

    /** The requests received so far, each as {"path": ..., "body": ...}. */
    fun requests(): List<JSONObject> = log.readLines().map { JSONObject(it) }

    override fun close() {
        process.destroy()
        process.waitFor()
        log.delete()
    }
}
