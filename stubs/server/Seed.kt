// Seed data and in-memory model of the replacement for the app's real backend server.
// For tests and manual runs only: everything here is fictional and lives in memory.
package stubserver

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** The backend's timestamp form: ISO-8601 UTC with millis. */
fun iso(t: Instant): String = ISO.format(t)

class Category(val id: Int, val documentId: String, val name: String, val slug: String)

class Tag(val id: Int, val documentId: String, val name: String)

class Alias(val id: Int, val documentId: String, val name: String)

class Chapter(
    val id: Int,
    val documentId: String,
    val mangaDocumentId: String,
    val title: String,
    val index: Int,
    val pagesCount: Int,
    val updatedAt: Instant,
)

class Manga(
    val id: Int,
    val documentId: String,
    val name: String,
    val pinyinName: String,
    val summary: String,
    val lockStatus: String,
    val isRecommended: Boolean,
    val category: Category,
    val tags: List<Tag>,
    val aliases: List<Alias>,
    val author: String?,
    val platform: String?,
    val dayUpdate: String?,
    var daily: Int,
    var weekly: Int,
    var monthly: Int,
    val createdAt: Instant,
    val chapters: List<Chapter>,
) {
    /** A manga is as new as its newest chapter. */
    val updatedAt: Instant get() = chapters.maxOf { it.updatedAt }
}

class User(
    val id: Int,
    val documentId: String,
    val username: String,
    val email: String,
    /** Plain seeded password; null for accounts that only sign in through OIDC (or cannot sign in). */
    val password: String?,
    var displayName: String,
    var avatar: String?,
    val provider: String,
    val oidcSub: String? = null,
    val createdAt: Instant = Instant.parse("2024-06-01T08:00:00Z"),
    var updatedAt: Instant = createdAt,
)

class UserActive(
    val id: Int,
    val documentId: String,
    val userId: Int,
    val mangaDocumentId: String,
    val category: String,
    val createdAt: Instant,
)

class Rating(val userId: Int, val mangaDocumentId: String, var score: Int, val createdAt: Instant, var updatedAt: Instant)

class ReleaseInfo(
    val id: Int,
    val documentId: String,
    val versionName: String,
    val releaseNotes: String,
    val announcement: String?,
    val createdAt: Instant,
)

class ApkFile(val id: Int, val abi: String, val fileName: String, val note: String?)

/** Mutable so tests can shape the update check (see [ReplacementServer.forceUpdate] and friends). */
class AppVersion(
    val id: Int,
    val documentId: String,
    var versionCode: Int,
    var versionName: String,
    var minSupportedCode: Int,
    var channel: String,
    var releaseInfoVersionName: String?,
    var apk: ApkFile?,
    var splits: List<ApkFile>,
    val createdAt: Instant,
    var stagedRolloutPercent: Int = 100,
    var minSdk: Int = 26,
)

/** The seed: fixed lists, built once per server. Mutable state (actives, ratings, users) lives in [Store]. */
object Seed {
    val categories = listOf(
        Category(1, "cat01", "热血", "action"),
        Category(2, "cat02", "科幻", "sci-fi"),
        Category(3, "cat03", "恋爱", "romance"),
        Category(4, "cat04", "悬疑", "mystery"),
        Category(5, "cat05", "搞笑", "comedy"),
        Category(6, "cat06", "奇幻", "fantasy"),
    )

    val tags = listOf("冒险", "校园", "机甲", "魔法", "推理", "日常", "治愈", "战斗", "穿越", "美食", "运动", "历史", "恐怖", "音乐", "友情")
        .mapIndexed { i, n -> Tag(i + 1, "tag%02d".format(i + 1), n) }

    /** name, pinyinName, category id, tag ids, lockStatus, isRecommended, author, platform, dayUpdate, alias. */
    private class Row(
        val name: String, val pinyin: String, val cat: Int, val tags: List<Int>, val lock: String, val rec: Boolean,
        val author: String?, val platform: String?, val dayUpdate: String?, val alias: String? = null,
    )

