package com.dorletec.openclawmanager.ui

import com.dorletec.openclawmanager.data.remote.ClawHubSkillItem
import com.dorletec.openclawmanager.data.remote.searchClawHubSkills

/** 在 ClawHub 中搜索技能，返回 Result */
internal suspend fun searchClawHubResult(query: String): Result<List<ClawHubSkillItem>> = searchClawHubSkills(query, 20)
