/*
 * Fetches and submits per-manga user-active state through UserActiveService, reading each response
 * body as raw text and parsing it leniently rather than through fixed DTOs. Each repository call
 * runs inside safeNetworkCall, so the parsed value reaches callers wrapped in a NetworkResult. The
 * top-level parsers trim the payload, parse it into a JsonElement and search common wrapper keys
 * (data, result, attributes, item, and list keys such as items, results, rows) for the wanted
 * field. Parse errors are caught with runCatching and become null, an all-null SubmitResult or an
 * empty list instead of being thrown.
 */
package com.obnetor.xfanmanga.data.useractive

import com.obnetor.xfanmanga.data.network.UserActiveService
import com.obnetor.xfanmanga.data.network.NetworkResult
import com.obnetor.xfanmanga.data.network.dto.SubmitUserActiveRequest
import com.obnetor.xfanmanga.data.network.safeNetworkCall
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Repository for user-active actions.
 */
class UserActiveRepository(
    private val service: UserActiveService
) {
    /**
     * Either field is null when the response holds no readable value for it.
     */
    data class SubmitResult(val active: Boolean?, val count: Int?)

    /** Get user-active count for a manga. */
    suspend fun getCount(mangaId: String, category: String): NetworkResult<Int?> =
        safeNetworkCall {
            parseCount(service.getUserActive(mangaId, category).string())
        }

    /** Get current user's active state for a manga. */
    suspend fun getActive(mangaId: String, category: String): NetworkResult<Boolean?> =
        safeNetworkCall {
            // This service method takes category before mangaId, the reverse of the order
            // getUserActive uses.
            parseActive(service.getMyActiveForManga(category, mangaId).string())
        }

    /**
     * Submit a user-active action for a manga.
     */
    suspend fun submit(
        mangaId: String,
        category: String,
        action: String = "toggle"
    ): NetworkResult<SubmitResult> =
        safeNetworkCall {
            // parseSubmit catches its own parse errors, so a body it cannot read yields
            // SubmitResult(null, null) rather than a failed result.
            parseSubmit(service.submitUserActive(
                SubmitUserActiveRequest(
                    mangaDocumentId = mangaId,
                    category = category,
                    action = action
                )
            ).string())
        }

    /** 当前登录用户在该分类下的列表。 */
    suspend fun getMyActivesList(category: String): NetworkResult<List<ActiveMangaItem>> =
        safeNetworkCall {
            parseActiveMangaList(service.getMyActives(category).string())
        }

    /**
     * The extract helpers set documentId and name only from non-blank values, while cover may be
     * null.
     */
    data class ActiveMangaItem(val documentId: String, val name: String, val cover: String?)
}

private val JSON = Json { ignoreUnknownKeys = true }

internal fun parseCount(payload: String): Int? {
    val s = payload.trim()
    if (s.isEmpty()) return null
    // A bare number body such as "7" returns 7 without JSON parsing; otherwise a body like
    // {"data":{"count":3}} returns 3 through findCountRecursive, and an unparsable body returns
    // null.
    s.toIntOrNull()?.let { return it }
    return runCatching {
        findCountRecursive(JSON.parseToJsonElement(s))
    }.getOrNull()
}

/**
 * Takes a top-level "count" first, then descends into data, result, attributes and item in that
 * order and returns the first hit; arrays and primitives yield null. A non-primitive "count" makes
 * jsonPrimitive throw, which parseCount's runCatching turns into null.
 */
private fun findCountRecursive(el: JsonElement): Int? {
    if (el is JsonObject) {
        el["count"]?.jsonPrimitive?.intOrNull?.let { return it }
        for (k in listOf("data", "result", "attributes", "item")) {
            val v = el[k] ?: continue
            findCountRecursive(v)?.let { return it }
        }
    }
    return null
}

// Primitive content, with JSON null (and the literal "null") mapped to null
private fun JsonElement?.stringOrNull(): String? {
    val primitive = this as? JsonPrimitive ?: return null
    val content = primitive.content
    if (content == "null") return null
    return content
}

internal fun parseSubmit(payload: String): UserActiveRepository.SubmitResult {
    val s = payload.trim()
    // An empty or malformed payload makes parseToJsonElement throw, so the all-null default is
    // returned.
    return runCatching {
        val el = JSON.parseToJsonElement(s)
        if (el is JsonObject) {
            var active: Boolean? = el["active"]?.jsonPrimitive?.booleanOrNull
            var count: Int? = el["count"]?.jsonPrimitive?.intOrNull
            // Values found in nested wrapper objects override the top-level ones
            for (k in listOf("data", "result", "attributes", "item")) {
                // Later keys also override earlier ones:
                // {"active":true,"data":{"active":false},"item":{"count":4}} gives active=false,
                // count=4.
                val inner = el[k] ?: continue
                if (inner !is JsonObject) continue
                inner["active"]?.jsonPrimitive?.booleanOrNull?.let { active = it }
                inner["count"]?.jsonPrimitive?.intOrNull?.let { count = it }
            }
            UserActiveRepository.SubmitResult(active, count)
        } else {
            UserActiveRepository.SubmitResult(null, null)
        }
    }.getOrDefault(UserActiveRepository.SubmitResult(null, null))
}

internal fun parseActive(payload: String): Boolean? {
    val s = payload.trim()
    if (s.isEmpty()) return null
    return runCatching {
        val el = JSON.parseToJsonElement(s)
        // A list response counts as active when it has any element, so "[]" gives false and a
        // one-element array gives true.
        when (el) {
            is JsonObject -> findActive(el)
            is JsonArray -> el.isNotEmpty()
            else -> null
        }
    }.getOrNull()
}