    private val rows = listOf(
        Row("星海漫游", "xinghaimanyou", 2, listOf(1, 3, 15), "free", true, "林远舟", "星火漫画", "1话", "Star Sea Wanderer"),
        Row("烈焰少年", "lieyanshaonian", 1, listOf(8, 15), "free", false, "赵铁", "星火漫画", null),
        Row("月下咖啡馆", "yuexiakafeiguan", 3, listOf(6, 7), "VIP", true, "苏晚", "青柠文库", "2话", "Moonlit Cafe"),
        Row("雾城疑案", "wuchengyian", 4, listOf(5, 13), "free", false, "陈默", null, null),
        Row("猫咪大作战", "maomidazuozhan", 5, listOf(6, 15), "free", true, "团子", "青柠文库", "1话"),
        Row("龙骨之书", "longguzhishu", 6, listOf(1, 4), "locked", false, "白鸦", "星火漫画", null, "Book of Dragonbone"),
        Row("钢铁之翼", "gangtiezhiyi", 2, listOf(3, 8), "VIP", true, "顾北", "星火漫画", null, "Iron Wings"),
        Row("拳道无双", "quandaowushuang", 1, listOf(8, 11), "free", false, null, null, null),
        Row("樱花信笺", "yinghuaxinjian", 3, listOf(2, 7), "free", true, "苏晚", "青柠文库", null),
        Row("午夜列车", "wuyelieche", 4, listOf(5, 13, 9), "VIP", false, "陈默", "青柠文库", "1话", "Midnight Train"),
        Row("便当大王", "biandangdawang", 5, listOf(10, 2), "free", false, "团子", null, null),
        Row("精灵旅团", "jinglinglvtuan", 6, listOf(1, 4, 15), "free", true, "白鸦", "星火漫画", null),
        Row("时间回廊", "shijianhuilang", 2, listOf(9, 5), "free", false, "顾北", "星火漫画", "3话", "Corridor of Time"),
        Row("赤焰篮球", "chiyanlanqiu", 1, listOf(11, 2, 15), "locked", true, "赵铁", "星火漫画", null),
        Row("夏日海风", "xiarihaifeng", 3, listOf(7, 6), "VIP", false, "苏晚", null, null),
        Row("密室十三", "mishishisan", 4, listOf(5), "free", true, "陈默", "青柠文库", null, "Room Thirteen"),
        Row("社团奇葩说", "shetuanqipashuo", 5, listOf(2, 6), "free", false, "团子", "青柠文库", "1话"),
        Row("魔法学徒", "mofaxuetu", 6, listOf(4, 2), "free", false, "白鸦", "星火漫画", null, "The Apprentice"),
        Row("深空信号", "shenkongxinhao", 2, listOf(3, 13), "VIP", true, "林远舟", "星火漫画", null),
        Row("剑影江湖", "jianyingjianghu", 1, listOf(8, 12), "free", false, "赵铁", null, "2话", "Sword Shadows"),
        Row("雨巷情书", "yuxiangqingshu", 3, listOf(12, 7), "locked", false, "苏晚", "青柠文库", null),
        Row("无声证人", "wushengzhengren", 4, listOf(5, 13), "free", true, "陈默", "青柠文库", null),
        Row("厨房战争", "chufangzhanzheng", 5, listOf(10, 8), "free", false, null, "星火漫画", null, "Kitchen Wars"),
        Row("风语森林", "fengyusenlin", 6, listOf(4, 7), "free", false, "白鸦", "星火漫画", null),
        Row("机甲黎明", "jijialiming", 2, listOf(3, 8, 1), "VIP", true, "顾北", "星火漫画", "1话", "Mecha Dawn"),
        Row("白帆远航", "baifanyuanhang", 1, listOf(1, 15), "free", false, "赵铁", null, null),
        Row("星光约定", "xingguangyueding", 3, listOf(14, 2), "free", true, "苏晚", "青柠文库", null),
        Row("古堡谜影", "gubaomiying", 4, listOf(13, 12), "free", false, "陈默", null, null, "Castle Shadows"),
        Row("打工勇者", "dagongyongzhe", 5, listOf(1, 9, 6), "locked", false, "团子", "青柠文库", "2话"),
        Row("云端王国", "yunduanwangguo", 6, listOf(4, 1, 14), "free", true, "白鸦", "星火漫画", null),
    )

    /** Chapters per manga (2..6), and pages per chapter in 8..95. Exactly one chapter each of 40, 80 and 95 pages. */
    private fun pageCounts(i: Int): List<Int> = when (i) {
        1 -> listOf(24, 40, 95)          // m0001: c0001-02 has 40 pages, c0001-03 has 95
        2 -> listOf(18, 80)              // m0002: c0002-02 has 80 pages
        else -> {
            val n = 2 + (i * 7) % 5      // 2..6 chapters
            (1..n).map { k ->
                var p = 8 + (i * 13 + k * 29) % 88   // 8..95
                if (p == 40 || p == 80 || p == 95) p -= 1
                p
            }
        }
    }

    private val seedEnd: Instant = Instant.parse("2025-03-01T09:30:00Z")
    private const val DAY = 86_400L

