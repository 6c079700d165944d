/*
 * Calls the manga and tag repositories through the app's Retrofit setup against a replacement
 * server, then compares the results with the server's own data.
 */
package com.obnetor.xfanmanga

import com.obnetor.xfanmanga.data.manga.MangaRepository
import com.obnetor.xfanmanga.data.network.NetworkModule
import com.obnetor.xfanmanga.data.network.NetworkResult
import com.obnetor.xfanmanga.data.tag.TagRepository
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import stubserver.ReplacementServer

/** The repositories' query rules against the replacement server on 127.0.0.1. */
class DataRulesTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own server and stop()
     * ends it.
     */
    private val server = ReplacementServer().apply { start() }
    private val retrofit = run {
        // The property is set before provideRetrofit, which these tests rely on to point the
        // client at this server.
        System.setProperty(NetworkModule.BASE_URL_PROPERTY, server.baseUrl)
        NetworkModule.provideRetrofit(OkHttpClient())
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty(NetworkModule.BASE_URL_PROPERTY)
    }

    @Test
    fun tagFilterMatchesAnyOfTheTags() {
        val wanted = listOf("tag01", "tag02")
        val result = runBlocking {
            MangaRepository(NetworkModule.createMangaService(retrofit))
                .fetchFiltered(null, wanted, page = 1, pageSize = 100, unlockStatus = null, sort = "id:asc")
        }
        // A manga counts if it has any one of the wanted tags. The comparison includes order, so
        // it expects server.mangas in ascending id order to match sort "id:asc".
        val expected = server.mangas.filter { m -> m.tags.any { it.documentId in wanted } }.map { it.documentId }
        assertEquals(expected, (result as NetworkResult.Success).data.first.map { it.documentId })
    }

    @Test
    fun limitedTagsPageWithoutRepeats() {
        val tags = runBlocking {
            TagRepository(NetworkModule.createStrapiService(retrofit)).fetchLimitedTags(limit = 12, pageSize = 5)
        }
        // A limit of 12 with a page size of 5 spans three pages (5 + 5 + 2). The result must equal
        // the first 12 server tags, with none repeated and none missing.
        assertEquals(server.tags.take(12).map { it.name }, tags.map { it.name })
    }
}
