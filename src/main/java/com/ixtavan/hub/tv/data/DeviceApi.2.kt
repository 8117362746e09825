package com.ixtavan.hub.tv.data

import org.json.JSONArray
import org.json.JSONObject

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { index ->
    getJSONObject(index)
}

private fun JSONArray.strings(): List<String> = (0 until length()).mapNotNull { index ->
    optString(index).takeIf { it.isNotBlank() }
}

private fun JSONObject.optNullableString(name: String): String? {
    return if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }
}

private fun JSONObject.optNullableInt(name: String): Int? {
    return if (isNull(name) || !has(name)) null else optInt(name)
}

private fun JSONObject.stringMap(): Map<String, String> = keys().asSequence().mapNotNull { key ->
    optString(key).takeIf { it.isNotBlank() }?.let { value -> key to value }
}.toMap()