    /** Built fresh for each server, since popularity counts change as chapters are read. */
    fun mangas(): List<Manga> = run {
        var chapterId = 0
        var aliasId = 0
        rows.mapIndexed { idx, r ->
            val i = idx + 1
            val doc = "m%04d".format(i)
            val counts = pageCounts(i)
            // Newest chapter dates form another order than ids or creation dates.
            val newest = seedEnd.minusSeconds(((i * 13) % 30) * DAY + i * 60L)
            val chapters = counts.mapIndexed { k, pages ->
                Chapter(
                    id = ++chapterId,
                    documentId = "c%04d-%02d".format(i, k + 1),
                    mangaDocumentId = doc,
                    title = "第${k + 1}话",
                    index = k + 1,
                    pagesCount = pages,
                    updatedAt = newest.minusSeconds((counts.size - 1 - k) * 7 * DAY),
                )
            }
            Manga(
                id = i,
                documentId = doc,
                name = r.name,
                pinyinName = r.pinyin,
                summary = "《${r.name}》是一部${categories[r.cat - 1].name}题材的虚构漫画，讲述主角们的第${i}段旅程。",
                lockStatus = r.lock,
                isRecommended = r.rec,
                category = categories[r.cat - 1],
                tags = r.tags.map { tags[it - 1] },
                aliases = listOfNotNull(r.alias).map { ++aliasId; Alias(aliasId, "al%03d".format(aliasId), it) },
                author = r.author,
                platform = r.platform,
                dayUpdate = r.dayUpdate,
                // Three different permutations, so daily, weekly and monthly rankings differ.
                daily = 5 + ((i * 7) % 30) * 10,
                weekly = 300 + ((i * 11) % 30) * 60,
                monthly = 2100 + ((i * 23) % 30) * 250,
                createdAt = Instant.parse("2024-01-01T08:00:00Z").plusSeconds(((i * 17) % 30) * 5 * DAY + i * 3600L),
                chapters = chapters,
            )
        }
    }

    /** Users 1..3 can sign in (3 only through OIDC); 4..11 are background readers whose likes and ratings fill the counts. */
    fun users(): List<User> = listOf(
        User(1, "u0001", "reader", "reader@example.test", "reader123", "读者一号", null, "local"),
        User(2, "u0002", "alice", "alice@example.test", "alice123", "Alice", null, "local"),
        User(3, "u0003", "sky", "sky@example.test", null, "云游客", null, "oidc", oidcSub = OidcStandIn.SEEDED_SUB),
    ) + (4..11).map { User(it, "u%04d".format(it), "fan%02d".format(it), "fan%02d@example.test".format(it), null, "书友%02d".format(it), null, "local") }

    /** (username, mangaDocumentId, category) */
    val userActives: List<Triple<String, String, String>> = listOf(
        Triple("reader", "m0002", "like"),
        Triple("reader", "m0003", "like"),
        Triple("reader", "m0001", "favourite"),
        Triple("reader", "m0005", "favourite"),
        Triple("alice", "m0001", "like"),
    )

    /** (username, mangaDocumentId, score) */
    val ratings: List<Triple<String, String, Int>> = listOf(
        Triple("reader", "m0001", 9),
        Triple("alice", "m0001", 7),
    )

    /** Background readers: fan k likes manga i if k-3 <= (5i mod 9), favourites if k-3 <= (2i mod 5), rates if k-3 <= (7i mod 9). */
    fun backgroundLikes(i: Int, k: Int) = k - 3 <= (i * 5) % 9
    fun backgroundFavourite(i: Int, k: Int) = k - 3 <= (i * 2) % 5
    fun backgroundScore(i: Int, k: Int): Int? = if (k - 3 <= (i * 7) % 9) 4 + ((i * 3 + k * 5) % 7) else null

    val releaseInfos = listOf(
        ReleaseInfo(1, "ri0001", "alpha0.9-1026",
            "## alpha0.9-1026\n- 新增排行榜\n- 修复阅读器翻页卡顿", "欢迎使用 **xfanmanga** 测试版。",
            Instant.parse("2024-10-26T08:00:00Z")),
        ReleaseInfo(2, "ri0002", "alpha0.9-1101",
            "## alpha0.9-1101\n- 支持评分\n- 分类页可按锁定状态筛选\n- 更多细节优化", "新版本已发布，建议更新。",
            Instant.parse("2024-11-01T08:00:00Z")),
    )

    private val abis = listOf("arm64-v8a", "armeabi-v7a", "x86_64")

    fun apkFiles(versionName: String, firstId: Int): Pair<ApkFile, List<ApkFile>> =
        ApkFile(firstId, "universal", "xfanmanga-$versionName-universal.apk", "通用包") to
            abis.mapIndexed { j, abi -> ApkFile(firstId + 1 + j, abi, "xfanmanga-$versionName-$abi.apk", null) }

    fun appVersions(): List<AppVersion> {
        val (a1, s1) = apkFiles("alpha0.9-1026", 1)
        val (a2, s2) = apkFiles("alpha0.9-1101", 5)
        val (a3, s3) = apkFiles("alpha0.9-1108", 9)
        return listOf(
            AppVersion(1, "av0001", 15, "alpha0.9-1026", 12, "stable", "alpha0.9-1026", a1, s1, Instant.parse("2024-10-26T08:00:00Z")),
            AppVersion(2, "av0002", 16, "alpha0.9-1101", 12, "stable", "alpha0.9-1101", a2, s2, Instant.parse("2024-11-01T08:00:00Z")),
            AppVersion(3, "av0003", 17, "alpha0.9-1108", 12, "beta", null, a3, s3, Instant.parse("2024-11-08T08:00:00Z")),
        )
    }
}
