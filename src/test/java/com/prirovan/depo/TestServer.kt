package com.prirovan.depo

import java.io.Closeable

/** Starts stubs/server.py on a free loopback port for one test. */
class TestServer(vararg args: String) : Closeable {
    private val p = ProcessBuilder(listOf("python3", "stubs/server.py", "0") + args).redirectErrorStream(true).start()
    val port = p.inputStream.bufferedReader().readLine().substringAfter(' ').trim().toInt()
    val address = "127.0.0.1:$port"
    override fun close() = p.destroy()
}

/** Signs in as the first admin of a fresh server, through the app's own calls. */
fun TestServer.signInAdmin() = kotlinx.coroutines.runBlocking {
    com.prirovan.depo.net.Session.useServer(address)
    com.prirovan.depo.net.Session.signedIn(com.prirovan.depo.net.Api.setup(
        com.prirovan.depo.net.SetupReq("Beyaz Eşya AŞ", "Merkez", "BEA", "Ali Veli", "ali", "gizli1", "test")))
}
