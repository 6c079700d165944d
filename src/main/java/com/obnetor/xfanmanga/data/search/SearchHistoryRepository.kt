/*
 * Stores recent search queries through the database's recent-search DAO, moving every read and
 * write onto the IO dispatcher.
 */
package com.obnetor.xfanmanga.data.search

import com.obnetor.xfanmanga.data.local.AppDatabase
import com.obnetor.xfanmanga.data.local.entity.SearchRecentEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SearchHistoryRepository(private val db: AppDatabase) {
    private val dao = db.searchRecentDao()

    suspend fun list(limit: Int = 10): List<String> = withContext(Dispatchers.IO) {
        dao.listRecent(limit)
    }

    suspend fun save(query: String) = withContext(Dispatchers.IO) {
        // Blank input is ignored; other queries are saved trimmed with the current time, so " one
        // " is stored as "one".
        if (query.isBlank()) return@withContext
        val entity = SearchRecentEntity(query = query.trim(), updatedAt = System.currentTimeMillis())
        dao.upsert(entity)
    }

    suspend fun remove(query: String) = withContext(Dispatchers.IO) {
        dao.delete(query)
    }

    suspend fun clear() = withContext(Dispatchers.IO) {
        dao.clear()
    }
}