/**
 * Checks sources in a fixed priority: an explicit "active" boolean, then wrapper keys (recursing
 * into objects, while the first array met decides by emptiness even if later keys hold more), then
 * items/results/rows, then count > 0, then meta.pagination.total > 0. For example,
 * {"data":[],"meta":{"pagination":{"total":2}}} returns false from the empty data array.
 */
private fun findActive(obj: JsonObject): Boolean? {
    obj["active"]?.jsonPrimitive?.booleanOrNull?.let { return it }
    for (k in listOf("data", "result", "attributes", "item")) {
        val v = obj[k]
        if (v is JsonObject) {
            findActive(v)?.let { return it }
        } else if (v is JsonArray) {
            return v.isNotEmpty()
        }
    }
    (obj["items"] as? JsonArray)?.let { return it.isNotEmpty() }
    (obj["results"] as? JsonArray)?.let { return it.isNotEmpty() }
    (obj["rows"] as? JsonArray)?.let { return it.isNotEmpty() }
    obj["count"]?.jsonPrimitive?.intOrNull?.let { return it > 0 }
    val meta = obj["meta"] as? JsonObject
    val pagination = meta?.get("pagination") as? JsonObject
    pagination?.get("total")?.jsonPrimitive?.intOrNull?.let { return it > 0 }
    return null
}

internal fun parseActiveMangaList(payload: String): List<UserActiveRepository.ActiveMangaItem> {
    val s = payload.trim()
    if (s.isEmpty()) return emptyList()
    return runCatching {
        val el = JSON.parseToJsonElement(s)
        // Keep the first item per documentId
        val seen = HashSet<String>()
        val result = mutableListOf<UserActiveRepository.ActiveMangaItem>()
        // collectFromAny can emit the same manga twice for one object, and this documentId check
        // drops the repeats.
        for (item in collectFromAny(el)) {
            if (seen.add(item.documentId)) result.add(item)
        }
        result
    }.getOrDefault(emptyList())
}

private fun extractFromMangaObj(obj: JsonObject): UserActiveRepository.ActiveMangaItem? {
    // Either spelling of the id key is accepted; the id and the name must both be non-blank, while
    // cover may be null.
    val docId = (obj["documentId"] ?: obj["documentid"]).stringOrNull()
    val name = obj["name"].stringOrNull()
    val cover = obj["cover"].stringOrNull()
    if (!docId.isNullOrBlank() && !name.isNullOrBlank()) {
        return UserActiveRepository.ActiveMangaItem(docId, name, cover)
    }
    // Name and cover may be nested under "attributes"
    val attrs = obj["attributes"] as? JsonObject
    val attrName = attrs?.get("name").stringOrNull()
    val attrCover = attrs?.get("cover").stringOrNull()
    // This fallback reads the id only from "documentId", so
    // {"documentId":"a1","attributes":{"name":"X"}} yields item(a1, X, null).
    val attrDocId = obj["documentId"].stringOrNull()
    if (!attrDocId.isNullOrBlank() && !attrName.isNullOrBlank()) {
        return UserActiveRepository.ActiveMangaItem(attrDocId, attrName, attrCover)
    }
    return null
}

/**
 * Tries shapes in order: a flat manga object, manga.data with its attributes, the item itself read
 * as a manga, then attributes.manga; the first complete match wins.
 */
private fun extractFromActiveItem(obj: JsonObject): UserActiveRepository.ActiveMangaItem? {
    val manga = obj["manga"] as? JsonObject
    if (manga != null) {
        extractFromMangaObj(manga)?.let { return it }
        val mangaData = manga["data"] as? JsonObject
        val attrs = mangaData?.get("attributes") as? JsonObject
        val docId = mangaData?.get("documentId").stringOrNull()
        val name = attrs?.get("name").stringOrNull()
        val cover = attrs?.get("cover").stringOrNull()
        if (!docId.isNullOrBlank() && !name.isNullOrBlank())
            return UserActiveRepository.ActiveMangaItem(docId, name, cover)
    }
    extractFromMangaObj(obj)?.let { return it }
    val attrs = obj["attributes"] as? JsonObject
    val attrsManga = attrs?.get("manga") as? JsonObject
    if (attrsManga != null) {
        extractFromMangaObj(attrsManga)?.let { return it }
    }
    return null
}

private fun collectFromAny(el: JsonElement): List<UserActiveRepository.ActiveMangaItem> {
    val result = mutableListOf<UserActiveRepository.ActiveMangaItem>()
    when (el) {
        is JsonArray -> {
            for (child in el) result.addAll(collectFromAny(child))
        }
        is JsonObject -> {
            var foundContainer = false
            // Any of these keys holding an array marks the object as a container: every such array
            // is flattened, and the object itself is not read as an item.
            for (key in listOf("data", "items", "results", "rows")) {
                val v = el[key] ?: continue
                if (v is JsonArray) {
                    foundContainer = true
                    for (child in v) result.addAll(collectFromAny(child))
                }
            }
            if (!foundContainer) {
                extractFromActiveItem(el)?.let { result.add(it) }
                // The nested manga is extracted again here, which can repeat the item added just
                // above; parseActiveMangaList removes the repeat by documentId.
                val manga = el["manga"] as? JsonObject
                if (manga != null) {
                    extractFromMangaObj(manga)?.let { result.add(it) }
                }
            }
        }
        else -> {}
    }
    return result
}
