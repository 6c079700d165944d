/*
 * Splits a chapter's pages, numbered from 1, into consecutive fixed-size batches at construction
 * and tracks which pages are loaded and which batches are in flight. Callers look up the batch for
 * the current page and ask whether preloading is due and which later batches to fetch. They then
 * report each fetch through markBatchLoading, followed by markBatchLoaded or markBatchLoadFailed.
 * Loaded pages are kept in a map keyed by page number and mirrored as a set in a StateFlow, so
 * observers see progress while batch completeness is checked against the map.
 */
package com.obnetor.xfanmanga.data.chapter

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 章节页面管理器
 * 负责管理章节页面的分批加载、预加载逻辑和批次信息维护
 * 
 * 核心功能：
 * - 初始化时计算和维护所有批次信息
 * - 提供 getBatchForPage() 方法快速查找指定页面所属批次
 * - 维护已加载页面集合，支持快速查询和缓存管理
 * - 提供批次预加载决策逻辑
 */
class ChapterPageManager(
    private val totalPageCount: Int,
    private val chapterDocumentId: String,
    private val config: ChapterPageConfig = ChapterPageConfig()
) {
    
    // 已加载页面的状态管理
    private val _loadedPages = MutableStateFlow<Set<Int>>(emptySet())
    /**
     * Each update assigns a freshly copied set, and StateFlow emits only when the new value
     * differs, so re-adding pages already present emits nothing.
     */
    val loadedPages: StateFlow<Set<Int>> = _loadedPages.asStateFlow()
    
    // 正在加载的批次
    private val _loadingBatches = MutableStateFlow<Set<Int>>(emptySet())
    val loadingBatches: StateFlow<Set<Int>> = _loadingBatches.asStateFlow()
    
    // 当前批次信息
    private val _currentBatchIndex = MutableStateFlow(0)
    /**
     * Only moves upward, because markBatchLoaded raises it to the highest completed batch index
     * and nothing lowers it.
     */
    val currentBatchIndex: StateFlow<Int> = _currentBatchIndex.asStateFlow()
    
    // 批次信息列表 - 初始化时计算并维护
    private val mutablePageBatches = mutableListOf<PageBatch>()
    val pageBatches: List<PageBatch> get() = mutablePageBatches
    
    // 已加载页面缓存 - 用于快速查询页面是否已加载
    private val loadedPagesMap = mutableMapOf<Int, Page>()
    
    init {
        // 初始化时计算所有批次信息
        initializeBatches()
    }
    
    /**
     * 初始化批次信息
     * 计算并维护所有批次的起始-终止页面映射关系
     */
    private fun initializeBatches() {
        mutablePageBatches.clear()
        
        var startPage = 1
        var batchIndex = 0
        
        // With totalPageCount 25 and batchSize 10 this builds 1–10, 11–20 and 21–25 at indices 0,
        // 1 and 2, while a totalPageCount of 0 builds no batches.
        while (startPage <= totalPageCount) {
            val idealEndPage = startPage + config.batchSize - 1
            val endPage = minOf(idealEndPage, totalPageCount)
            
            // pageSize is the nominal batch size (capped at maxBatchSize), also for the clipped
            // last batch: page N of that size then addresses exactly this batch's range.
            mutablePageBatches.add(
                PageBatch(
                    batchIndex = batchIndex,
                    startPage = startPage,
                    endPage = endPage,
                    pageSize = minOf(config.batchSize, config.maxBatchSize)
                )
            )
            
            // batchIndex always equals the batch's list position, which getBatchesToPreload,
            // isBatchLoaded and getBatchAtIndex rely on when indexing pageBatches.
            startPage = endPage + 1
            batchIndex++
        }
    }

    fun getFirstBatch(): PageBatch? {
        return pageBatches.firstOrNull()
    }

    
    /**
     * 根据页面页码快速查找对应的批次信息
     */
    fun getBatchForPage(pageNumber: Int): PageBatch? {
        // Linear scan that returns null for page numbers outside 1..totalPageCount, such as 0 or
        // 26 in a 25-page chapter.
        return mutablePageBatches.find { batch ->
            pageNumber >= batch.startPage && pageNumber <= batch.endPage
        }
    }
    
    // 获取需要预加载的批次
    fun getBatchesToPreload(currentPageNumber: Int): List<PageBatch> {
        val currentBatch = getBatchForPage(currentPageNumber) ?: return emptyList()
        val batchesToLoad = mutableListOf<PageBatch>()
        val currentBatchIndex = currentBatch.batchIndex
        val preloadDistance = config.preloadDistance
        
        // 预加载后续批次
        for (batchOffset in 1..preloadDistance) {
            val targetBatchIndex = currentBatchIndex + batchOffset
            if (targetBatchIndex < pageBatches.size) {
                val batch = pageBatches[targetBatchIndex]
                if (!isBatchLoaded(targetBatchIndex) && !isBatchLoading(targetBatchIndex)) {
                    batchesToLoad.add(batch)
                }
            }
        }
        
        return batchesToLoad
    }
    
    /**
     * 标记批次开始加载
     */
    fun markBatchLoading(batchIndex: Int) {
        // Adding an index that is already present leaves one entry, so repeated calls are
        // harmless.
        val currentLoadingBatches = _loadingBatches.value.toMutableSet()
        currentLoadingBatches.add(batchIndex)
        _loadingBatches.value = currentLoadingBatches
    }
    
    /**
     * 标记批次加载完成
     * 更新已加载页面缓存和状态集合
     */
    fun markBatchLoaded(batchIndex: Int, pages: List<Page>) {
        // 更新加载状态
        val currentLoadingBatches = _loadingBatches.value.toMutableSet()
        currentLoadingBatches.remove(batchIndex)
        _loadingBatches.value = currentLoadingBatches
        
        // 更新已加载页面集合和缓存
        val currentLoadedPages = _loadedPages.value.toMutableSet()
        // Pages are cached under their own pageNo whether or not they fall in this batch's range,
        // and a later page with the same number replaces the earlier one.
        pages.forEach { page ->
            // 添加到缓存映射中
            loadedPagesMap[page.pageNo] = page
            // 添加到页码集合中
            currentLoadedPages.add(page.pageNo)
        }
        _loadedPages.value = currentLoadedPages
        
        // 更新当前批次索引
        if (batchIndex > _currentBatchIndex.value) {
            _currentBatchIndex.value = batchIndex
        }
    }
    
    /**
     * 标记批次加载失败
     */
    fun markBatchLoadFailed(batchIndex: Int) {
        // Only the loading flag is cleared, so getBatchesToPreload can offer this batch again.
        val currentLoadingBatches = _loadingBatches.value.toMutableSet()
        currentLoadingBatches.remove(batchIndex)
        _loadingBatches.value = currentLoadingBatches
    }
    
    /**
     * 检查批次是否已加载
     */
    fun isBatchLoaded(batchIndex: Int): Boolean {
        val batch = pageBatches.getOrNull(batchIndex) ?: return false
        // A batch counts as loaded only when every page in its range is cached, so a partial
        // result leaves it eligible for preloading.
        return (batch.startPage..batch.endPage).all { pageNo ->
            loadedPagesMap.containsKey(pageNo)
        }
    }
    
    /**
     * 检查批次是否正在加载
     */
    fun isBatchLoading(batchIndex: Int): Boolean {
        return batchIndex in _loadingBatches.value
    }
    
    /**
     * 获取指定范围内已加载的页面（按顺序）
     */
    fun getPages(startPage: Int, endPage: Int): List<Page> {
        // Missing pages are dropped, so the list can be shorter than the range without marking
        // where the gaps are.
        return (startPage..endPage).mapNotNull { pageNo ->
            loadedPagesMap[pageNo]
        }
    }
    
    /**
     * 获取所有已加载的页面
     */
    fun getAllLoadedPages(): List<Page> {
        return loadedPagesMap.values.sortedBy { it.pageNo }
    }
    
    /**
     * 检查是否需要预加载
     */
    fun shouldTriggerPreload(currentPageNumber: Int): Boolean {
        val currentBatch = getBatchForPage(currentPageNumber) ?: return false
        // For batch 11–20 with preloadTriggerPages 3, this is true for pages 17 through 20.
        return currentBatch.endPage - currentPageNumber <= config.preloadTriggerPages
    }
    
    /**
     * 获取批次数量
     */
    fun getBatchCount(): Int = pageBatches.size
    
    /**
     * 获取指定批次信息
     */
    fun getBatchAtIndex(index: Int): PageBatch? = pageBatches.getOrNull(index)
    
    /**
     * 获取加载进度
     */
    fun getLoadingProgress(): LoadingProgress {
        // Counts distinct cached page numbers, including any outside the chapter, and
        // isFullyLoaded compares only this count with totalPageCount.
        val loadedCount = _loadedPages.value.size
        val totalBatches = pageBatches.size
        // Each check scans its batch's whole page range, costing one map lookup per page.
        val loadedBatches = pageBatches.count { batch -> isBatchLoaded(batch.batchIndex) }
        
        return LoadingProgress(
            loadedPages = loadedCount,
            totalPages = totalPageCount,
            loadedBatches = loadedBatches,
            totalBatches = totalBatches,
            isFullyLoaded = loadedCount >= totalPageCount
        )
    }
}
