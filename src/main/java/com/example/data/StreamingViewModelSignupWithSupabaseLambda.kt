/*
 * Registers a new account by email and password through the Supabase auth client and returns the
 * resulting user info, which can be null.
 */
package com.example.data

import com.example.supabase

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.user.UserInfo

internal class StreamingViewModelSignupWithSupabaseLambda(
    private val email: String,
    private val pass: String
) {
    suspend fun invoke(): UserInfo? {
        return supabase.auth.signUpWith(Email) {
            this.email = this@StreamingViewModelSignupWithSupabaseLambda.email
            this.password = pass
        }
    }
}
