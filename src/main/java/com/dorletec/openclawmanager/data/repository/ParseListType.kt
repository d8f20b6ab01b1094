/*
 * Gson type token for a list of string-keyed maps, so each element parses as Map<String, Any>.
 */
package com.dorletec.openclawmanager.data.repository

import com.google.gson.reflect.TypeToken

class ParseListType : TypeToken<List<Map<String, Any>>>()
