package com.daltenor.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class SecurityChannelsTest {
    @Test
    fun antiDebugAnswersThroughMainActivity() {
        val dart = DartSide()
        assertEquals(DartSide.Answer("success", false), dart.call("com.daltenor.app/anti_debug", "isDebuggerConnected"))
    }
}
