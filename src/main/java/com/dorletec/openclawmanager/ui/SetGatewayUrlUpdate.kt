/*
 * A profile updater function that returns a copy of the profile with only gatewayUrl replaced by
 * the given url.
 */
package com.dorletec.openclawmanager.ui

internal class SetGatewayUrlUpdate(private val url: String) : (MainViewModel.GatewayProfile) -> MainViewModel.GatewayProfile {
    override fun invoke(it: MainViewModel.GatewayProfile) = it.copy(gatewayUrl = url)
}
