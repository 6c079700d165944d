/*
 * Drives a chapter reader screen: it resolves the manga id, picks a start page, then fetches the
 * chapter's pages batch by batch and publishes them as a ReaderUiState. load() must run first,
 * because it creates the ChapterPageManager and chapter info that later calls rely on. It then
 * loads the batch holding the start page, followed by the earlier batches, nearest first. Every
 * batch fetch goes through loadBatch under one mutex, so fetches run one at a time, and each
 * finished batch rebuilds the Success state from all loaded pages. onPageChanged saves reading
 * progress and asks the page manager whether to preload further batches; retryLoadBatch requests a
 * missing batch again.
 */
package com.obnetor.xfanmanga.ui.reader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfanmanga.data.chapter.ChapterInfo
import com.obnetor.xfanmanga.data.chapter.ChapterLocalRepository
import com.obnetor.xfanmanga.data.chapter.ChapterPageManager
import com.obnetor.xfanmanga.data.chapter.ChapterRepository
import com.obnetor.xfanmanga.data.chapter.LoadingProgress
import com.obnetor.xfanmanga.data.chapter.PageBatch
import com.obnetor.xfanmanga.data.chapter.ReadingProgressRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * mangaDocumentId is a var because load() replaces it with the resolved id. initialPageIndex stays
 * as passed, so each load() decides the start page afresh.
 */
