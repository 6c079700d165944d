// Query engine of the replacement for the app's real backend server (for tests and manual runs
// only): the bracketed query syntax the app sends (fields, populate, filters, sort, pagination),
// parsed and applied to in-memory records.
package stubserver

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import java.net.URLDecoder
import java.util.Locale

/** An error answered with the backend's error body `{data:null, error:{status,name,message,details}}`. */
class ApiError(val status: Int, message: String) : RuntimeException(message) {
    val errorName: String
        get() = when (status) {
            400 -> "ValidationError"; 401 -> "UnauthorizedError"; 403 -> "ForbiddenError"; 404 -> "NotFoundError"
            else -> "ApplicationError"
        }
}

/**
 * One record as the backend exposes it: scalar attributes (always including id and documentId) and
 * relations, each giving a [Node], null or a list of nodes.
 */
class Node(val scalars: Map<String, JsonElement>, val relations: Map<String, () -> Any?> = emptyMap())

/** A parsed query: the flat decoded parameters and the bracket keys as nested maps (values are String or Map). */
class Query(raw: String?) {
    val flat = LinkedHashMap<String, String>()
    val tree = LinkedHashMap<String, Any>()

    init {
        for (part in raw.orEmpty().split('&')) {
            if (part.isEmpty()) continue
            val eq = part.indexOf('=')
            val key = decode(if (eq < 0) part else part.substring(0, eq))
            val value = if (eq < 0) "" else decode(part.substring(eq + 1))
            flat[key] = value
            insert(key, value)
        }
    }

    operator fun get(name: String): String? = flat[name]

    private fun decode(s: String) = try {
        URLDecoder.decode(s, Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        throw ApiError(400, "Malformed query")
    }

    private fun insert(key: String, value: String) {
        val first = key.indexOf('[')
        val path = if (first <= 0) listOf(key) else {
            val segs = mutableListOf(key.substring(0, first))
            Regex("\\[([^\\]]*)]").findAll(key.substring(first)).forEach { segs += it.groupValues[1] }
            segs
        }
        var cur: MutableMap<String, Any> = tree
        for (seg in path.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            cur = (cur[seg] as? MutableMap<String, Any>) ?: LinkedHashMap<String, Any>().also { cur[seg] = it }
        }
        // A repeated key becomes a list, as qs reads it: {"0": first, "1": second, ...}.
        cur[path.last()] = when (val prev = cur[path.last()]) {
            is String -> linkedMapOf("0" to prev, "1" to value)
            is MutableMap<*, *> -> @Suppress("UNCHECKED_CAST") (prev as MutableMap<String, Any>).also { it[it.size.toString()] = value }
            else -> value
        }
    }
}

/** A qs value that stands for a list: "a,b" or {"0":"a","1":"b"}. */
fun listValue(v: Any?): List<String>? = when (v) {
    null -> null
    is String -> v.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    is Map<*, *> -> v.entries.sortedBy { (it.key as String).toIntOrNull() ?: Int.MAX_VALUE }.mapNotNull { it.value as? String }
    else -> null
}

object QueryEngine {
    const val DEFAULT_PAGE_SIZE = 25
    const val MAX_PAGE_SIZE = 100

    /** Renders [n] with the chosen scalar [fields] (null: all) and the relations [populate] asks for. */
    fun render(n: Node, fields: List<String>?, populate: Any?): JsonObject = buildJsonObject {
        for ((k, v) in n.scalars) if (fields == null || k == "id" || k == "documentId" || k in fields) put(k, v)
        for ((rel, spec) in populateSpecs(n, populate)) {
            val value = n.relations.getValue(rel)()
            val (relFields, relPopulate) = spec
            when (value) {
                null -> put(rel, JsonNull)
                is Node -> put(rel, render(value, relFields, relPopulate))
                is List<*> -> put(rel, buildJsonArray { value.forEach { add(render(it as Node, relFields, relPopulate)) } })
            }
        }
    }

    /** relation name -> (fields, nested populate) */
    private fun populateSpecs(n: Node, populate: Any?): Map<String, Pair<List<String>?, Any?>> {
        val out = LinkedHashMap<String, Pair<List<String>?, Any?>>()
        when (populate) {
            null -> {}
            is String -> {
                val names = if (populate == "*" || populate == "true") n.relations.keys.toList() else listValue(populate).orEmpty()
                names.filter { it in n.relations }.forEach { out[it] = null to null }
            }
            is Map<*, *> -> for ((k, v) in populate) {
                val key = k as String
                if (key.toIntOrNull() != null && v is String) { // populate[0]=category
                    if (v in n.relations) out[v] = null to null
                    continue
                }
                if (key !in n.relations) throw ApiError(400, "Invalid key $key")
                when (v) {
                    "false" -> {}
                    is String -> out[key] = null to null
                    is Map<*, *> -> out[key] = listValue(v["fields"]) to v["populate"]
                }
            }
        }
        return out
    }

    fun matches(n: Node, filter: Map<*, *>): Boolean = filter.all { (k, v) ->
        val key = k as String
        when {
            key == "\$or" -> (v as? Map<*, *>)?.values?.any { it is Map<*, *> && matches(n, it) } ?: true
            key == "\$and" -> (v as? Map<*, *>)?.values?.all { it !is Map<*, *> || matches(n, it) } ?: true
            key == "\$not" -> v !is Map<*, *> || !matches(n, v)
            key in n.scalars -> matchScalar(n.scalars[key], v)
            key in n.relations -> when (val rel = n.relations.getValue(key)()) {
                is Node -> v is Map<*, *> && matches(rel, v)
                is List<*> -> v is Map<*, *> && rel.any { matches(it as Node, v) }
                else -> v is Map<*, *> && v["\$null"] == "true"
            }
            else -> throw ApiError(400, "Invalid key $key")
        }
    }

