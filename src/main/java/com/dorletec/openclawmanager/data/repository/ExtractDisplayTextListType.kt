/*
 * Gson type token for List<Any>, keeping the generic type available when parsing.
 */
package com.dorletec.openclawmanager.data.repository

import com.google.gson.reflect.TypeToken

class ExtractDisplayTextListType : TypeToken<List<Any>>()
