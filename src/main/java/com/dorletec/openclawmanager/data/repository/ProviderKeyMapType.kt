/*
 * Gson type token for Map<String, Any>, passed to the parser so string-keyed maps parse with the
 * full generic type.
 */
package com.dorletec.openclawmanager.data.repository

import com.google.gson.reflect.TypeToken

class ProviderKeyMapType : TypeToken<Map<String, Any>>()
