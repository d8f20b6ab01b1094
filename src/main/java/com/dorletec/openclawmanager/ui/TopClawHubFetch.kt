/*
 * Calls fetchTopClawHubDownloads with a fixed argument of 15 and returns its Result unchanged,
 * success or failure.
 */
package com.dorletec.openclawmanager.ui

import com.dorletec.openclawmanager.data.remote.ClawHubSkillItem
import com.dorletec.openclawmanager.data.remote.fetchTopClawHubDownloads

internal suspend fun fetchTopClawHubResult(): Result<List<ClawHubSkillItem>> = fetchTopClawHubDownloads(15)
