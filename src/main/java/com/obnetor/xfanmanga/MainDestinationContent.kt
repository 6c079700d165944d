/*
 * Renders the screen for the last entry of a back-stack snapshot by mapping each MainDestination
 * case to an entry composable or screen, and routes every user action back through the navigation
 * controller (push, popDestination, replaceTop, openMangaDetail, openReader, resetToTab), so it
 * holds no navigation state of its own. Screens that load data build their services and
 * repositories from dependencies.retrofit and dependencies.database inside remember, and get view
 * models from keyed factories so each manga or chapter has its own instance. The manga detail and
 * reader branches share controller.readerNavContext: detail stores the chapter list and selected
 * index, and the reader fills missing page counts and advances the index for next-chapter. Both
 * branches also hide system bars through the hosting Activity's window.
 */
package com.obnetor.xfanmanga

import android.app.Activity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obnetor.xfanmanga.data.auth.AuthRepository
import com.obnetor.xfanmanga.data.chapter.ChapterLocalRepository
import com.obnetor.xfanmanga.data.chapter.ChapterRepository
import com.obnetor.xfanmanga.data.chapter.ReadingProgressRepository
import com.obnetor.xfanmanga.data.manga.Chapter
import com.obnetor.xfanmanga.data.manga.MangaRepository
import com.obnetor.xfanmanga.data.network.DataStoreTokenProvider
import com.obnetor.xfanmanga.data.network.NetworkModule
import com.obnetor.xfanmanga.data.network.NetworkResult
import com.obnetor.xfanmanga.data.rating.RatingRepository
import com.obnetor.xfanmanga.data.useractive.UserActiveRepository
import com.obnetor.xfanmanga.ui.about.AboutScreen
import com.obnetor.xfanmanga.ui.home.PopularityBlock
import com.obnetor.xfanmanga.ui.manga.MangaDetailScreen
import com.obnetor.xfanmanga.ui.manga.MangaDetailViewModel
import com.obnetor.xfanmanga.ui.ranking.RankTab
import com.obnetor.xfanmanga.ui.reader.ReaderScreen
import com.obnetor.xfanmanga.ui.reader.ReaderViewModel
import com.obnetor.xfanmanga.ui.search.SearchViewModel
import com.obnetor.xfanmanga.ui.settings.ProfileSettingsScreen
import com.obnetor.xfanmanga.ui.settings.ProfileSettingsViewModel
import com.obnetor.xfanmanga.ui.settings.SettingsScreen
import com.obnetor.xfanmanga.ui.update.UpdateCheckScreen
import com.obnetor.xfanmanga.ui.update.UpdateCheckState
import com.obnetor.xfanmanga.ui.update.UpdateCheckViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The destination switch of the main shell: renders the top of one back-stack snapshot.
 */
