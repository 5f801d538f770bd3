/*
 * Returns a new UserDataRepository on every call.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.user.UserDataRepository

internal object UserDataProvider : () -> UserDataRepository {
    override fun invoke(): UserDataRepository {
        return UserDataRepository()
    }
}
