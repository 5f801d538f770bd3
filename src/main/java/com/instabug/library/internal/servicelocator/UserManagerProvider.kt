/*
 * Returns a new UserManagerImpl each time it is invoked.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.user.UserManagerImpl

internal object UserManagerProvider : () -> UserManagerImpl {
    override fun invoke(): UserManagerImpl {
        return UserManagerImpl()
    }
}
