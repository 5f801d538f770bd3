/*
 * Checks the three ignore-rule matchers on IgnoredNonFatal: exception name, message regex and
 * fingerprint. Each is run against JSON shaped like a non-fatal report. A rule built with only
 * some fields shows how each matcher behaves on its own.
 */
package com.instabug.crash

import com.instabug.crash.models.IgnoredNonFatal
import com.instabug.crash.nonFatals.ignorenonfatalsvalidation.validateExceptionName
import com.instabug.crash.nonFatals.ignorenonfatalsvalidation.validateFingerPrint
import com.instabug.crash.nonFatals.ignorenonfatalsvalidation.validateMessageWithEmRegex
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IgnoreNonFatalRulesTest {
    /**
     * Error named java.io.IOException with message socket closed, shared by the first test.
     */
    private val nonFatal = JSONObject().put("error", JSONObject().put("name", "java.io.IOException").put("message", "socket closed"))

    @Test
    fun `a rule matches by exception name and message regex`() {
        // sock.t is found inside socket closed, so the regex need not cover the whole message.
        val rule = IgnoredNonFatal(en = "java.io.IOException", emRegex = "sock.t")
        assertTrue(rule.validateExceptionName(nonFatal) && rule.validateMessageWithEmRegex(nonFatal))
        assertFalse(IgnoredNonFatal(en = "java.lang.Error").validateExceptionName(nonFatal))
        // An invalid regex matches nothing.
        assertFalse(IgnoredNonFatal(emRegex = "(").validateMessageWithEmRegex(nonFatal))
    }

    @Test
    fun `short fingerprints compare whole, long ones by containment`() {
        // With length 3 and original abc, the match is exact. Length 5 with xabcx fails even
        // though it contains abc. Length 45 with abc at the end matches by containment.
        val rule = IgnoredNonFatal(gs = "abc")
        assertTrue(rule.validateFingerPrint(JSONObject().put("length", 3).put("original", "abc")))
        assertFalse(rule.validateFingerPrint(JSONObject().put("length", 5).put("original", "xabcx")))
        assertTrue(rule.validateFingerPrint(JSONObject().put("length", 45).put("original", "x".repeat(40) + "abc")))
    }
}
