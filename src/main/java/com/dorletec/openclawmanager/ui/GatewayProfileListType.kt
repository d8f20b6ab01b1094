package com.dorletec.openclawmanager.ui

import com.google.gson.reflect.TypeToken

/** 用于反序列化 [MainViewModel.GatewayProfile] 的 List */
internal class GatewayProfileListType : TypeToken<List<MainViewModel.GatewayProfile>>()
