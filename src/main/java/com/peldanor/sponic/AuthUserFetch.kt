package com.peldanor.sponic

import com.peldanor.sponic.auth.SupabaseSessionClient

/** Returns the user on success, else null. */
internal suspend fun fetchAuthUser(sessionClient: SupabaseSessionClient, token: String): SupabaseSessionClient.AuthUser? =
    when (val r = sessionClient.fetchUser(token)) {
        is SupabaseSessionClient.UserResult.Ok -> r.user
        is SupabaseSessionClient.UserResult.Error -> null
    }
