/*
 * Gson type token for Map<String, Any>, giving the parser the full generic map type.
 */
package com.dorletec.openclawmanager.data.repository

import com.google.gson.reflect.TypeToken

class ModelProviderMapType : TypeToken<Map<String, Any>>()
