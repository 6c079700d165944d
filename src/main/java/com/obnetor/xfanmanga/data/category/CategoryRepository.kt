/*
 * Fetches categories from the service and turns each returned node into a Category.
 */
package com.obnetor.xfanmanga.data.category

import com.obnetor.xfanmanga.data.network.StrapiService
import com.obnetor.xfanmanga.data.network.dto.CategoryNode

class CategoryRepository(private val service: StrapiService) {
    suspend fun fetchCategories(): List<Category> {
        val resp = service.getCategories()
        // A null data list gives an empty result, and nameless nodes are dropped.
        return resp.data.orEmpty().mapNotNull { toCategory(it) }
    }

    private fun toCategory(node: CategoryNode): Category? {
        // The top-level name wins over attributes.name; if both are null, the node is skipped.
        val name = node.name ?: node.attributes?.name ?: return null
        return Category(node.id, node.documentId, name)
    }
}