class ReaderViewModel(
    private val repo: ChapterRepository,
    private val localRepo: ChapterLocalRepository,
    private val progressRepo: ReadingProgressRepository,
    private var mangaDocumentId: String,
    private val chapterDocumentId: String,
    private val pagesCount: Int,
    private val chapterTitle: String? = null,
    private val mangaTitle: String? = null,
    private val initialPageIndex: Int = 0
) : ViewModel() {
    /**
     * Set by load(); updateUiStateWithProgress returns without publishing anything while it is
     * still null.
     */
    private var chapterInfo: ChapterInfo? = null
    /**
     * Created anew by each load(). The batch methods dereference it with !!, so they must not run
     * before load() has set it.
     */
    private var pageManager: ChapterPageManager? = null
    /**
     * Cleared at the start of each load(), so a failed lookup is tried again on the next load.
     */
    private var fetchedMangaDocumentId: String? = null
    // 起始页（0 基）：请求给出的页，未给出时为本章保存的进度（继续阅读）
    private var startPageIndex = initialPageIndex

    /**
     * Starts as Loading. loadBatch turns a failure into Error only while the state is still
     * Loading, so once any batch has produced Success, later failures leave the shown pages in
     * place.
     */
    private val _uiState = MutableStateFlow<ReaderUiState>(ReaderUiState.Loading)
    val uiState: StateFlow<ReaderUiState> = _uiState.asStateFlow()
    
    // 防止并发加载同一批次的锁
    private val loadingMutex = Mutex()
    /**
     * Indexes of the batches whose fetch is in progress, exposed read-only to observers.
     */
    private val _loadingBatches = MutableStateFlow<Set<Int>>(emptySet())
    val loadingBatches: StateFlow<Set<Int>> = _loadingBatches.asStateFlow()

    /**
     * Returns the given or fetched id without a network call when either is present. Otherwise it
     * asks the repository by chapter id, and a failed lookup becomes a blank string. load() then
     * treats that as having no id: it reads no saved progress, and onPageChanged saves none.
     */
    private suspend fun ensureMangaDocumentId(): String {
        if (mangaDocumentId.isNotBlank() || fetchedMangaDocumentId != null) {
            return fetchedMangaDocumentId ?: mangaDocumentId
        }
        
        val fetched = runCatching { repo.fetchChapterMangaDocumentId(chapterDocumentId) }
            .getOrNull()
            .orEmpty()
        
        fetchedMangaDocumentId = fetched
        return fetchedMangaDocumentId!!
    }

    private fun provideUserFriendlyErrorMessage(error: Throwable): String {
        // The two socket exceptions are matched before IOException because both are IOException
        // subclasses and would otherwise get the generic network message.
        return when (error) {
            is UnknownHostException -> "网络连接失败，请检查网络设置"
            is SocketTimeoutException -> "请求超时，请稍后重试"
            is HttpException -> when (error.code()) {
                // Only these three HTTP codes get their own text; any other code is shown by its
                // number.
                404 -> "章节内容不存在"
                403 -> "没有访问权限"
                500 -> "服务器错误，请稍后重试"
                else -> "网络错误 (${error.code()})"
            }
            is IOException -> "网络连接异常，请重试"
            else -> "加载失败，请重试"
        }
    }

    /**
     * Resetting to Loading first means a failing first batch surfaces as Error, and a previous
     * chapter's Success is dropped, which the guard in onPageChanged depends on.
     */
    fun load() {
        _uiState.value = ReaderUiState.Loading
        viewModelScope.launch {
            try {
                // 重置内部状态
                fetchedMangaDocumentId = null
                
                // 确保获取漫画ID
                mangaDocumentId = ensureMangaDocumentId()

                // A request without a start page continues where this chapter's saved progress
                // left off; progress of another chapter starts it at its first page.
                startPageIndex = if (initialPageIndex > 0 || mangaDocumentId.isBlank()) initialPageIndex
                else runCatching { progressRepo.getProgress(mangaDocumentId) }.getOrNull()
                    ?.takeIf { it.chapterDocumentId == chapterDocumentId }?.lastPageIndex ?: 0

                // 获取章节信息
                chapterInfo = repo.fetchChapterInfo(chapterDocumentId)

                // 初始化页面管理器
                pageManager = ChapterPageManager(pagesCount, chapterDocumentId)

                // 确定初始加载的批次
                val initialPageNo = startPageIndex + 1 // 转换为1基索引
                // Example: with no requested page and saved progress for this chapter at
                // lastPageIndex 23, startPageIndex is 23 and the page number is 24. If no batch
                // covers page 24, the first batch is used instead.
                val initialBatch = pageManager!!.getBatchForPage(initialPageNo)
                    ?: pageManager!!.getFirstBatch()
                
                // Without even a first batch there is nothing to fetch, so loading stops here.
                if (initialBatch == null) {
                    _uiState.value = ReaderUiState.Error("无效的章节配置")
                    return@launch
                }

                // 加载初始批次
                loadBatch(initialBatch)
                // Started mid-chapter (继续阅读), the earlier batches follow, nearest first, so
                // the user can page back to the chapter's start.
                for (index in initialBatch.batchIndex - 1 downTo 0) {
                    // loadBatch suspends until its fetch ends, so these batches are fetched one
                    // after another. The loop runs only when the start batch index is above 0.
                    pageManager!!.getBatchAtIndex(index)?.let { loadBatch(it) }
                }

            } catch (e: Exception) {
                // Reached by failures outside loadBatch, such as fetchChapterInfo; loadBatch
                // catches its own fetch errors.
                _uiState.value = ReaderUiState.Error(provideUserFriendlyErrorMessage(e), true)
            }
        }
    }

    /**
     * The whole fetch runs inside loadingMutex, so only one batch is fetched at a time across
     * load, preloading and retries. A caller asking for an already loaded batch waits for the lock
     * and then returns. The early returns leave the inline withLock, which still releases the
     * mutex.
     */
    private suspend fun loadBatch(batch: PageBatch) {
        loadingMutex.withLock {
            // 检查是否已经在加载
            if (_loadingBatches.value.contains(batch.batchIndex)) {
                return
            }
            
            // 检查是否已经加载完成
            if (pageManager!!.isBatchLoaded(batch.batchIndex)) {
                return
            }

            try {
                // 标记开始加载
                _loadingBatches.value = _loadingBatches.value + batch.batchIndex
                // The batch is flagged both in the exposed set and in the manager before the
                // request goes out.
                pageManager!!.markBatchLoading(batch.batchIndex)
                
                // 更新UI状态显示加载中
                updateLoadingMoreState(true)

                // 调用分批API
                val batchResult = repo.fetchChapterPagesBatch(
                    documentId = chapterDocumentId,
                    page = batch.batchIndex + 1, // 转换为1基索引
                    pageSize = batch.pageSize
                )

                // 标记加载完成
                pageManager!!.markBatchLoaded(batch.batchIndex, batchResult.pages)

                // 保存到本地缓存
                runCatching {
                    // Cache failures are only logged; the batch still counts as loaded and is
                    // shown.
                    localRepo.saveBatch(
                        chapterDocumentId = chapterDocumentId,
                        chapterTitle = chapterInfo?.title,
                        chapterIndex = chapterInfo?.index,
                        pages = batchResult.pages
                    )
                }.onFailure {
                    println("缓存保存失败: ${it.message}")
                }

                // 更新UI状态
                updateUiStateWithProgress(startPageIndex)
                
            } catch (e: Exception) {
                // Marked failed in the manager; retryLoadBatch, which skips only loaded batches,
                // can request it again.
                pageManager!!.markBatchLoadFailed(batch.batchIndex)
                if (_uiState.value is ReaderUiState.Loading) {
                    _uiState.value = ReaderUiState.Error(provideUserFriendlyErrorMessage(e), true)
                }
                println("批次 ${batch.batchIndex} 加载失败: ${e.message}")
            } finally {
                // finally runs on success and on failure, so the index always leaves the set and
                // isLoadingMore is cleared on a Success state.
                _loadingBatches.value = _loadingBatches.value - batch.batchIndex
                updateLoadingMoreState(false)
            }
        }
    }

    private fun updateLoadingMoreState(isLoadingMore: Boolean) {
        val currentState = _uiState.value
        if (currentState is ReaderUiState.Success) {
            _uiState.value = currentState.copy(isLoadingMore = isLoadingMore)
        }
    }

    /**
     * Rebuilds Success from every loaded page and turns the 0-based start page into a position
     * within that list. The position differs from the page index when earlier batches are not
     * loaded yet.
     */
    private suspend fun updateUiStateWithProgress(initialIndex: Int) {
        val manager = pageManager ?: return
        val chapterInfo = this.chapterInfo ?: return

        val loadedPages = manager.getAllLoadedPages()
        val loadingProgress = manager.getLoadingProgress()
        
        // 计算初始页面索引
        val initialPageNo = initialIndex + 1
        val actualInitialIndex = if (loadedPages.isNotEmpty()) {
            // Example: with loaded page numbers 21 to 40, start index 23 (page 24) gives position
            // 3. Start page 50 lies after the last loaded page and gives the last position, 19.
            // Start page 5 lies before them and gives 0.
            val exactMatch = loadedPages.indexOfFirst { it.pageNo == initialPageNo }
            if (exactMatch >= 0) {
                exactMatch
            } else {
                val firstLoadedPage = loadedPages.first().pageNo
                val lastLoadedPage = loadedPages.last().pageNo
                if (initialPageNo >= firstLoadedPage && initialPageNo > lastLoadedPage) {
                    // 如果当前页面超过了最后加载的页面，使用最后加载的页面
                    loadedPages.size - 1
                } else {
                    // 使用第一个页面
                    0
                }
            }
        } else {
            0
        }

        // totalPages is the pagesCount passed in, not the number loaded, so it can exceed
        // pages.size while batches are still missing.
        _uiState.value = ReaderUiState.Success(
            chapterInfo = chapterInfo,
            pages = loadedPages,
            initialIndex = actualInitialIndex,
            totalPages = pagesCount,
            loadingProgress = loadingProgress
        )
    }
    
    private fun updateUiState(initialIndex: Int = 0) {
        val manager = pageManager ?: return
        val chapterInfo = this.chapterInfo ?: return
        
        val loadedPages = manager.getAllLoadedPages()
        val loadingProgress = manager.getLoadingProgress()
        
        // 确保initialIndex不超出范围
        val actualInitialIndex = if (loadedPages.isNotEmpty()) {
            initialIndex.coerceIn(0, loadedPages.size - 1)
        } else {
            initialIndex
        }
        
        _uiState.value = ReaderUiState.Success(
            chapterInfo = chapterInfo,
            pages = loadedPages,
            initialIndex = actualInitialIndex,
            totalPages = pagesCount,
            loadingProgress = loadingProgress
        )
    }

    fun onPageChanged(currentIndex: Int) {
        // Only pages of a shown chapter count; a reused view model still shows its last chapter for
        // one frame before load() resets it, and that stale page must not overwrite the progress.
        if (_uiState.value !is ReaderUiState.Success) return
        viewModelScope.launch {
            try {
                // 保存进度; without a manga id there is no row to save under
                if (mangaDocumentId.isNotBlank()) runCatching {
                    progressRepo.saveProgress(
                        mangaDocumentId = mangaDocumentId,
                        chapterDocumentId = chapterDocumentId,
                        index = currentIndex,
                        pagesCount = pagesCount,
                        chapterTitle = chapterTitle,
                        mangaTitle = mangaTitle
                    )
                }
                
                // 检查是否需要预加载
                if (pageManager?.shouldTriggerPreload(currentIndex + 1) == true) {
                    preloadNextBatches(currentIndex + 1)
                }
            } catch (e: Exception) {
                // 忽略翻页处理中的异常
            }
        }
    }

    /**
     * Runs in its own coroutine, so onPageChanged does not wait for these fetches. The
     * loading/loaded check here only skips obvious repeats; loadBatch checks again under the lock.
     */
    private fun preloadNextBatches(currentPageNumber: Int) {
        if (pageManager == null) return
        
        viewModelScope.launch {
            val batchesToPreload = pageManager!!.getBatchesToPreload(currentPageNumber)
            
            for (batch in batchesToPreload) {
                if (!pageManager!!.isBatchLoading(batch.batchIndex) && 
                    !pageManager!!.isBatchLoaded(batch.batchIndex)) {
                    loadBatch(batch)
                }
            }
        }
    }

    /**
     * Does nothing for an index the manager has no batch for, or for a batch already loaded.
     */
    fun retryLoadBatch(batchIndex: Int) {
        if (pageManager == null) return
        
        viewModelScope.launch {
            val batch = pageManager!!.getBatchAtIndex(batchIndex)
            if (batch != null && !pageManager!!.isBatchLoaded(batchIndex)) {
                loadBatch(batch)
            }
        }
    }

    /**
     * Returns null until load() has created the page manager.
     */
    fun getLoadingProgress(): LoadingProgress? {
        return pageManager?.getLoadingProgress()
    }
}
