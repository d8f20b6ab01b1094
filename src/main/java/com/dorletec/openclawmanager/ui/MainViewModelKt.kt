@file:JvmName("MainViewModelKt")

package com.dorletec.openclawmanager.ui

/**
 * SharedPreferences file name; all keys below are read and written in this one file.
 */
private const val PREFS_GATEWAY = "gateway_connection"

private const val KEY_GATEWAY_URL = "gateway_url"

private const val KEY_AUTH_TOKEN = "auth_token"

private const val KEY_PROFILES_JSON = "gateway_profiles_json"

private const val KEY_ACTIVE_PROFILE_ID = "active_profile_id"

/**
 * Fallback URL whose host is a placeholder, so the user must edit it before connecting.
 */
private const val DEFAULT_GATEWAY_URL = "ws://yourlocalIP:18789"

private const val KEY_PRIVACY_ACCEPTED = "privacy_accepted"
