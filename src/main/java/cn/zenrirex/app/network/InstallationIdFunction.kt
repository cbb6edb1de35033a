/*
 * Adapts InstallationIdentity to a () -> String by returning identity.get() on each call.
 */
package cn.zenrirex.app.network

import cn.zenrirex.app.privacy.InstallationIdentity

private class InstallationIdFunction(private val identity: InstallationIdentity) : () -> String {
    override fun invoke(): String = identity.get()
}
