/*
 * Loads tags from the Strapi service page by page and turns each returned node into a Tag,
 * dropping any node without a name. One method follows the server's page count to the last page.
 * Another stops after a set number of nodes. A third filters a single fetched page locally by
 * name.
 */
package com.obnetor.xfanmanga.data.tag

import com.obnetor.xfanmanga.data.network.StrapiService
import com.obnetor.xfanmanga.data.network.dto.TagNode

class TagRepository(
    private val service: StrapiService
) {
    @Deprecated("使用 fetchLimitedTags 替代，避免加载过多不必要的标签数据")
    suspend fun fetchAllTags(maxPageSize: Int = 50): List<Tag> {
        val all = mutableListOf<Tag>()
        var page = 1
        while (true) {
            val resp = service.getTags(page = page, pageSize = maxPageSize)
            val list = resp.data.orEmpty().mapNotNull { it.toTag() }
            all.addAll(list)
            // Without pagination metadata, the response counts as the only page and the loop stops
            // after it.
            val pageCount = resp.meta?.pagination?.pageCount ?: 1
            if (page >= pageCount) break
            page++
        }
        return all
    }

    /**
     * 获取限定数量的标签（避免加载过多不必要的标签数据）
     */
    suspend fun fetchLimitedTags(limit: Int = 100, pageSize: Int = 25): List<Tag> {
        if (limit <= 0) return emptyList()
        val all = mutableListOf<Tag>()
        var page = 1
        var fetchedCount = 0

        // limit 60 with pageSize 25 requests pages 1 to 3 of 25 tags and keeps 10 of the last;
        // every page keeps the same size so that the server's offsets line up.
        while (fetchedCount < limit) {
            // This caps only how many nodes are kept from the page, not how many are requested.
            val currentPageSize = minOf(pageSize, limit - fetchedCount)
            val resp = service.getTags(page = page, pageSize = pageSize)
            val data = resp.data.orEmpty().take(currentPageSize)
            val list = data.mapNotNull { it.toTag() }
            all.addAll(list)
            // Raw nodes are counted, not converted tags, so nameless nodes still use up the limit
            // and fewer than limit tags can be returned.
            fetchedCount += data.size

            // 如果没有更多数据或已达到限制，退出
            if (data.size < currentPageSize || fetchedCount >= limit) break
            page++
        }
        return all
    }

    /**
     * 搜索标签（不区分大小写的包含匹配）
     */
    suspend fun searchTags(query: String, limit: Int = 20): List<Tag> {
        if (query.isBlank()) return emptyList()

        // 只获取第一页标签并在本地过滤
        val allTags = service.getTags(page = 1, pageSize = limit).data.orEmpty().mapNotNull { it.toTag() }
        return allTags
            .filter { it.name.contains(query, ignoreCase = true) }
            .take(limit)
    }

    private fun TagNode.toTag(): Tag? {
        // A node with no name maps to null, so the callers' mapNotNull leaves it out.
        val displayName = name ?: return null
        return Tag(
            id = id,
            documentId = documentId,
            name = displayName
        )
    }
}
