package com.almerix.tv.launcher

import com.example.data.TvDeviceLinkManager
import kotlin.system.exitProcess
import org.junit.runner.JUnitCore

/**
 * The start: does the Android host's part and no more.
 * Starts the stand-ins of stubs/ (GatewayStubServer), then runs TvMainActivity under Robolectric
 * (TvLaunchRun, which points the app's settings at the stand-ins, keeps the main looper running
 * and writes target/run/screen.png and target/run/screen.txt every ~2 s).
 *
 * Options: --seconds N (default 60), --link-port P (phone-link port, default 8765),
 * --gateway-port P (stand-ins' port, default 0 = a free port).
 * Run: mvn -q test-compile exec:java -Dexec.args="--seconds 120 --link-port 8765"
 */
fun main(args: Array<String>) {
    var seconds = 60
    var linkPort = TvDeviceLinkManager.DEFAULT_PORT
    var gatewayPort = 0
    var i = 0
    while (i < args.size) {
        val value = args.getOrNull(i + 1)?.toIntOrNull()
        when (args[i]) {
            "--seconds" -> seconds = value ?: usage("--seconds needs a number")
            "--link-port" -> linkPort = value ?: usage("--link-port needs a number")
            "--gateway-port" -> gatewayPort = value ?: usage("--gateway-port needs a number")
            "--help", "-h" -> usage(null)
            else -> usage("unknown option ${args[i]}")
        }
        i += 2
    }

    val boundGatewayPort = stubs.gateway.GatewayStubServer.start(gatewayPort)
    println("[launcher] stand-ins (stubs/gateway) on http://127.0.0.1:$boundGatewayPort")
    System.setProperty(TvLaunchRun.PROP_GATEWAY_URL, "http://127.0.0.1:$boundGatewayPort")
    System.setProperty(TvLaunchRun.PROP_LINK_PORT, linkPort.toString())
    System.setProperty(TvLaunchRun.PROP_SECONDS, seconds.toString())

    val result = JUnitCore.runClasses(TvLaunchRun::class.java)
    result.failures.forEach { println("[launcher] FAILED: ${it.trace}") }
    stubs.gateway.GatewayStubServer.stop()
    println("[launcher] done")
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

private fun usage(error: String?): Nothing {
    if (error != null) System.err.println("[launcher] $error")
    System.err.println("usage: mvn -q test-compile exec:java -Dexec.args=\"[--seconds N] [--link-port P] [--gateway-port P]\"")
    exitProcess(if (error == null) 0 else 2)
}
