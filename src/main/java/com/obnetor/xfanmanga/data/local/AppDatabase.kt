/*
 * Declares the Room database over four tables and exposes one DAO per area: ChapterDao serves both
 * chapter_cache and page_cache, while reading progress and recent searches each get their own.
 * Room generates the implementation, and any change to an entity's columns requires raising
 * version.
 */
package com.obnetor.xfanmanga.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.obnetor.xfanmanga.data.local.dao.ChapterDao
import com.obnetor.xfanmanga.data.local.dao.ProgressDao
import com.obnetor.xfanmanga.data.local.dao.SearchRecentDao
import com.obnetor.xfanmanga.data.local.entity.ChapterEntity
import com.obnetor.xfanmanga.data.local.entity.PageEntity
import com.obnetor.xfanmanga.data.local.entity.ReadingProgressEntity
import com.obnetor.xfanmanga.data.local.entity.SearchRecentEntity

@Database(
    entities = [ChapterEntity::class, PageEntity::class, ReadingProgressEntity::class, SearchRecentEntity::class],
    version = 2
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun chapterDao(): ChapterDao
    abstract fun progressDao(): ProgressDao
    abstract fun searchRecentDao(): SearchRecentDao
}
