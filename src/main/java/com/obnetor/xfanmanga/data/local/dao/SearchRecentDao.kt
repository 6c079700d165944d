/*
 * Keeps recent search terms with query as the key and inserts that replace, so searching a term
 * again refreshes its updatedAt and moves it to the front of listRecent, which returns at most
 * limit terms.
 */
package com.obnetor.xfanmanga.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obnetor.xfanmanga.data.local.entity.SearchRecentEntity

@Dao
interface SearchRecentDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: SearchRecentEntity)

    @Query("SELECT query FROM search_recent ORDER BY updatedAt DESC LIMIT :limit")
    suspend fun listRecent(limit: Int): List<String>

    @Query("DELETE FROM search_recent WHERE query = :query")
    suspend fun delete(query: String)

    @Query("DELETE FROM search_recent")
    suspend fun clear()
}
