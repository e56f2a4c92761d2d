package com.melritix

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melritix.core.token.TokenManager
import com.melritix.data.LocalDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

/** restoreSession: stored tokens go only when the server refuses them, not when it can't be reached. */
@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    @Test
    fun tokensAreClearedWhenRefusedAndKeptWhenTheServerIsUnreachable() = runBlocking {
        // restoreSession reads a refusal from the error text, and a connection error names the
        // port: one holding 401 or 403 would pass for a refusal.
        val stub = generateSequence { BackendStub().start() }
            .first { s -> listOf("401", "403").none { it in s.port.toString() }.also { if (!it) s.stop() } }
        System.setProperty("melritix.baseUrl", stub.baseUrl)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val tokens = TokenManager(context)
        val store = LocalDataStore()

        tokens.saveTokens("not-a-token", "not-a-refresh-token")
        assertTrue(store.restoreSession(context).isFailure)
        assertNull(tokens.getAccessToken())
        assertNull(store.currentUser.value)

        store.createUserWithEmail(context, "a@example.test", "password-123", BackendStub.DEFAULT_INVITE_CODES.first(),
            "anna", "1995-05-05", "female", "opposite", "not_sure").getOrThrow()
        val access = checkNotNull(tokens.getAccessToken())
        stub.stop()
        assertTrue(store.restoreSession(context).isFailure)
        assertEquals(access, tokens.getAccessToken())
        assertNull(store.currentUser.value)
    }
}