    private fun text(e: JsonElement?): String? = (e as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    private fun matchScalar(e: JsonElement?, cond: Any?): Boolean {
        val ops: Map<*, *> = when (cond) {
            is Map<*, *> -> cond
            is String -> mapOf("\$eq" to cond)
            else -> return false
        }
        val s = text(e)
        return ops.all { (op, operand) ->
            val arg = operand as? String
            // Strapi splits no comma for $in/$notIn: a single value is a list of one.
            val members = arg?.let(::listOf) ?: listValue(operand).orEmpty()
            // Only the operators listed here are known. Strapi also accepts $nei, $between,
            // $startsWithi and $endsWithi, and each of those gets a 400 Invalid operator answer
            // here.
            when (op) {
                "\$eq" -> s == arg
                "\$eqi" -> s != null && arg != null && s.equals(arg, ignoreCase = true)
                "\$ne" -> s != arg
                "\$in" -> s != null && s in members
                "\$notIn" -> s == null || s !in members
                "\$contains" -> s != null && arg != null && s.contains(arg)
                "\$notContains" -> s == null || arg == null || !s.contains(arg)
                "\$containsi" -> s != null && arg != null && s.lowercase(Locale.ROOT).contains(arg.lowercase(Locale.ROOT))
                "\$notContainsi" -> s == null || arg == null || !s.lowercase(Locale.ROOT).contains(arg.lowercase(Locale.ROOT))
                "\$startsWith" -> s != null && arg != null && s.startsWith(arg)
                "\$endsWith" -> s != null && arg != null && s.endsWith(arg)
                "\$null" -> (s == null) == (arg == "true")
                "\$notNull" -> (s != null) == (arg == "true")
                "\$lt", "\$lte", "\$gt", "\$gte" -> {
                    val c = compareJson(e, arg?.let { JsonPrimitive(it) })
                    s != null && when (op) { "\$lt" -> c < 0; "\$lte" -> c <= 0; "\$gt" -> c > 0; else -> c >= 0 }
                }
                else -> throw ApiError(400, "Invalid operator $op")
            }
        }
    }

    private fun compareJson(a: JsonElement?, b: JsonElement?): Int {
        val x = (a as? JsonPrimitive)?.takeIf { it !is JsonNull }
        val y = (b as? JsonPrimitive)?.takeIf { it !is JsonNull }
        if (x == null || y == null) return compareValues(x != null, y != null)
        val dx = x.content.toDoubleOrNull() ?: x.doubleOrNull
        val dy = y.content.toDoubleOrNull() ?: y.doubleOrNull
        return if (dx != null && dy != null) dx.compareTo(dy) else x.content.compareTo(y.content)
    }

    /** The value at a dotted path such as `popularity.daily`. */
    private fun valueAt(n: Node, path: List<String>): JsonElement? {
        val head = path.first()
        if (path.size == 1) {
            if (head !in n.scalars) throw ApiError(400, "Invalid sort key $head")
            return n.scalars[head]
        }
        val rel = n.relations[head] ?: throw ApiError(400, "Invalid sort key $head")
        return (rel() as? Node)?.let { valueAt(it, path.drop(1)) }
    }

    fun sort(items: List<Node>, sortParam: Any?): List<Node> {
        val keys = listValue(sortParam).orEmpty().map {
            val parts = it.split(':')
            parts[0].split('.') to (parts.getOrNull(1)?.lowercase(Locale.ROOT) == "desc")
        }
        var cmp: Comparator<Node> = Comparator { _, _ -> 0 }
        for ((path, desc) in keys) {
            val c = Comparator<Node> { a, b -> compareJson(valueAt(a, path), valueAt(b, path)) }
            cmp = cmp.then(if (desc) c.reversed() else c)
        }
        cmp = cmp.then(compareBy { (it.scalars["id"] as JsonPrimitive).content.toInt() })
        return items.sortedWith(cmp)
    }

    /** Filters, sorts, paginates and renders a collection into `{data:[…], meta:{pagination}}`. */
    fun list(all: List<Node>, q: Query): JsonObject {
        // Of the query, only filters, sort, pagination, fields and populate are read. A Strapi
        // parameter such as status (draft or published) is accepted but changes nothing.
        @Suppress("UNCHECKED_CAST")
        val filters = q.tree["filters"] as? Map<String, Any>
        val filtered = if (filters == null) all else all.filter { matches(it, filters) }
        val sorted = sort(filtered, q.tree["sort"])
        val pag = q.tree["pagination"] as? Map<*, *>
        // Only page and pageSize are read. Strapi's offset form, pagination[start] and
        // pagination[limit], is ignored here, so such a request gets page 1 with DEFAULT_PAGE_SIZE
        // items.
        val page = ((pag?.get("page") as? String)?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val pageSize = ((pag?.get("pageSize") as? String)?.toIntOrNull() ?: DEFAULT_PAGE_SIZE).coerceIn(1, MAX_PAGE_SIZE)
        val from = ((page - 1).toLong() * pageSize).coerceAtMost(sorted.size.toLong()).toInt()
        val slice = sorted.subList(from, minOf(sorted.size, from + pageSize))
        val fields = listValue(q.tree["fields"])
        val populate = q.tree["populate"]
        return buildJsonObject {
            put("data", buildJsonArray { slice.forEach { add(render(it, fields, populate)) } })
            put("meta", buildJsonObject { put("pagination", pagination(page, pageSize, sorted.size)) })
        }
    }

    fun pagination(page: Int, pageSize: Int, total: Int): JsonObject = buildJsonObject {
        put("page", page)
        put("pageSize", pageSize)
        put("pageCount", (total + pageSize - 1) / pageSize)
        put("total", total)
    }
}
