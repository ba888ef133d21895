package com.torlatro.sdk.core.auth

import com.torlatro.sdk.commons.network.Scope

/**
 * Defines strategy of scopes resolution for given [Scope].
 */
public fun interface ScopeProvider {

    /**
     * Returns array of required scopes for given [scope]
     *
     * @param scope for which scope should be returned
     * @return array of scopes for given scope
     */
    public operator fun invoke(scope: Scope): Array<out String>
}
