package com.prirovan.depo

import java.io.Closeable

/** Starts stubs/server.py on a free loopback port for one test. */
class TestServer(vararg args: String) : Closeable {
    private val p = ProcessBuilder(listOf("python3", "stubs/server.py", "0") + args).redirectErrorStream(true).start()
    val port = p.inputStream.bufferedReader().readLine().substringAfter(' ').trim().toInt()
    val address = "127.0.0.1:$port"
    override fun close() = p.destroy()
}
