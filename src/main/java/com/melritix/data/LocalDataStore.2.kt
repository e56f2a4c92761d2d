package com.melritix.data

import android.content.Context
import android.os.Build
import com.melritix.core.network.ApiClient
import com.melritix.core.network.LoginRequest
import com.melritix.core.network.TestCreditRequest
import com.melritix.core.network.bodyOrApiError
import java.util.UUID

class LocalDataStore {
    /**
     * These alias shared state, so every instance sees the same user, balance and pending keys.
     */
    private val _currentUser = sharedCurrentUser
    private val _balance = sharedBalance
    private val _economyOperations = sharedEconomyOperations
    private val pendingTestCreditKeys = sharedPendingTestCreditKeys

    suspend fun refreshEconomy(): Result<Int> = runCatching {
        val user = checkNotNull(_currentUser.value) { "Пользователь не авторизован" }
        val response = bodyOrApiError(ApiClient.userApi.getEconomy())
        _balance.value = response.balance
        _currentUser.value = user.copy(balance = response.balance)
        _economyOperations.value = response.operations.map { it.toLocalEconomyOperation() }
        response.balance
    }

    suspend fun addTestCredit(amount: Int): Result<Int> = runCatching {
        val user = checkNotNull(_currentUser.value) { "Пользователь не авторизован" }
        // Keys are stored per clamped amount, so requests for 3 and 10 share one key. For example,
        // 3 becomes 10 and 9000 becomes 5000.
        val coercedAmount = amount.coerceIn(10, 5_000)
        // The same key is kept for an amount until its credit succeeds.
        val idempotencyKey = pendingTestCreditKeys[coercedAmount] ?: "android:test-credit:${UUID.randomUUID()}"
            .let { generatedKey -> pendingTestCreditKeys.putIfAbsent(coercedAmount, generatedKey) ?: generatedKey }
        val response = bodyOrApiError(
            ApiClient.paymentsApi.testCredit(
                TestCreditRequest(
                    amount = coercedAmount,
                    idempotencyKey = idempotencyKey
                )
            )
        )
        // The key is dropped only after a successful response. A failed call throws before this
        // line, so a retry of the same amount reuses the key.
        pendingTestCreditKeys.remove(coercedAmount)
        _balance.value = response.balance
        _currentUser.value = user.copy(balance = response.balance)
        // This returns a Result that is ignored, so a failed refresh does not fail the credit. The
        // balance is already set from the response.
        refreshEconomy()
        response.balance
    }

    suspend fun signInWithEmail(
        context: Context,
        email: String,
        password: String
    ): Result<User> = runCatching {
        val applicationContext = context.applicationContext
        ApiClient.initialize(applicationContext)

        val response = bodyOrApiError(
            ApiClient.authApi.login(
                LoginRequest(
                    email = email.trim(),
                    password = password,
                    client = "Android ${Build.VERSION.RELEASE} · ${Build.MANUFACTURER} ${Build.MODEL}"
                )
            )
        )

        // This fails before the tokens are saved, so no session is stored.
        if (response.emailVerificationRequired) {
            error("EMAIL_VERIFICATION_REQUIRED")
        }

        ApiClient.tokenManager(applicationContext).saveTokens(
            accessToken = response.accessToken,
            refreshToken = response.refreshToken
        )

        val user = response.user?.toLocalUser()
            ?: bodyOrApiError(ApiClient.userApi.getMe()).toLocalUser()
        setAuthenticatedUser(user)
        user
    }

}
