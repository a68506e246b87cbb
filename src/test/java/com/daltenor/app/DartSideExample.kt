package com.daltenor.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The README's example: the app started in its host (Robolectric builds RelayApplication and
 * MainActivity), and the Dart side played over the core-host channel. Run it with
 * `mvn test -Dtest=DartSideExample -Dexample.config=FILE`; the surefire default run leaves it out.
 */
@RunWith(AppTestRunner::class)
class DartSideExample {
    @Test
    fun run() {
        val config = File(System.getProperty("example.config") ?: "example/config.json").readText()
        val dart = DartSide()
        val connect = dart.core("connect", mapOf("payload" to """{"config": ${org.json.JSONObject.quote(config)}}""".toByteArray()))
        println("connect -> $connect")
        println("query.runtime_status -> ${dart.core("query.runtime_status")}")
        println("bundle.status -> ${dart.core("bundle.status")}")
        println("disconnect -> ${dart.core("disconnect", mapOf("epoch" to connect["epoch"]))}")
        dart.events.forEach { (method, args) -> println("event $method -> $args") }
    }
}
