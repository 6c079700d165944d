/*
 * Holds each distinct query once; updatedAt orders the recent list.
 */
package com.obnetor.xfanmanga.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "search_recent")
data class SearchRecentEntity(
    @PrimaryKey val query: String,
    val updatedAt: Long
)