@Composable
internal fun MainDestinationContent(
    stack: List<MainDestination>,
    dependencies: AppDependencies,
    controller: MainNavigationController,
    tokenProvider: DataStoreTokenProvider,
    historyRefreshTick: Int,
    updateState: UpdateCheckState,
    updateViewModel: UpdateCheckViewModel,
    coroutineScope: CoroutineScope,
    searchViewModel: SearchViewModel,
    accountRefreshTick: Int,
    snackbarHostState: SnackbarHostState
) {
    // last() throws on an empty list, so callers must pass a stack with at least one entry; only
    // this top entry is composed, and lower entries are not rendered.
    val topDestination = stack.last()
    when (topDestination) {
        is MainDestination.Tab -> {
            // Tab roots; each branch builds its own callbacks so a tab's screen only sees the
            // navigation actions it needs.
            when (topDestination.tab) {
                MainTab.Home -> {
                    val onOpenManga: (String, String?) -> Unit = { docId, title ->
                        controller.openMangaDetail(docId, title)
                    }
                    // The when over PopularityBlock has no else branch, so adding a block value
                    // without mapping it to a RankTab fails to compile.
                    val onPopularityClick: (PopularityBlock) -> Unit = { block ->
                        val rankTab = when (block) {
                            PopularityBlock.Daily -> RankTab.Daily
                            PopularityBlock.Weekly -> RankTab.Weekly
                            PopularityBlock.Monthly -> RankTab.Monthly
                        }
                        controller.push(MainDestination.Ranking(rankTab))
                    }
                    // Login is pushed on top rather than replacing Home, so popping after login
                    // returns here.
                    val onLoginClick: () -> Unit = { controller.push(MainDestination.Login) }
                    HomeEntry(
                        onOpenManga = onOpenManga,
                        onPopularityClick = onPopularityClick,
                        onLoginClick = onLoginClick
                    )
                }
                MainTab.Search -> {
                    val onOpenMangaDetail: (String, String?) -> Unit = { documentId, mangaTitle ->
                        controller.openMangaDetail(documentId, mangaTitle)
                    }
                    // The search view model is supplied by the caller instead of being created in
                    // this branch, so its state does not depend on this branch staying composed.
                    SearchEntry(
                        searchViewModel = searchViewModel,
                        onOpenMangaDetail = onOpenMangaDetail
                    )
                }
                MainTab.Category -> {
                    val onOpenMangaDetail: (String, String?) -> Unit = { documentId, mangaTitle ->
                        controller.openMangaDetail(documentId, mangaTitle)
                    }
                    CategoriesEntry(onOpenMangaDetail = onOpenMangaDetail)
                }
                MainTab.Ranking -> {
                    val onOpenMangaDetail: (String, String?) -> Unit = { documentId, mangaTitle ->
                        controller.openMangaDetail(documentId, mangaTitle)
                    }
                    // Choosing a tab pushes a Ranking destination instead of switching in place,
                    // so back from it returns to this tab root.
                    val onRankingTabSelected: (RankTab) -> Unit = { tab ->
                        controller.push(MainDestination.Ranking(tab))
                    }
                    RankingTabEntry(
                        onOpenMangaDetail = onOpenMangaDetail,
                        onTabSelected = onRankingTabSelected
                    )
                }
                MainTab.Mine -> {
                    val onLoginClick: () -> Unit = { controller.push(MainDestination.Login) }
                    // Only the chapter id, page count and titles are passed here; the History
                    // branch also passes the manga id and a start page.
                    val onReaderOpen: (String, Int, String?, String?) -> Unit = { documentId, pageCount, chapterTitle, mangaTitle ->
                        controller.openReader(createReaderRequest(documentId, pageCount, chapterTitle, mangaTitle))
                    }
                    val onHistoryClick: () -> Unit = { controller.push(MainDestination.History) }
                    val onLikesClick: () -> Unit = {
                        controller.push(MainDestination.UserActives(UserActivesCategory.Likes))
                    }
                    val onFavoritesClick: () -> Unit = {
                        controller.push(MainDestination.UserActives(UserActivesCategory.Favorites))
                    }
                    // reloadTick changes when controller.incrementAccountRefresh runs (after a
                    // profile submit), letting AccountEntry reload with the new value.
                    AccountEntry(
                        onLoginClick = onLoginClick,
                        onReaderOpen = onReaderOpen,
                        onHistoryClick = onHistoryClick,
                        onLikesClick = onLikesClick,
                        onFavoritesClick = onFavoritesClick,
                        onSettingsClick = { controller.push(MainDestination.Settings) },
                        // Same as the logout in Settings: the token is cleared, then the login page opens.
                        onLogoutClick = {
                            tokenProvider.updateToken(null)
                            controller.push(MainDestination.Login)
                        },
                        reloadTick = accountRefreshTick
                    )
                }
            }
        }
        is MainDestination.Ranking -> {
            val onOpenManga: (String, String?) -> Unit = { documentId, title ->
                controller.openMangaDetail(documentId, title)
            }
            // Back pops the Ranking entry, returning to whatever pushed it (Home's popularity
            // blocks or the Ranking tab).
            val onBack: () -> Unit = { controller.popDestination() }
            RankingEntry(
                initialTab = topDestination.initialTab,
                onOpenManga = onOpenManga,
                onBack = onBack
            )
        }
        MainDestination.Settings -> {
            // The snackbar runs in a scope supplied by the caller rather than one tied to this
            // branch; showSnackbar suspends until dismissed, so it can keep showing after the pop
            // below removes Settings from the stack.
            val onSettingsBack: () -> Unit = {
                coroutineScope.launch { showSettingsSnackbar(snackbarHostState) }
                controller.popDestination()
            }
            // Profile, update check and about are pushed above Settings, so their back returns
            // here.
            SettingsScreen(
                onBack = onSettingsBack,
                onProfileClick = { controller.push(MainDestination.ProfileSettings) },
                onUpdateCheckClick = { controller.push(MainDestination.UpdateCheck) },
                onAboutClick = { controller.push(MainDestination.About) },
                onLogoutClick = { controller.push(MainDestination.Login) },
                onLoginClick = { controller.push(MainDestination.Login) }
            )
        }
        MainDestination.About -> {
            AboutScreen()
        }
        MainDestination.UpdateCheck -> {
            // State and view model come from the caller; every callback only forwards to
            // updateViewModel.
            UpdateCheckScreen(
                state = updateState,
                onChannelSelected = { channel ->
                    updateViewModel.setChannel(channel)
                },
                onRefresh = { updateViewModel.refresh() },
                onCheckNow = { updateViewModel.checkForUpdates() },
                viewModel = updateViewModel
            )
        }
        MainDestination.ProfileSettings -> {
            // Keyed on the retrofit instance, so the service and repository are rebuilt only if
            // that instance changes, not on every recomposition.
            val authService = remember(dependencies.retrofit) {
                NetworkModule.createAuthService(dependencies.retrofit)
            }
            val authRepo = remember(authService) { AuthRepository(authService) }
            // The fixed key returns the same view model on every visit within the same owner; the
            // factory runs only when no instance exists under that key, so it keeps the authRepo
            // captured at first creation.
            val viewModel = viewModel<ProfileSettingsViewModel>(
                key = "profile-settings",
                factory = object : ViewModelProvider.Factory {
                    // The cast is unchecked because the factory ignores modelClass; it holds
                    // because this call only asks for ProfileSettingsViewModel.
                    @Suppress("UNCHECKED_CAST")
                    override fun <T : ViewModel> create(modelClass: Class<T>): T =
                        ProfileSettingsViewModel(authRepo) as T
                }
            )
            // Collecting as state recomposes the screen whenever the view model emits new profile
            // state.
            val state by viewModel.state.collectAsState()
            val onBack: () -> Unit = { controller.popDestination() }
            ProfileSettingsScreen(
                state = state,
                onNicknameChange = { viewModel.updateDisplayName(it) },
                onAvatarChange = { viewModel.updateAvatar(it) },
                onSubmit = {
                    viewModel.submit {
                        // Passed to submit as its completion callback: the stack is reset to the
                        // Mine tab, then the account tick is bumped so AccountEntry reloads the
                        // changed profile.
                        controller.resetToTab(MainTab.Mine)
                        controller.incrementAccountRefresh()
                    }
                },
                onBack = onBack
            )
        }
        is MainDestination.UserActives -> {
            val onOpenMangaDetail: (String, String?) -> Unit = { documentId, mangaTitle ->
                controller.openMangaDetail(documentId, mangaTitle)
            }
            val onLoginClick: () -> Unit = { controller.push(MainDestination.Login) }
            val onBack: () -> Unit = { controller.popDestination() }
            // The category enum gives both the key sent to the list loader and the title shown, so
            // one destination type serves Likes and Favorites.
            UserActivesEntry(
                category = topDestination.category.apiKey,
                title = topDestination.category.listTitle,
                onBack = onBack,
                onLoginClick = onLoginClick,
                onOpenMangaDetail = onOpenMangaDetail
            )
        }
        MainDestination.History -> {
            // History passes the manga id first and the start page last; createReaderRequest takes
            // them in the fifth and sixth places, so the order is rearranged here.
            val onHistoryReaderOpen: (String, String, Int, String?, String?, Int) -> Unit = { mangaDocumentId, docId, pageCount, chapterTitle, mangaTitle, initialPageIndex ->
                controller.openReader(
                    createReaderRequest(docId, pageCount, chapterTitle, mangaTitle, mangaDocumentId, initialPageIndex)
                )
            }
            val onHistoryBack: () -> Unit = { controller.popDestination() }
            // reloadTick comes from historyRefreshTick, letting the list reload when the caller
            // changes that value.
            HistoryEntry(
                onReaderOpen = onHistoryReaderOpen,
                onBack = onHistoryBack,
                reloadTick = historyRefreshTick
            )
        }
        is MainDestination.Tag -> {
            // A tagged manga without a documentId is ignored on click, since detail cannot be
            // opened without one.
            TagMangaEntry(
                tagName = topDestination.tagName,
                onBack = { controller.popDestination() },
                onMangaClick = { manga ->
                    manga.documentId?.let { documentId ->
                        controller.openMangaDetail(documentId, manga.title)
                    }
                }
            )
        }
        MainDestination.Login -> {
            val onBack: () -> Unit = { controller.popDestination() }
            // Success and back both pop, so after login the user returns to the screen that pushed
            // Login.
            LoginEntry(
                onLoginSuccess = onBack,
                onBack = onBack
            )
        }
        is MainDestination.MangaDetail -> {
            // Collapse status and navigation bars during detail page
            val mangaDetailActivity = LocalContext.current as? Activity
            // Keyed on the documentId, so the bars are hidden again when a related manga replaces
            // this entry with a different id.
            LaunchedEffect(topDestination.documentId) {
                // If the context is not an Activity there is no window to change, and the effect
                // stops without hiding anything.
                val mangaDetailWindow = mangaDetailActivity?.window ?: return@LaunchedEffect
                val insetsController = WindowInsetsControllerCompat(mangaDetailWindow, mangaDetailWindow.decorView)
                insetsController.hide(WindowInsetsCompat.Type.statusBars())
                insetsController.hide(WindowInsetsCompat.Type.navigationBars())
            }
            // Each service and repository is remembered against the dependency it is built from,
            // so recomposition reuses them.
            val mangaService = remember(dependencies.retrofit) {
                NetworkModule.createMangaService(dependencies.retrofit)
            }
            val mangaRepo = remember(mangaService) { MangaRepository(mangaService) }
            val ratingService = remember(dependencies.retrofit) {
                NetworkModule.createRatingService(dependencies.retrofit)
            }
            val ratingRepo = remember(ratingService) { RatingRepository(ratingService) }
            val userActiveService = remember(dependencies.retrofit) {
                NetworkModule.createUserActiveService(dependencies.retrofit)
            }
            val userActiveRepo = remember(userActiveService) { UserActiveRepository(userActiveService) }
            val authService = remember(dependencies.retrofit) {
                NetworkModule.createAuthService(dependencies.retrofit)
            }
            val authRepo = remember(authService) { AuthRepository(authService) }
            val readingProgressRepo = remember(dependencies.database) {
                ReadingProgressRepository(dependencies.database)
            }
            // The key includes the documentId, so each manga gets its own view model; returning to
            // a manga already in the store reuses it, and the factory's captured repositories and
            // id apply only at first creation.
            val detailViewModel = viewModel<MangaDetailViewModel>(
                key = "manga-detail-${topDestination.documentId}",
                factory = object : ViewModelProvider.Factory {
                    @Suppress("UNCHECKED_CAST")
                    override fun <T : ViewModel> create(modelClass: Class<T>): T =
                        MangaDetailViewModel(
                            mangaRepo,
                            topDestination.documentId,
                            readingProgressRepo,
                            userActiveRepo
                        ) as T
                }
            )
            val onBack: () -> Unit = { controller.popDestination() }
            val onTitleResolved: (String) -> Unit = { title ->
                controller.updateMangaDetailTitle(title)
            }
            // A chapter with no documentId does nothing; a null page count becomes 1, so for
            // example a chapter listed without pagesCount opens as a one-page request until the
            // reader's refetch supplies real counts.
            val onChapterSelected: (Chapter, List<Chapter>, Int) -> Unit = { chapter, chapters, index ->
                val docId = chapter.documentId
                val pageCount = chapter.pagesCount ?: 1
                if (docId != null) {
                    // The manga title comes from the destination, which updateMangaDetailTitle may
                    // have changed after the detail loaded.
                    controller.openReader(
                        ReaderRequest(
                            chapterDocumentId = docId,
                            pagesCount = pageCount,
                            chapterTitle = chapter.title,
                            mangaTitle = topDestination.title,
                            mangaDocumentId = topDestination.documentId
                        )
                    )
                    // The chapter list and the selected position are saved right after
                    // openReader (which clears the context), because the reader uses them for
                    // next-chapter navigation and for the page-count refetch.
                    controller.readerNavContext = ReaderNavContext(chapters, index)
                }
            }
            // Tags replace the detail entry instead of pushing, so back from the tag list skips
            // this detail page.
            val onTagClick: (String) -> Unit = { tagName ->
                controller.replaceTop(MainDestination.Tag(tagName))
            }
            val onMangaDetailLoginClick: () -> Unit = {
                controller.push(MainDestination.Login)
            }
            // Related manga also replace the top entry; the new documentId gives a new view model
            // key and reruns the insets effect.
            val onMangaClick: (String, String?) -> Unit = { documentId, mangaTitle ->
                controller.replaceTop(MainDestination.MangaDetail(documentId, mangaTitle))
            }
            MangaDetailScreen(
                viewModel = detailViewModel,
                tokenProvider = tokenProvider,
                onBack = onBack,
                onTitleChange = onTitleResolved,
                onStartReading = onChapterSelected,
                onTagClick = onTagClick,
                onLoginClick = onMangaDetailLoginClick,
                onRelatedClick = onMangaClick,
                ratingRepo = ratingRepo
            )
        }
        is MainDestination.Reader -> {
            val readerContext = LocalContext.current
            val readerActivity = readerContext as? Activity
            // Rerun when chrome is toggled or the request changes, so the bars follow
            // chromeVisible; when hidden, a swipe shows them briefly without changing
            // chromeVisible.
            LaunchedEffect(topDestination.chromeVisible, topDestination.request) {
                val window = readerActivity?.window ?: return@LaunchedEffect
                val insetsController = WindowInsetsControllerCompat(window, window.decorView)
                if (topDestination.chromeVisible) {
                    insetsController.show(WindowInsetsCompat.Type.systemBars())
                } else {
                    insetsController.hide(WindowInsetsCompat.Type.systemBars())
                    insetsController.systemBarsBehavior =
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
            // Repositories for pages, local chapter data, progress and the manga detail refetch,
            // each remembered against its source.
            val chapterService = remember(dependencies.retrofit) {
                NetworkModule.createChapterService(dependencies.retrofit)
            }
            val chapterRepo = remember(chapterService) { ChapterRepository(
                service = chapterService) }
            val chapterLocalRepo = remember(dependencies.database) { ChapterLocalRepository(dependencies.database) }
            val readingProgressRepo = remember(dependencies.database) {
                ReadingProgressRepository(
                    dependencies.database
                )
            }
            val mangaServiceForReader = remember(dependencies.retrofit) {
                NetworkModule.createMangaService(dependencies.retrofit)
            }
            val mangaRepoForReader = remember(mangaServiceForReader) { MangaRepository(mangaServiceForReader) }
            // Keyed on the request, so the check runs again for every chapter opened, including
            // next-chapter moves.
            LaunchedEffect(topDestination.request) {
                val mangaDocumentId = topDestination.request.mangaDocumentId
                // A blank manga id means there is no detail to fetch, so the context is left as it
                // is; with no context at all, missing is false and nothing is fetched.
                if (mangaDocumentId.isNotBlank()) {
                    val missing = controller.readerNavContext?.chapters
                        ?.any { it.pagesCount == null } ?: false
                    if (missing) {
                        // Only the chapter list is used; the rest of the detail result is discarded.
                        val fetchedChapters = (mangaRepoForReader.fetchDetail(mangaDocumentId) as? NetworkResult.Success)?.data?.chapters
                        // A failed result or missing chapter list leaves the context unchanged,
                        // and the fetch is not retried until the request changes.
                        if (fetchedChapters != null) {
                            val current = controller.readerNavContext
                            // Only adopt the fetched list while some cached chapter still
                            // lacks a page count; if the list was replaced meanwhile by a
                            // complete one (for example by a later fetch) it is left alone. The
                            // old index is reused as is, so it must point at the same chapter in
                            // the fetched list.
                            if (current != null && current.chapters.any { it.pagesCount == null }) {
                                // For example, with index 2 in a cached list whose third chapter
                                // has no page count, the fetched list is stored with index 2 kept.
                                controller.readerNavContext = ReaderNavContext(fetchedChapters, current.index)
                            }
                        }
                    }
                }
            }
            // A new chapter id or start page gives a new key and so a new ReaderViewModel built
            // from the current request; the same pair reuses the existing instance, e.g. "reader-"
            // + chapter id + "-" + start page.
            val readerViewModelKey = "reader-${topDestination.request.chapterDocumentId}-${topDestination.request.initialPageIndex}"
            val readerViewModel = viewModel<ReaderViewModel>(
                key = readerViewModelKey,
                factory = object : ViewModelProvider.Factory {
                    @Suppress("UNCHECKED_CAST")
                    override fun <T : ViewModel> create(modelClass: Class<T>): T =
                        ReaderViewModel(
                            chapterRepo,
                            chapterLocalRepo,
                            readingProgressRepo,
                            topDestination.request.mangaDocumentId,
                            topDestination.request.chapterDocumentId,
                            topDestination.request.pagesCount,
                            topDestination.request.chapterTitle,
                            topDestination.request.mangaTitle,
                            topDestination.request.initialPageIndex
                        ) as T
                }
            )
            // With no context (reader opened from History or the Mine tab) there is no next
            // chapter; for 5 chapters, index 3 gives true and index 4 gives false.
            val currentNavCtx = controller.readerNavContext
            val hasNextChapter = currentNavCtx != null && currentNavCtx.index + 1 < currentNavCtx.chapters.size
            val onReaderBack: () -> Unit = { controller.popDestination() }
            // Visibility is stored in the Reader destination itself, which changes chromeVisible
            // and reruns the insets effect above.
            val onChromeVisibleChange: (Boolean) -> Unit = { visible ->
                controller.updateReader { it.copy(chromeVisible = visible) }
            }
            val onNextChapter: () -> Unit = {
                controller.readerNavContext?.let { ctx ->
                    val nextIdx = ctx.index + 1
                    // The bounds check keeps an outdated or last-chapter index from reading past
                    // the list.
                    if (nextIdx in ctx.chapters.indices) {
                        val nextCh = ctx.chapters[nextIdx]
                        val nextDocId = nextCh.documentId
                        // As when starting from detail, a missing page count becomes 1.
                        val nextPageCount = nextCh.pagesCount ?: 1
                        if (nextDocId != null) {
                            // The index is advanced on the shared context object before the
                            // request changes, so the refetch effect, which copies current.index,
                            // keeps the new position; a next chapter without a documentId leaves
                            // both the index and the reader unchanged.
                            ctx.index = nextIdx
                            // Replacing the request keeps chromeVisible through copy, while the
                            // new chapter id yields a new view model key and reruns the
                            // request-keyed effects.
                            controller.updateReader { reader ->
                                reader.copy(
                                    request = ReaderRequest(
                                        mangaDocumentId = reader.request.mangaDocumentId,
                                        chapterDocumentId = nextDocId,
                                        pagesCount = nextPageCount,
                                        chapterTitle = nextCh.title,
                                        mangaTitle = reader.request.mangaTitle
                                    )
                                )
                            }
                        }
                    }
                }
            }
            ReaderScreen(
                viewModel = readerViewModel,
                onBack = onReaderBack,
                onChromeVisibilityChange = onChromeVisibleChange,
                hasNextChapter = hasNextChapter,
                onLoadNextChapter = onNextChapter
            )
        }
    }
}

/**
 * Shown when leaving 设置; its choices are stored as soon as they are made.
 */
suspend fun showSettingsSnackbar(snackbarHostState: SnackbarHostState) {
    // showSnackbar suspends until the message is dismissed or times out, so callers launch this in
    // a coroutine, as the Settings back action does.
    snackbarHostState.showSnackbar("设置已保存")
}
