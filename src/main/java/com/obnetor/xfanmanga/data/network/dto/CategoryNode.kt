package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

/**
 * 分类节点 DTO
 *
 * 顶层字段为 id / documentId / name，其余字段收纳在 `attributes` 子对象里。
 */
@Serializable
data class CategoryNode(
    val id: Int? = null,
    val documentId: String? = null,
    val name: String? = null,
    val attributes: CategoryAttributes? = null,
)
