/*
 * A profile updater function that returns a copy of the profile with only authToken replaced,
 * possibly by null.
 */
package com.dorletec.openclawmanager.ui

internal class SetAuthTokenUpdate(private val token: String?) : (MainViewModel.GatewayProfile) -> MainViewModel.GatewayProfile {
    override fun invoke(it: MainViewModel.GatewayProfile) = it.copy(authToken = token)
}
