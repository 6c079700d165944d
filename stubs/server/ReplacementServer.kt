// A replacement for the app's real backend server, for tests and manual runs only. It serves every
// call of the app's HTTP contract (E1..E27) under /api/ on 127.0.0.1 from in-memory state seeded in
// Seed.kt, plus placeholder images and APKs under /uploads/, and owns the stand-in for the OIDC
// sign-in provider (OidcStandIn) whose tokens E15/E16 accept. Nothing is persisted.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class ReplacementServer(
    /** 0 picks a free port; see [port] and [baseUrl] once started. */
    port: Int = 0,
    /** Port of the OIDC stand-in; 0 picks a free one. */
    oidcPort: Int = 0,
    /** Host part of image/APK URLs, e.g. `http://10.0.2.2:1337` for an emulator; default `http://127.0.0.1:PORT`. */
    private val publicBaseUrl: String? = null,
) {
    private val requestedPort = port

    // ---- seed data (read-only lists) and stored state; all state changes happen under [lock] ----
    val categories: List<Category> = Seed.categories
    val tags: List<Tag> = Seed.tags
    val mangas: List<Manga> = Seed.mangas()
    val chapters: List<Chapter> = mangas.flatMap { it.chapters }
    val releaseInfos: List<ReleaseInfo> = Seed.releaseInfos
    val users: MutableList<User> = CopyOnWriteArrayList(Seed.users())
    val userActives: MutableList<UserActive> = CopyOnWriteArrayList()
    val ratings: MutableList<Rating> = CopyOnWriteArrayList()
    /** Editable by tests; see also [forceUpdate] and [makeUpToDate]. */
    val appVersions: MutableList<AppVersion> = CopyOnWriteArrayList(Seed.appVersions())
    /** Bearer token -> user id. */
    val tokens = ConcurrentHashMap<String, Int>()

    /** The chapters tests look for: the only ones with exactly 95 and 40 pages. */
    val chapter95: Chapter get() = chapters.single { it.pagesCount == 95 }
    val chapter40: Chapter get() = chapters.single { it.pagesCount == 40 }

    val oidc = OidcStandIn(oidcPort)

    private val lock = Any()
    private val random = SecureRandom()
    private val nextActiveId = AtomicInteger()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: error("not started")
    val baseUrl: String get() = "http://127.0.0.1:$port/api/"
    val publicBase: String get() = publicBaseUrl?.trimEnd('/') ?: "http://127.0.0.1:$port"

    init {
        val now = Instant.parse("2025-03-01T10:00:00Z")
        for ((name, doc, cat) in Seed.userActives) addActive(user(name).id, doc, cat, now.minusSeconds(userActives.size * 60L))
        for ((name, doc, score) in Seed.ratings) ratings += Rating(user(name).id, doc, score, now, now)
        for (m in mangas) for (k in 4..11) {
            val t = m.createdAt.plusSeconds(k * 3600L)
            if (Seed.backgroundLikes(m.id, k)) addActive(k, m.documentId, "like", t)
            if (Seed.backgroundFavourite(m.id, k)) addActive(k, m.documentId, "favourite", t)
            Seed.backgroundScore(m.id, k)?.let { ratings += Rating(k, m.documentId, it, t, t) }
        }
    }

    fun start(): ReplacementServer {
        oidc.start()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "replacement-server").apply { isDaemon = true } }
        s.executor = executor
        s.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: ApiError) {
                sendError(ex, e.status, e.errorName, e.message ?: "")
            } catch (e: Exception) {
                e.printStackTrace()
                // A crash answers with the name ApplicationError and the exception's own text as
                // the message. Strapi instead answers a 500 with the name InternalServerError and
                // a generic message.
                runCatching { sendError(ex, 500, "ApplicationError", e.toString()) }
            } finally {
                ex.close()
            }
        }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        oidc.stop()
        server = null
    }

    // ---- accessors for tests ----
    fun user(username: String): User = users.single { it.username == username }
    fun manga(documentId: String): Manga = mangas.single { it.documentId == documentId }
    fun likes(username: String): List<String> = activesOf(user(username).id, "like").map { it.mangaDocumentId }
    fun favourites(username: String): List<String> = activesOf(user(username).id, "favourite").map { it.mangaDocumentId }
    fun rating(username: String, mangaDocumentId: String): Int? =
        ratings.firstOrNull { it.userId == user(username).id && it.mangaDocumentId == mangaDocumentId }?.score

    /** A valid bearer token for [username], as if it had signed in. */
    fun issueToken(username: String): String = newToken(user(username))

    /** Makes the newest stable version require at least [minSupportedCode] (the app is code 15). */
    fun forceUpdate(minSupportedCode: Int = 16): Unit = synchronized(lock) {
        appVersions.filter { it.channel == "stable" }.maxByOrNull { it.versionCode }?.minSupportedCode = minSupportedCode
    }

    /** Drops every version newer than the app's own (code 15, alpha0.9-1026), on both channels. */
    fun makeUpToDate(): Unit = synchronized(lock) { appVersions.removeIf { it.versionCode > 15 } }

    // ---- routing ----
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        when {
            path.startsWith("/uploads/") -> serveUpload(ex, path.removePrefix("/uploads/"))
            path == "/api" || path == "/api/" -> send(ex, 200, buildJsonObject { put("data", "ok") })
            path.startsWith("/api/") -> {
                val segs = path.removePrefix("/api/").trimEnd('/').split('/').map { java.net.URLDecoder.decode(it, Charsets.UTF_8) }
                val q = Query(ex.requestURI.rawQuery)
                val method = ex.requestMethod
                val body = if (method == "POST" || method == "PUT") ex.requestBody.readBytes().toString(Charsets.UTF_8) else ""
                val result = synchronized(lock) { route(method, segs, q, body, bearerUser(ex)) }
                if (result == null) {
                    ex.responseHeaders.add("Cache-Control", "no-cache")
                    ex.sendResponseHeaders(204, -1)
                } else send(ex, 200, result)
            }
            else -> throw ApiError(404, "Not Found")
        }
    }

    /** Returns the JSON body of a 200, or null for 204; throws [ApiError] for the rest. */
    private fun route(method: String, s: List<String>, q: Query, body: String, me: User?): JsonElement? {
        fun auth() = me ?: throw ApiError(401, "Missing or invalid credentials")
        val p = s.joinToString("/")
        return when {
            method == "GET" && p == "mangas" -> QueryEngine.list(mangas.map(::mangaNode), q)
            method == "GET" && s.size == 2 && s[0] == "mangas" -> single(mangaNode(mangaOr404(s[1])), q)
            method == "GET" && p == "categories" -> QueryEngine.list(categories.map(::categoryNode), q)
            method == "GET" && p == "tags" -> QueryEngine.list(tags.map(::tagNode), q)
            method == "GET" && p == "chapters" -> QueryEngine.list(chapters.map(::chapterNode), q)
            method == "GET" && s.size == 2 && s[0] == "chapters" -> chapter(s[1], q)
            method == "GET" && p == "home-feed" -> homeFeed(q)
            method == "POST" && p == "auth/local" -> login(parseBody(body))
            method == "GET" && p == "auth/xf-oidc/callback" -> oidcLogin(q["id_token"], q["access_token"])
            method == "POST" && p == "auth/oidc/exchange" -> parseBody(body).let { oidcLogin(it.str("idToken"), it.str("accessToken")) }
            method == "GET" && p == "profile/me" -> buildJsonObject { put("data", userJson(auth())) }
            method == "PUT" && p == "profile/me" -> updateProfile(auth(), parseBody(body))
            method == "GET" && p == "user-actives/me" -> myActives(auth(), q)
            method == "GET" && s.size == 3 && s[0] == "user-actives" && s[1] == "manga" -> activeCount(me, mangaOr404(s[2]), category(q["category"]))
            method == "POST" && p == "user-actives/submit" -> submitActive(auth(), parseBody(body))
            method == "GET" && s.size == 3 && s[0] == "ratings" && s[1] == "manga" -> myRating(auth(), mangaOr404(s[2]))
            method == "POST" && p == "ratings/submit" -> submitRating(auth(), parseBody(body))
            method == "GET" && (p == "release-infos/by-version" || p == "release-infos") -> releaseInfosFor(q["versionName"])
            method == "GET" && p == "app-versions" -> appVersionsFor(q)
            else -> throw ApiError(404, "Not Found")
        }
    }

    // ---- records ----
    private fun scalars(vararg pairs: Pair<String, Any?>): Map<String, JsonElement> = pairs.associate { (k, v) ->
        k to when (v) {
            null -> JsonNull
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is Instant -> JsonPrimitive(iso(v))
            else -> error("unsupported $v")
        }
    }

    private fun ratingOf(doc: String): Pair<Double, Int> {
        val rs = ratings.filter { it.mangaDocumentId == doc }
        if (rs.isEmpty()) return 0.0 to 0
        return Math.round(rs.sumOf { it.score } * 10.0 / rs.size) / 10.0 to rs.size
    }

    fun coverUrl(m: Manga) = "$publicBase/uploads/covers/${m.documentId}.png"
    fun posterUrl(m: Manga) = "$publicBase/uploads/posters/${m.documentId}.png"
    fun pageUrl(c: Chapter, pageNo: Int) = "$publicBase/uploads/pages/${c.documentId}/$pageNo.png"
    private fun avatarOf(u: User) = u.avatar ?: "$publicBase/uploads/avatars/${u.documentId}.png"

    private fun mangaNode(m: Manga): Node {
        val (avg, count) = ratingOf(m.documentId)
        return Node(
            scalars(
                "id" to m.id, "documentId" to m.documentId, "name" to m.name, "pinyinName" to m.pinyinName,
                "summary" to m.summary, "cover" to coverUrl(m), "poster" to posterUrl(m), "lockStatus" to m.lockStatus,
                "isRecommended" to m.isRecommended, "ratingAverage" to avg, "ratingCount" to count,
                "author" to m.author, "platform" to m.platform, "dayUpdate" to m.dayUpdate,
                "createdAt" to m.createdAt, "updatedAt" to m.updatedAt, "publishedAt" to m.createdAt,
            ),
            mapOf(
                "category" to { categoryNode(m.category) },
                "tags" to { m.tags.map(::tagNode) },
                "aliases" to { m.aliases.map { Node(scalars("id" to it.id, "documentId" to it.documentId, "name" to it.name)) } },
                "popularity" to { popularityNode(m) },
                "chapters" to { m.chapters.sortedBy { it.index }.map(::chapterNode) },
                "relatedSeries" to { mangas.filter { it.category == m.category && it != m }.take(3).map(::mangaNode) },
            ),
        )
    }

    private fun popularityNode(m: Manga) = Node(
        scalars("id" to m.id, "documentId" to "pop%04d".format(m.id), "daily" to m.daily, "weekly" to m.weekly, "monthly" to m.monthly),
    )

    private fun categoryNode(c: Category) = Node(scalars("id" to c.id, "documentId" to c.documentId, "name" to c.name, "slug" to c.slug))
    private fun tagNode(t: Tag) = Node(scalars("id" to t.id, "documentId" to t.documentId, "name" to t.name))

    private fun chapterNode(c: Chapter) = Node(
        scalars(
            "id" to c.id, "documentId" to c.documentId, "title" to c.title, "index" to c.index, "pagesCount" to c.pagesCount,
            "createdAt" to c.updatedAt, "updatedAt" to c.updatedAt, "publishedAt" to c.updatedAt,
        ),
        mapOf("manga" to { mangaNode(manga(c.mangaDocumentId)) }),
    )

    private fun activeNode(a: UserActive) = Node(
        scalars("id" to a.id, "documentId" to a.documentId, "category" to a.category, "createdAt" to a.createdAt, "updatedAt" to a.createdAt),
        mapOf("manga" to { mangaNode(manga(a.mangaDocumentId)) }),
    )

    private fun single(n: Node, q: Query) = buildJsonObject {
        put("data", QueryEngine.render(n, listValue(q.tree["fields"]), q.tree["populate"]))
        put("meta", buildJsonObject {})
    }

    private fun mangaOr404(doc: String) = mangas.firstOrNull { it.documentId == doc } ?: throw ApiError(404, "Not Found")

    // ---- chapters (E11, E12) ----
    private fun chapter(doc: String, q: Query): JsonObject {
        val c = chapters.firstOrNull { it.documentId == doc } ?: throw ApiError(404, "Not Found")
        val wantsPages = q["withPages"] == "true" || q["page"] != null || q["pageSize"] != null
        if (!wantsPages) return single(chapterNode(c), q)
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val pageSize = (q["pageSize"]?.toIntOrNull() ?: c.pagesCount).coerceIn(1, QueryEngine.MAX_PAGE_SIZE)
        if (q["isFirstRead"] == "true") manga(c.mangaDocumentId).apply { daily++; weekly++; monthly++ }
        val first = (page - 1).toLong() * pageSize + 1
        val last = minOf(page.toLong() * pageSize, c.pagesCount.toLong())
        val data = QueryEngine.render(chapterNode(c), listValue(q.tree["fields"]), q.tree["populate"])
        return buildJsonObject {
            put("data", JsonObject(data + ("pages" to buildJsonArray {
                for (n in first..last) add(buildJsonObject {
                    val no = n.toInt()
                    put("id", c.id * 1000 + no)
                    put("documentId", "${c.documentId}-p%03d".format(no))
                    put("pageNo", no)
                    put("title", "第${no}页")
                    put("altText", "${c.title} 第${no}页")
                    put("image", pageUrl(c, no))
                })
            })))
            put("meta", buildJsonObject { put("pagination", QueryEngine.pagination(page, pageSize, c.pagesCount)) })
        }
    }

    // ---- home feed (E10) ----
    private fun homeFeed(q: Query): JsonObject {
        fun limit(name: String) = (q[name]?.toIntOrNull() ?: 10).coerceIn(1, 50)
        val recentLimit = limit("recentLimit")
        val recommendedLimit = limit("recommendedLimit")
        val popularLimit = limit("popularityLimit")
        val include = q["include"]?.let { listValue(it) } ?: listOf("recommended", "popular", "recent")
        val byId = compareBy<Manga> { it.id }
        fun node(m: Manga) = buildJsonObject {
            val latest = m.chapters.maxWith(compareBy<Chapter> { it.updatedAt }.thenBy { it.index })
            put("documentId", m.documentId); put("name", m.name); put("summary", m.summary)
            put("cover", coverUrl(m)); put("poster", posterUrl(m)); put("categoryName", m.category.name)
            put("lockStatus", m.lockStatus)
            put("popularity", buildJsonObject { put("daily", m.daily); put("weekly", m.weekly); put("monthly", m.monthly) })
            put("latestChapterTitle", latest.title); put("latestChapterUpdatedAt", iso(latest.updatedAt))
            put("latestChapterDocumentId", latest.documentId)
        }
        fun ranked(key: (Manga) -> Int) =
            JsonArray(mangas.sortedWith(compareByDescending(key).then(byId)).take(popularLimit).map(::node))
        return buildJsonObject {
            put("data", buildJsonObject {
                if ("recommended" in include) put("recommended", JsonArray(
                    mangas.filter { it.isRecommended }.sortedWith(compareByDescending<Manga> { it.updatedAt }.then(byId))
                        .take(recommendedLimit).map(::node)))
                if ("popular" in include) put("popular", buildJsonObject {
                    put("daily", ranked { it.daily }); put("weekly", ranked { it.weekly }); put("monthly", ranked { it.monthly })
                })
                if ("recent" in include) put("recent", JsonArray(
                    mangas.sortedWith(compareByDescending<Manga> { it.updatedAt }.then(byId)).take(recentLimit).map(::node)))
                put("meta", buildJsonObject {
                    put("generatedAt", iso(Instant.now()))
                    put("limits", buildJsonObject { put("recent", recentLimit); put("recommended", recommendedLimit); put("popular", popularLimit) })
                })
            })
            put("meta", buildJsonObject {})
        }
    }

    // ---- auth and profile (E14..E18) ----
    private fun bearerUser(ex: HttpExchange): User? {
        val h = ex.requestHeaders.getFirst("Authorization") ?: return null
        if (!h.startsWith("Bearer ", ignoreCase = true)) return null
        val id = tokens[h.substring(7).trim()] ?: return null
        return users.firstOrNull { it.id == id }
    }

    private fun newToken(u: User): String {
        // The token is 32 random bytes in unpadded base64url. It is known only through [tokens],
        // and no shown code removes it, so it stays valid for the life of this object, even across
        // stop. Strapi's users-permissions plugin instead returns a signed JSON Web Token that
        // carries an expiry, so a client cannot decode this value as a JWT.
        val t = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
        tokens[t] = u.id
        return t
    }

    private fun userJson(u: User) = buildJsonObject {
        put("id", u.id); put("documentId", u.documentId); put("username", u.username); put("email", u.email)
        // confirmed is always true and blocked always false, and login checks neither. Strapi
        // reports the stored flags and refuses sign-in to a blocked account.
        put("provider", u.provider); put("confirmed", true); put("blocked", false)
        put("display_name", u.displayName); put("displayName", u.displayName); put("avatar", avatarOf(u))
        put("createdAt", iso(u.createdAt)); put("updatedAt", iso(u.updatedAt))
    }

    private fun authResponse(u: User) = buildJsonObject { put("jwt", newToken(u)); put("user", userJson(u)) }

    private fun login(b: JsonObject): JsonObject {
        val identifier = b.str("identifier")
        val password = b.str("password")
        if (identifier.isNullOrBlank() || password.isNullOrEmpty()) throw ApiError(400, "identifier and password are required")
        val u = users.firstOrNull { it.username == identifier || it.email.equals(identifier, ignoreCase = true) }
        // The password is compared as plain text with the seeded value. Strapi stores a bcrypt
        // hash and checks the password against it.
        if (u?.password == null || u.password != password) throw ApiError(400, "Invalid identifier or password")
        return authResponse(u)
    }

    private fun oidcLogin(idToken: String?, accessToken: String?): JsonObject {
        val account = accessToken?.let(oidc::accountForAccessToken)
            ?: idToken?.let(oidc::verifyIdToken)
            ?: throw ApiError(401, "Invalid OIDC token")
        val u = users.firstOrNull { it.oidcSub == account.sub } ?: run {
            val id = users.maxOf { it.id } + 1
            val taken = users.any { it.username == account.preferredUsername }
            User(id, "u%04d".format(id), if (taken) "${account.preferredUsername}$id" else account.preferredUsername,
                account.email, null, account.name, null, "oidc", oidcSub = account.sub, createdAt = Instant.now())
                .also { users += it }
        }
        return authResponse(u)
    }

    private fun updateProfile(u: User, b: JsonObject): JsonObject {
        val name = (b["display_name"] ?: b["displayName"])?.takeIf { it !is JsonNull }
        val avatar = b["avatar"]?.takeIf { it !is JsonNull }
        val newName = name?.let {
            val v = (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.trim()
            if (v.isNullOrEmpty() || v.length > 30) throw ApiError(400, "display_name must be 1..30 characters")
            v
        }
        val newAvatar = avatar?.let {
            val v = (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.trim()
            if (v == null || !(v.startsWith("http://") || v.startsWith("https://"))) throw ApiError(400, "avatar must be an http(s) URL")
            v
        }
        newName?.let { u.displayName = it }
        newAvatar?.let { u.avatar = it }
        u.updatedAt = Instant.now()
        return buildJsonObject { put("data", userJson(u)) }
    }

    // ---- likes and favourites (E19..E22) ----
    private fun category(c: String?): String = c?.takeIf { it == "like" || it == "favourite" } ?: throw ApiError(400, "category must be like or favourite")

    private fun activesOf(userId: Int, category: String) = userActives.filter { it.userId == userId && it.category == category }
        .sortedWith(compareByDescending<UserActive> { it.createdAt }.thenByDescending { it.id })

    private fun addActive(userId: Int, doc: String, category: String, at: Instant) {
        val id = nextActiveId.incrementAndGet()
        userActives += UserActive(id, "ua%04d".format(id), userId, doc, category, at)
    }

    private fun myActives(u: User, q: Query): JsonObject {
        val cat = category(q["category"])
        @Suppress("UNCHECKED_CAST")
        val filters = q.tree["filters"] as? Map<String, Any>
        val items = activesOf(u.id, cat).map(::activeNode).filter { filters == null || QueryEngine.matches(it, filters) }
        val populate = mapOf("manga" to mapOf("fields" to mapOf("0" to "name", "1" to "cover")))
        return buildJsonObject {
            put("data", JsonArray(items.map { QueryEngine.render(it, null, populate) }))
            put("meta", buildJsonObject { put("pagination", QueryEngine.pagination(1, maxOf(items.size, 1), items.size)) })
        }
    }

    private fun countOf(doc: String, cat: String) = userActives.count { it.mangaDocumentId == doc && it.category == cat }

    private fun activeCount(me: User?, m: Manga, cat: String) = buildJsonObject {
        put("count", countOf(m.documentId, cat))
        put("active", me != null && userActives.any { it.userId == me.id && it.mangaDocumentId == m.documentId && it.category == cat })
        put("category", cat)
        put("mangaDocumentId", m.documentId)
    }

    private fun submitActive(u: User, b: JsonObject): JsonObject {
        val doc = b.str("mangaDocumentId") ?: b.str("documentId") ?: throw ApiError(400, "mangaDocumentId is required")
        val cat = category(b.str("category"))
        val m = mangaOr404(doc)
        val existing = userActives.firstOrNull { it.userId == u.id && it.mangaDocumentId == m.documentId && it.category == cat }
        val active = when (b.str("action") ?: "toggle") {
            "toggle" -> existing == null
            "add" -> true
            "remove" -> false
            else -> throw ApiError(400, "action must be toggle, add or remove")
        }
        if (active && existing == null) addActive(u.id, m.documentId, cat, Instant.now())
        if (!active && existing != null) userActives.remove(existing)
        return buildJsonObject {
            put("active", active); put("count", countOf(m.documentId, cat)); put("category", cat); put("mangaDocumentId", m.documentId)
        }
    }

    // ---- ratings (E23, E24) ----
    private fun ratingJson(m: Manga, score: Int, withAggregate: Boolean) = buildJsonObject {
        put("score", score); put("mangaId", m.id.toString()); put("mangaDocumentId", m.documentId)
        if (withAggregate) ratingOf(m.documentId).let { (avg, count) -> put("ratingAverage", avg); put("ratingCount", count) }
    }

    private fun myRating(u: User, m: Manga): JsonObject? =
        ratings.firstOrNull { it.userId == u.id && it.mangaDocumentId == m.documentId }?.let { ratingJson(m, it.score, false) }

    private fun submitRating(u: User, b: JsonObject): JsonObject {
        val doc = b.str("mangaDocumentId") ?: throw ApiError(400, "mangaDocumentId is required")
        val raw = b["score"] as? JsonPrimitive
        val score = raw?.takeIf { !it.isString }?.intOrNull?.takeIf { it.toString() == raw.content }
        if (score == null || score !in 1..10) throw ApiError(400, "score must be an integer from 1 to 10")
        val m = mangaOr404(doc)
        val now = Instant.now()
        val existing = ratings.firstOrNull { it.userId == u.id && it.mangaDocumentId == m.documentId }
        if (existing != null) { existing.score = score; existing.updatedAt = now } else ratings += Rating(u.id, m.documentId, score, now, now)
        return ratingJson(m, score, true)
    }

    // ---- updates (E25..E27) ----
    private fun releaseInfoJson(r: ReleaseInfo) = buildJsonObject {
        put("id", r.id); put("documentId", r.documentId); put("versionName", r.versionName)
        put("releaseNotes", r.releaseNotes); put("announcement", r.announcement)
        put("createdAt", iso(r.createdAt)); put("updatedAt", iso(r.createdAt)); put("publishedAt", iso(r.createdAt))
    }

    private fun releaseInfosFor(versionName: String?): JsonObject {
        val found = releaseInfos.filter { versionName == null || it.versionName == versionName }
        return buildJsonObject {
            put("data", JsonArray(found.map(::releaseInfoJson)))
            put("meta", buildJsonObject { put("pagination", QueryEngine.pagination(1, QueryEngine.DEFAULT_PAGE_SIZE, found.size)) })
        }
    }

    private fun apkJson(f: ApkFile) = buildJsonObject {
        val bytes = Placeholders.apk(f.fileName)
        put("id", f.id); put("abi", f.abi); put("url", "$publicBase/uploads/apk/${f.fileName}")
        put("sha256", Placeholders.sha256(bytes)); put("size", Placeholders.sizeLabel(bytes)); put("note", f.note)
    }

    private fun appVersionsFor(q: Query): JsonObject {
        val beta = q["beta"] == "1" || q["beta"] == "true"
        val latest = q["latest"] == "1" || q["latest"] == "true"
        val list = appVersions.filter { it.channel == "stable" || (beta && it.channel == "beta") }
            .sortedByDescending { it.versionCode }
            .let { if (latest) it.take(1) else it }
        return buildJsonObject {
            put("data", JsonArray(list.map { v ->
                buildJsonObject {
                    put("id", v.id); put("documentId", v.documentId); put("versionCode", v.versionCode)
                    put("versionName", v.versionName); put("minSupportedCode", v.minSupportedCode); put("channel", v.channel)
                    put("stagedRolloutPercent", v.stagedRolloutPercent); put("minSdk", v.minSdk)
                    put("createdAt", iso(v.createdAt)); put("updatedAt", iso(v.createdAt)); put("publishedAt", iso(v.createdAt))
                    releaseInfos.firstOrNull { it.versionName == v.releaseInfoVersionName }?.let { put("releaseInfo", releaseInfoJson(it)) }
                    put("versions", JsonArray(emptyList()))
                    v.apk?.let { put("apk", apkJson(it)) }
                    put("splits", JsonArray(v.splits.map(::apkJson)))
                }
            }))
            put("meta", buildJsonObject { put("pagination", QueryEngine.pagination(1, QueryEngine.DEFAULT_PAGE_SIZE, list.size)) })
        }
    }

    // ---- files under /uploads/ ----
    private fun serveUpload(ex: HttpExchange, rest: String) {
        val parts = rest.split('/')
        fun pngName(s: String) = s.removeSuffix(".png").takeIf { s.endsWith(".png") }
        val bytes: ByteArray? = when {
            parts.size == 2 && parts[0] == "covers" -> pngName(parts[1])?.let { d -> mangas.firstOrNull { it.documentId == d } }?.let { Placeholders.cover(it.id) }
            parts.size == 2 && parts[0] == "posters" -> pngName(parts[1])?.let { d -> mangas.firstOrNull { it.documentId == d } }?.let { Placeholders.poster(it.id) }
            parts.size == 3 && parts[0] == "pages" -> {
                val c = chapters.firstOrNull { it.documentId == parts[1] }
                val no = pngName(parts[2])?.toIntOrNull()
                if (c != null && no != null && no in 1..c.pagesCount) Placeholders.page(c.id, no) else null
            }
            parts.size == 2 && parts[0] == "avatars" -> pngName(parts[1])?.let { Placeholders.avatar(it.hashCode() and 0xffff) }
            parts.size == 2 && parts[0] == "apk" ->
                appVersions.flatMap { listOfNotNull(it.apk) + it.splits }.firstOrNull { it.fileName == parts[1] }?.let { Placeholders.apk(it.fileName) }
            else -> null
        }
        if (bytes == null) throw ApiError(404, "Not Found")
        val type = if (parts[0] == "apk") "application/vnd.android.package-archive" else "image/png"
        ex.responseHeaders.add("Content-Type", type)
        ex.responseHeaders.add("Cache-Control", "public, max-age=86400")
        if (ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(200, -1)
        } else {
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
    }

    // ---- plumbing ----
    private fun parseBody(body: String): JsonObject =
        runCatching { Json.parseToJsonElement(body).jsonObject }.getOrElse { throw ApiError(400, "Invalid JSON body") }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun send(ex: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.responseHeaders.add("Cache-Control", "no-cache")
        if (ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
    }

    private fun sendError(ex: HttpExchange, status: Int, name: String, message: String) = send(ex, status, buildJsonObject {
        put("data", JsonNull)
        put("error", buildJsonObject { put("status", status); put("name", name); put("message", message); put("details", buildJsonObject {}) })
    })
}

/**
 * Starts the replacement server for a manual run: port from the first argument or `PORT` (default 1337),
 * OIDC stand-in port from the second argument or `OIDC_PORT` (default 1443), image host from `PUBLIC_BASE_URL`.
 */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: System.getenv("PORT")?.toIntOrNull() ?: 1337
    val oidcPort = args.getOrNull(1)?.toIntOrNull() ?: System.getenv("OIDC_PORT")?.toIntOrNull() ?: 1443
    val server = ReplacementServer(port, oidcPort, System.getenv("PUBLIC_BASE_URL")).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Replacement server: ${server.baseUrl}")
    println("OIDC stand-in issuer: ${server.oidc.issuer} (client id ${OidcStandIn.CLIENT_ID}, redirect ${OidcStandIn.REDIRECT_URI})")
    Thread.currentThread().join()
}
