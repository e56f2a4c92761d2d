package com.melritix.data

import android.content.Context
import com.melritix.core.network.ApiClient
import com.melritix.core.network.EmailAddressRequest
import com.melritix.core.network.RegisterRequest
import com.melritix.core.network.UpdateMeRequest
import com.melritix.core.network.bodyOrApiError

class LocalDataStore {
    private val _currentUser = sharedCurrentUser

    suspend fun createUserWithEmail(
        context: Context,
        email: String,
        password: String,
        inviteCode: String,
        nickname: String,
        birthDate: String,
        gender: String,
        searchMode: String,
        intentMode: String
    ): Result<User> {
        // Errors from ApiClient or bodyOrApiError become Result.failure instead of being thrown to
        // the caller.
        return runCatching {
            val appContext = context.applicationContext
            ApiClient.initialize(appContext)

            // Email, invite code and nickname are trimmed, but the password is sent exactly as
            // entered.
            val response = bodyOrApiError(
                ApiClient.authApi.register(
                    RegisterRequest(
                        email = email.trim(),
                        password = password,
                        invite_code = inviteCode.trim(),
                        nickname = nickname.trim(),
                        birth_date = birthDate,
                        gender = gender,
                        looking_for = searchMode,
                        meeting_expectation = intentMode
                    )
                )
            )
            // When the server requires email verification, this throws before any tokens are saved
            // or a user is set, so the caller gets a failure whose message is
            // "EMAIL_VERIFICATION_REQUIRED".
            if (response.emailVerificationRequired) {
                throw IllegalStateException("EMAIL_VERIFICATION_REQUIRED")
            }
            // Tokens are stored before the fallback getMe call runs and before the user is
            // published.
            ApiClient.tokenManager(appContext).saveTokens(response.accessToken, response.refreshToken)
            // Fall back to fetching the profile when the auth response carries no user.
            val user = response.user?.toLocalUser()
                ?: bodyOrApiError(ApiClient.userApi.getMe()).toLocalUser()
            setAuthenticatedUser(user)
            user
        }
    }

    suspend fun requestPasswordReset(context: Context, email: String): Result<String> {
        return runCatching {
            val appContext = context.applicationContext
            ApiClient.initialize(appContext)
            bodyOrApiError(
                ApiClient.authApi.forgotPassword(
                    EmailAddressRequest(email = email.trim())
                )
            ).message
        }
    }

    suspend fun requestEmailVerification(context: Context, email: String): Result<String> {
        return runCatching {
            val appContext = context.applicationContext
            ApiClient.initialize(appContext)
            bodyOrApiError(
                ApiClient.authApi.requestEmailVerification(
                    EmailAddressRequest(email = email.trim())
                )
            ).message
        }
    }

    suspend fun signInWithEmail(email: String, password: String): Result<User> {
        return Result.failure(Exception("Для входа нужен backend API"))
    }

    suspend fun createUserWithEmail(email: String, password: String, nickname: String): Result<User> {
        return Result.failure(Exception("Для регистрации нужен backend API"))
    }

    suspend fun updateUserProfile(
        context: Context,
        nickname: String,
        status: String,
        searchMode: String,
        intentMode: String,
        avatarUrl: String? = _currentUser.value?.avatarUrl
    ): Result<Unit> {
        return runCatching {
            val appContext = context.applicationContext
            ApiClient.initialize(appContext)
            val user = bodyOrApiError(
                ApiClient.userApi.updateMe(
                    UpdateMeRequest(
                        nickname = nickname.trim(),
                        status = status.trim(),
                        avatar_url = avatarUrl,
                        looking_for = searchMode,
                        meeting_expectation = intentMode
                    )
                )
            ).toLocalUser()
            setAuthenticatedUser(user)
        }
    }

    /**
     * This overload only changes the in-memory user, with no API call and no trimming.
     */
    suspend fun updateUserProfile(nickname: String, status: String): Result<Unit> {
        // Fails without changing anything when no user is signed in.
        val current = _currentUser.value ?: return Result.failure(Exception("Пользователь не авторизован"))
        _currentUser.value = current.copy(nickname = nickname, status = status)
        return Result.success(Unit)
    }
}
