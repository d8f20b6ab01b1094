/*
 * Gson type token describing Map<String, Any>, keeping the generic type available when parsing.
 */
package com.dorletec.openclawmanager.data.repository

import com.google.gson.reflect.TypeToken

class ParseMapType : TypeToken<Map<String, Any>>()
