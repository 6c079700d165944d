/*
 * Builds the app's Compose root. The activity picks light or dark theme from stored settings,
 * MainNavHost creates the network and database objects once and publishes them through
 * LocalAppDependencies, and MainScreen draws the scaffold around a navigation stack held by
 * MainNavigationController. Each *Entry composable reads those dependencies from the composition,
 * wraps the needed service in a repository and builds its ViewModel through an inline factory, so
 * the ViewModelStore caches it by key, or by class when no key is given. Back pops the stack, and
 * at a tab root a second press within two seconds finishes the activity. The update-check and
 * search ViewModels are created high up and passed down, so the update dialog and the top-bar
 * search field share state with the screens below.
 */
package com.obnetor.xfanmanga

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.room.Room
import com.obnetor.xfanmanga.data.auth.AuthRepository
import com.obnetor.xfanmanga.data.auth.oidc.AuthingOidcManager
import com.obnetor.xfanmanga.data.category.CategoryRepository
import com.obnetor.xfanmanga.data.chapter.ChapterRepository
import com.obnetor.xfanmanga.data.chapter.ReadingProgressRepository
import com.obnetor.xfanmanga.data.home.HomeFeedRepository
import com.obnetor.xfanmanga.data.local.AppDatabase
import com.obnetor.xfanmanga.data.manga.Manga
import com.obnetor.xfanmanga.data.manga.MangaRepository
import com.obnetor.xfanmanga.data.network.DataStoreTokenProvider
import com.obnetor.xfanmanga.data.network.NetworkModule
import com.obnetor.xfanmanga.data.search.SearchHistoryRepository
import com.obnetor.xfanmanga.data.settings.ThemeOption
import com.obnetor.xfanmanga.data.settings.ThemePreferences
import com.obnetor.xfanmanga.data.settings.ThemeSettings
import com.obnetor.xfanmanga.data.update.UpdatePreferences
import com.obnetor.xfanmanga.data.update.UpdateRepository
import com.obnetor.xfanmanga.data.useractive.UserActiveRepository
import com.obnetor.xfanmanga.ui.auth.LoginScreen
import com.obnetor.xfanmanga.ui.auth.LoginViewModel
import com.obnetor.xfanmanga.ui.category.CategoriesViewModel
import com.obnetor.xfanmanga.ui.category.CategoryExploreScreen
import com.obnetor.xfanmanga.ui.category.CategoryExploreViewModel
import com.obnetor.xfanmanga.ui.components.UnifiedSearchField
import com.obnetor.xfanmanga.ui.home.HomeScreen
import com.obnetor.xfanmanga.ui.home.HomeViewModel
import com.obnetor.xfanmanga.ui.home.PopularityBlock
import com.obnetor.xfanmanga.ui.manga.TagMangaScreen
import com.obnetor.xfanmanga.ui.manga.TagMangaViewModel
import com.obnetor.xfanmanga.ui.mine.AccountScreen
import com.obnetor.xfanmanga.ui.mine.AccountViewModel
import com.obnetor.xfanmanga.ui.mine.HistoryScreen
import com.obnetor.xfanmanga.ui.mine.HistoryViewModel
import com.obnetor.xfanmanga.ui.mine.UserActivesScreen
import com.obnetor.xfanmanga.ui.mine.UserActivesViewModel
import com.obnetor.xfanmanga.ui.ranking.RankTab
import com.obnetor.xfanmanga.ui.ranking.RankingScreen
import com.obnetor.xfanmanga.ui.ranking.RankingType
import com.obnetor.xfanmanga.ui.ranking.RankingViewModel
import com.obnetor.xfanmanga.ui.search.SearchScreen
import com.obnetor.xfanmanga.ui.search.SearchViewModel
import com.obnetor.xfanmanga.ui.theme.XfanmangaTheme
import com.obnetor.xfanmanga.ui.update.UpdateAvailableDialog
import com.obnetor.xfanmanga.ui.update.UpdateCheckState
import com.obnetor.xfanmanga.ui.update.UpdateCheckViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Turns on edge-to-edge drawing and then hosts the whole Compose tree, which recomposes with a
     * new theme whenever the stored theme settings flow emits.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // ThemePreferences, kept across recompositions by remember, is given the application
            // context rather than the activity.
            val context = applicationContext
            val themePreferences = remember { ThemePreferences(context) }
            // Until the flow's first emission the theme uses ThemeSettings.Default, so the first
            // frame can differ from the saved choice.
            val settings by themePreferences.settingsFlow.collectAsState(initial = ThemeSettings.Default)
            // System follows the device's dark mode as read on each recomposition, while Light and
            // Dark override it.
            val darkTheme = when (settings.option) {
                ThemeOption.System -> isSystemInDarkTheme()
                ThemeOption.Light -> false
                ThemeOption.Dark -> true
            }
            XfanmangaTheme(
                darkTheme = darkTheme,
                dynamicColor = settings.dynamicColor,
                accent = settings.accent,
            ) {
                MainNavHost()
            }
        }
    }
}

/**
 * Creates the long-lived objects. Each remember without keys runs its builder only on first
 * composition, so the client, Retrofit and database are not rebuilt when this host recomposes.
 */
@Composable
fun MainNavHost() {
    val context = LocalContext.current
    val appCtx = context.applicationContext
    val tokenProvider = remember { DataStoreTokenProvider(appCtx) }
    // Retrofit is built on this client and the client takes the token provider, so the three must
    // be created in this order.
    val client = remember { NetworkModule.provideOkHttpClient(appCtx, tokenProvider) }
    val retrofit = remember { NetworkModule.provideRetrofit(client) }
    val db =
        remember {
            // fallbackToDestructiveMigration makes Room drop and recreate its tables when the
            // schema version changes without a migration, so local data is lost instead of the
            // open failing.
            Room
                .databaseBuilder(
                    appCtx,
                    AppDatabase::class.java,
                    "xfanmanga.db",
                ).fallbackToDestructiveMigration()
                .build()
        }
    // Remembered so the provided value stays the same instance across recompositions, since a
    // static composition local invalidates everything under its provider whenever its value
    // changes.
    val dependencies =
        remember(tokenProvider, client, retrofit) {
            AppDependencies(
                tokenProvider = tokenProvider,
                okHttpClient = client,
                retrofit = retrofit,
                database = db,
            )
        }

    val chapterService = remember { NetworkModule.createChapterService(retrofit) }
    val chapterRepo = remember { ChapterRepository(chapterService) }
    // The update repository and preferences feed a ViewModel made here rather than inside one
    // screen, so the automatic check and its dialog work whichever destination is shown.
    val updateService = remember { NetworkModule.createUpdateService(retrofit) }
    val updateRepo = remember { UpdateRepository(updateService) }
    val updatePreferences = remember { UpdatePreferences(appCtx) }
    // With a fixed key, every viewModel call with this key in the same ViewModelStore owner
    // returns one instance, and the factory runs only when none exists yet; MainScreen receives
    // this same instance.
    val updateViewModel: UpdateCheckViewModel = viewModel(
        key = "update-check-shared",
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return UpdateCheckViewModel(updateRepo, updatePreferences) as T
            }
        },
    )
    val updateState by updateViewModel.state.collectAsState()
    // The Unit key means this runs once when MainNavHost enters composition, not on every
    // recomposition. Whether a check really happens that day is decided inside
    // runDailyAutoCheckIfNeeded.
    LaunchedEffect(Unit) { updateViewModel.runDailyAutoCheckIfNeeded() }
    // Placed outside MainScreen, so the dialog does not depend on which destination is on top;
    // what it shows comes only from updateState.
    UpdateAvailableDialog(
        state = updateState,
        onDismiss = updateViewModel::dismissUpdateDialog,
    )

    // Everything inside can read the dependencies through LocalAppDependencies.current; a read
    // outside this block hits the error in the local's default factory.
    CompositionLocalProvider(LocalAppDependencies provides dependencies) {
        MainScreen(
            updateState = updateState,
            updateViewModel = updateViewModel,
        )
    }
}

/**
 * Builds a ReaderRequest; when a caller leaves them out, mangaDocumentId defaults to an empty
 * string and initialPageIndex to 0.
 */
fun createReaderRequest(
    chapterDocumentId: String,
    pagesCount: Int,
    chapterTitle: String?,
    mangaTitle: String?,
    mangaDocumentId: String = "",
    initialPageIndex: Int = 0,
): ReaderRequest = ReaderRequest(
    mangaDocumentId = mangaDocumentId,
    chapterDocumentId = chapterDocumentId,
    pagesCount = pagesCount,
    chapterTitle = chapterTitle,
    mangaTitle = mangaTitle,
    initialPageIndex = initialPageIndex,
)

/**
 * Owns the screen-wide UI state: the snackbar host, a coroutine scope tied to this composition,
 * the navigation controller and the two-press exit flag. It then lays out a scaffold whose bars
 * and content all follow the top of the navigation stack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainScreen(
    updateState: UpdateCheckState,
    updateViewModel: UpdateCheckViewModel,
) {
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()
    val dependencies = LocalAppDependencies.current
    val tokenProvider = dependencies.tokenProvider

    val controller = rememberMainNavigationController()
    val navStack = controller.navStack
    // These ticks are passed into the content and end up as LaunchedEffect keys in HistoryEntry
    // and AccountEntry, so changing one makes that screen reload.
    val historyRefreshTick = controller.historyRefreshTick
    val accountRefreshTick = controller.accountRefreshTick
    // Kept as a MutableState object, not only as a delegated var, so resetExitPrompt can clear it
    // from a coroutine after the delay.
    val exitPromptState = remember { mutableStateOf(false) }
    var showExitPrompt by exitPromptState
    val context = LocalContext.current
    // Null when the context is not an Activity; the exit press then only clears nothing and does
    // not finish anything.
    val activity = context as? Activity

    val retrofit = dependencies.retrofit
    val db = dependencies.database
    // Keyed on retrofit and then on the service, so the repository is rebuilt only if those shared
    // instances change.
    val mangaService = remember(retrofit) { NetworkModule.createMangaService(retrofit) }
    val mangaRepo = remember(mangaService) { MangaRepository(mangaService) }
    val searchHistoryRepo = remember(db) { SearchHistoryRepository(db) }
    // Made here with a fixed key so the top-bar search field and SearchEntry's screen, which both
    // receive this instance, work on one query state.
    val searchViewModel: SearchViewModel = viewModel(
        key = "search-vm",
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return SearchViewModel(mangaRepo, searchHistoryRepo) as T
            }
        },
    )

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            val topDestination = controller.topDestination()
            val readerHideTopBar = (topDestination as? MainDestination.Reader)?.chromeVisible == false
            val mangaDetailHasOwnTopBar = topDestination is MainDestination.MangaDetail
            if (!readerHideTopBar && !mangaDetailHasOwnTopBar) {
                // The bar is hidden in two cases: a Reader whose chromeVisible is false, so the
                // pages fill the screen, and MangaDetail, which draws its own bar. A Reader with
                // chrome shown still gets this bar.
                CenterAlignedTopAppBar(
                    title = {
                        MainScreenTopBarTitle(
                            topDestination = topDestination,
                            controller = controller,
                            searchViewModel = searchViewModel,
                        )
                    },
                    navigationIcon = {
                        MainScreenTopBarNavigationIcon(controller = controller)
                    },
                )
            }
        },
        bottomBar = {
            val currentTab = controller.topDestination() as? MainDestination.Tab
            if (currentTab != null) {
                // The bottom bar exists only while a Tab is on top of the stack, so any other
                // destination hides it.
                NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                    MainScreenNavigationItems(
                        currentTab = currentTab,
                        controller = controller,
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) {
        // The inner padding from the Scaffold is applied to the animated content, which keeps
        // pages between the two bars.
        padding ->
        // Back pops the stack; on the root screen a second press exits the app.
        BackHandler(enabled = true) {
            // The order of cases matters: popping wins whenever controller.canPop is true, and the
            // exit flag is checked only at the root. Example at a tab root: a press at 0 ms sets
            // the flag and shows the toast, a press at 1500 ms finishes the activity, and a press
            // at 2500 ms instead prompts again. A BackHandler registered later, such as one inside
            // a destination, is asked first by the dispatcher.
            if (controller.canPop) {
                controller.popDestination()
            } else if (showExitPrompt) {
                activity?.finish()
            } else {
                showExitPrompt = true
                Toast.makeText(context, "再按一次退出应用", Toast.LENGTH_SHORT).show()
                // Only one reset can be pending, because this branch runs only while the flag is
                // false. The coroutine lives in the composition's scope and stops if MainScreen
                // leaves the composition.
                coroutineScope.launch {
                    resetExitPrompt(exitPromptState = exitPromptState)
                }
            }
        }

        // targetState is a copy of the stack, so AnimatedContent compares the old and new lists by
        // content. The content lambda draws from the list it is handed, which keeps the outgoing
        // screen drawable during its exit animation.
        AnimatedContent(
            targetState = navStack.toList(),
            modifier = Modifier.padding(padding),
            transitionSpec = {
                val initOverlay = initialState.lastOrNull()?.isOverlay == true
                val targetOverlay = targetState.lastOrNull()?.isOverlay == true
                when {
                    // The direction depends only on whether the top entry is an overlay before and
                    // after the change. Tab to overlay slides the new page in from the right edge,
                    // and overlay to Tab slides back the other way. Overlay to overlay and Tab to
                    // Tab only cross-fade, so pushing a Reader over MangaDetail fades. An empty
                    // list counts as not an overlay.
                    !initOverlay && targetOverlay -> (
                        slideInHorizontally { it } + fadeIn()
                        ) togetherWith (
                        slideOutHorizontally { -it } + fadeOut()
                        )
                    initOverlay && !targetOverlay -> (
                        slideInHorizontally { -it } + fadeIn()
                        ) togetherWith (
                        slideOutHorizontally { it } + fadeOut()
                        )
                    else -> fadeIn() togetherWith fadeOut()
                }.using(SizeTransform(clip = false))
            },
            label = "main-content-transition",
        ) { stack ->
            MainDestinationContent(
                stack = stack,
                dependencies = dependencies,
                controller = controller,
                tokenProvider = tokenProvider,
                historyRefreshTick = historyRefreshTick,
                updateState = updateState,
                updateViewModel = updateViewModel,
                coroutineScope = coroutineScope,
                searchViewModel = searchViewModel,
                accountRefreshTick = accountRefreshTick,
                snackbarHostState = snackbarHostState,
            )
        }
    }
}

/**
 * The top bar's title: on the Search tab the shared query field, elsewhere the destination's name.
 */
@Composable
fun MainScreenTopBarTitle(
    topDestination: MainDestination,
    controller: MainNavigationController,
    searchViewModel: SearchViewModel,
) {
    // Only the Search tab swaps the title for a field; any other tab, and every overlay, shows
    // text.
    if (topDestination is MainDestination.Tab && topDestination.tab == MainTab.Search) {
        // The field edits the shared SearchViewModel, so the Search tab below shows its results.
        val searchState by searchViewModel.state.collectAsState()
        // The bar's title style is too large for the 48 dp field; the text matches its placeholder.
        ProvideTextStyle(MaterialTheme.typography.bodyMedium) {
            UnifiedSearchField(
                modifier = Modifier.padding(horizontal = 12.dp),
                value = searchState.query,
                onValueChange = searchViewModel::onQueryChange,
                onSearch = searchViewModel::onSearch,
            )
        }
    } else {
        // Used as an expression over a sealed class, this when must cover every MainDestination,
        // so a new destination will not compile until it gets a title here. MangaDetail with a
        // null title falls back to a fixed label, and Reader tries the chapter title, then the
        // manga title, then an empty string.
        val title = when (topDestination) {
            is MainDestination.Tab -> topDestination.tab.title
            is MainDestination.MangaDetail -> topDestination.title ?: "漫画详情"
            is MainDestination.Reader ->
                topDestination.request.chapterTitle ?: topDestination.request.mangaTitle.orEmpty()
            is MainDestination.Tag -> topDestination.tagName
            is MainDestination.UserActives -> topDestination.category.toolbarTitle
            is MainDestination.Ranking -> "排行榜"
            MainDestination.About -> "关于"
            MainDestination.UpdateCheck -> "更新检查"
            MainDestination.Login -> "登录"
            MainDestination.Settings -> "设置"
            MainDestination.ProfileSettings -> "个人资料编辑"
            MainDestination.History -> "浏览历史"
        }
        Text(text = title, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A back arrow while a page is stacked above the tab root. It dispatches a system back, so a
 * destination's own back handling (such as leaving Settings with its snackbar) runs as well.
 */
@Composable
fun MainScreenTopBarNavigationIcon(controller: MainNavigationController) {
    // Nothing is drawn at a tab root, so the bar shows no navigation icon there.
    if (!controller.canPop) return
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // If no dispatcher owner is in the composition, the click pops the controller directly and
    // skips any destination back handler.
    IconButton(
        onClick = {
            if (backDispatcher != null) backDispatcher.onBackPressed() else controller.popDestination()
        },
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}

/**
 * One bottom bar item per tab: the solid icon when selected, the regular one otherwise.
 */
@Composable
fun RowScope.MainScreenNavigationItems(
    currentTab: MainDestination.Tab,
    controller: MainNavigationController,
) {
    // Items follow the declaration order of MainTab.entries, and since currentTab.tab is a single
    // entry, exactly one item is selected. Color.Unspecified keeps the drawable's own colours
    // instead of tinting it with the content colour.
    MainTab.entries.forEach { tab ->
        val selected = currentTab.tab == tab
        NavigationBarItem(
            selected = selected,
            onClick = { controller.switchTab(tab) },
            icon = {
                Icon(
                    painter = painterResource(if (selected) tab.selectedIconRes else tab.defaultIconRes),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.Unspecified,
                )
            },
            label = { Text(tab.title) },
        )
    }
}

/** How long a second back press still exits: the window of a Toast.LENGTH_SHORT toast. */
private const val EXIT_PROMPT_WINDOW_MS = 2_000L

/**
 * Ends the "再按一次退出应用" window: after the toast's time the next back press prompts again.
 */
suspend fun resetExitPrompt(exitPromptState: MutableState<Boolean>) {
    // If the coroutine is cancelled during the delay, the flag keeps its current value.
    delay(EXIT_PROMPT_WINDOW_MS)
    exitPromptState.value = false
}

/**
 * The Ranking tab's ViewModel has no key, so it is cached by class and reused each time the tab is
 * shown, separate from the keyed ones in RankingEntry. Opening an item passes a null title to the
 * detail page.
 */
@Composable
fun RankingTabEntry(onOpenMangaDetail: (String, String?) -> Unit, onTabSelected: (RankTab) -> Unit) {
    val dependencies = LocalAppDependencies.current
    val retrofit = dependencies.retrofit
    val mangaService = remember(retrofit) { NetworkModule.createMangaService(retrofit) }
    val mangaRepo = remember(mangaService) { MangaRepository(mangaService) }
    val rankingViewModel: RankingViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return RankingViewModel(mangaRepo) as T
            }
        },
    )
    RankingScreen(
        viewModel = rankingViewModel,
        onItemClick = { documentId -> onOpenMangaDetail(documentId, null) },
        mangaRepository = mangaRepo,
    )
}

@Composable
private fun PlaceholderScreen(label: String) {
    Text(label, style = MaterialTheme.typography.headlineMedium)
}

/**
 * Builds the account ViewModel from the auth repository and the shared token provider. It reloads
 * the user info on first composition and whenever reloadTick changes, so changing the tick from
 * outside forces a refresh.
 */
@Composable
fun AccountEntry(
    onLoginClick: () -> Unit,
    onReaderOpen: (String, Int, String?, String?) -> Unit,
    onHistoryClick: () -> Unit,
    onLikesClick: () -> Unit,
    onFavoritesClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onLogoutClick: () -> Unit,
    reloadTick: Int,
) {
    val context = LocalContext.current
    val dependencies = LocalAppDependencies.current
    val tokenProvider = dependencies.tokenProvider
    val retrofit = dependencies.retrofit
    val service = remember(retrofit) { NetworkModule.createAuthService(retrofit) }
    val repo = remember(service) { AuthRepository(service) }
    val vm: AccountViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return AccountViewModel(repo, tokenProvider) as T
            }
        },
    )
    val accountState by vm.state.collectAsState()
    // LaunchedEffect cancels a refresh still running and starts a new one each time reloadTick
    // changes.
    LaunchedEffect(reloadTick) {
        vm.refreshUserInfo()
    }
    AccountScreen(
        state = accountState,
        onLoginClick = onLoginClick,
        onHistoryClick = onHistoryClick,
        onLikesClick = onLikesClick,
        onFavoritesClick = onFavoritesClick,
        onSettingsClick = onSettingsClick,
        onLogoutClick = onLogoutClick,
        onFeatureClick = {
            Toast.makeText(context, "功能开发中", Toast.LENGTH_SHORT).show()
        },
        modifier = Modifier.fillMaxSize(),
    )
}

@Composable
fun UserActivesEntry(category: String, title: String, onBack: () -> Unit, onLoginClick: () -> Unit, onOpenMangaDetail: (String, String?) -> Unit) {
    val dependencies = LocalAppDependencies.current
    val tokenProvider = dependencies.tokenProvider
    val retrofit = dependencies.retrofit
    val service = remember(retrofit) { NetworkModule.createUserActiveService(retrofit) }
    val repo = remember(service) { UserActiveRepository(service) }
    // The key includes the category, so each category gets its own ViewModel and list instead of
    // sharing one.
    val vm: UserActivesViewModel = viewModel(
        key = "user-actives-$category",
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return UserActivesViewModel(repo, tokenProvider, category) as T
            }
        },
    )
    val state by vm.state.collectAsState()
    // A blank title falls back by category: "like" gets the likes label, and any other category
    // gets the favourites label.
    UserActivesScreen(
        state = state,
        title = title.ifBlank { if (category == "like") "喜欢" else "收藏" },
        onBack = onBack,
        onItemClick = { item -> onOpenMangaDetail(item.documentId, item.title) },
        onRefresh = vm::refresh,
        onLoginClick = onLoginClick,
    )
}

@Composable
fun HistoryEntry(
    onReaderOpen: (String, String, Int, String?, String?, Int) -> Unit,
    onBack: () -> Unit,
    reloadTick: Int
) {
    val dependencies = LocalAppDependencies.current
    val localDb = dependencies.database
    val progressRepo = remember(localDb) { ReadingProgressRepository(localDb) }
    val historyViewModel: HistoryViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return HistoryViewModel(progressRepo) as T
            }
        },
    )
    // Re-reads the history on first composition and on each reloadTick change, so the list is
    // loaded again from the database whenever the caller changes the tick.
    LaunchedEffect(reloadTick){
        historyViewModel.refresh()
    }
    val historyState by historyViewModel.state.collectAsState()
    // An entry with a null pagesCount cannot open the reader, so its tap is ignored; others reopen
    // at lastPageIndex. Deletion is requested by manga id, not by chapter.
    HistoryScreen(
        state = historyState,
        db = localDb,
        onReadNow = { item ->
            item.pagesCount?.let { pagesCount ->
                onReaderOpen(
                    item.mangaDocumentId,
                    item.chapterDocumentId,
                    pagesCount,
                    item.chapterTitle,
                    item.mangaTitle,
                    item.lastPageIndex,
                )
            }
        },
        onDelete = { item ->
            historyViewModel.delete(item.mangaDocumentId)
        },
        onClearAll = historyViewModel::clearAll,
    )
}

@Composable
fun LoginEntry(onBack: () -> Unit, onLoginSuccess: () -> Unit) {
    val context = LocalContext.current
    val activity = context as? Activity
    val dependencies = LocalAppDependencies.current
    val tokenProvider = dependencies.tokenProvider
    val retrofit = dependencies.retrofit
    val service = remember(retrofit) { NetworkModule.createAuthService(retrofit) }
    val repo = remember(service) { AuthRepository(service) }
    val oidcManager = remember { AuthingOidcManager(context.applicationContext) }
    val vm: LoginViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return LoginViewModel(repo, tokenProvider) as T
            }
        }
    )

    val loginState by vm.state.collectAsState()
    // collectAsState without an initial value needs tokenFlow to be a StateFlow. Its current value
    // is both the effect key and the value checked inside the effect.
    val tokenFlow = tokenProvider.tokenFlow.collectAsState()
    // The token held when this screen opens does not count: right after a logout the app-wide
    // provider may still hold the old one until the clearing write lands. Only a new non-blank
    // token, such as one delivered through the social-login flow, finishes the login, and only
    // once, so the page is never popped twice.
    val openingToken = remember { tokenProvider.token }
    var loginFinished by remember { mutableStateOf(false) }
    // Both login paths end here: password login hands finishLogin to vm.login, and the token
    // effect calls it when a new token appears. If both fire, for example because a password login
    // also stores a token, the first one pops the page and the loginFinished guard ignores the
    // second.
    val finishLogin: () -> Unit = {
        if (!loginFinished) {
            loginFinished = true
            onLoginSuccess()
        }
    }
    // The effect restarts whenever the token value changes. A null or blank token does nothing.
    LaunchedEffect(tokenFlow.value){
        val token = tokenFlow.value
        // Example: opening with a stale token "A" and seeing "A" again does nothing. A change to
        // "B" finishes the login. A change to null and then back to "A" also does nothing, because
        // the token equals openingToken.
        if (!token.isNullOrBlank() && token != openingToken){
            finishLogin()
        }
    }

    // Social login needs an Activity to start, so when the context is not one the button does
    // nothing.
    LoginScreen(
        state = loginState,
        onLoginClick = { identifier, password -> vm.login(identifier, password, finishLogin) },
        onSocialLoginClick = { if (activity != null) oidcManager.startAuthorization(activity) }
    )
}

@Composable
fun CategoriesEntry(onOpenMangaDetail: (String, String?) -> Unit) {
    val dependencies = LocalAppDependencies.current
    val retrofit = dependencies.retrofit
    val strapiService = remember(retrofit) { NetworkModule.createStrapiService(retrofit) }
    val mangaService = remember(retrofit) { NetworkModule.createMangaService(retrofit) }
    val categoryRepo = remember(strapiService) { CategoryRepository(strapiService) }
    val mangaRepo = remember(mangaService) { MangaRepository(mangaService) }

    val categoriesViewModel: CategoriesViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return CategoriesViewModel(categoryRepo) as T
            }
        },
    )

    // Only the explore ViewModel is handed to the screen, and it receives both the category and
    // the manga repository.
    val categoryExploreViewModel: CategoryExploreViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return CategoryExploreViewModel(categoryRepo, mangaRepo) as T
            }
        },
    )

    // A manga without a documentId cannot be opened, so its click is dropped.
    CategoryExploreScreen(
        categoryExploreViewModel,
        onMangaClick = { manga ->
            manga.documentId?.let { documentId ->
                onOpenMangaDetail(documentId, manga.title)
            }
        }
    )
}

@Composable
fun HomeEntry(
    onOpenManga: (String, String?) -> Unit,
    onPopularityClick: (PopularityBlock) -> Unit,
    onLoginClick: () -> Unit
) {
    val dependencies = LocalAppDependencies.current
    val tokenProvider = dependencies.tokenProvider
    val retrofit = dependencies.retrofit
    val homeFeedService = remember(retrofit) { NetworkModule.createHomeFeedService(retrofit) }
    val homeFeedRepo = remember(homeFeedService) { HomeFeedRepository(homeFeedService) }
    val homeViewModel: HomeViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return HomeViewModel(homeFeedRepo) as T
            }
        },
    )
    // Starts from the provider's current token, so isLoggedIn is correct on the first frame
    // instead of waiting for the flow to emit, and then follows tokenFlow.
    val auth by tokenProvider.tokenFlow.collectAsState(initial = tokenProvider.token)

    // isLoggedIn is true only for a non-null, non-blank token, so a blank string counts as logged
    // out. Items without a documentId ignore taps.
    HomeScreen(
        viewModel = homeViewModel,
        onItemClick = { manga -> manga.documentId?.let { onOpenManga(it, manga.title) } },
        isLoggedIn = auth != null && auth?.isNotBlank() == true,
        onLoginClick = onLoginClick,
        onShowMore = onPopularityClick,
    )
}

@Composable
fun SearchEntry(searchViewModel: SearchViewModel, onOpenMangaDetail: (String, String?) -> Unit) {
    SearchScreen(
        viewModel = searchViewModel,
        onMangaClick = { manga ->
            manga.documentId?.let {
                // clearQuery runs on the shared ViewModel that also backs the top-bar field, so
                // whatever it changes shows there too, before the detail page is pushed.
                searchViewModel.clearQuery()
                onOpenMangaDetail(it, manga.title)
            }
        }
    )
}

@Composable
fun RankingEntry(initialTab: RankTab, onBack: () -> Unit, onOpenManga: (String, String?) -> Unit) {
    val dependencies = LocalAppDependencies.current
    val retrofit = dependencies.retrofit
    val mangaService = remember(retrofit) { NetworkModule.createMangaService(retrofit) }
    val mangaRepo = remember(mangaService) { MangaRepository(mangaService) }

    // Used as an expression, this when covers all three RankTab values, so any new RankTab must be
    // mapped here before the code compiles.
    val initialType = when (initialTab) {
        RankTab.Daily -> RankingType.DAILY
        RankTab.Weekly -> RankingType.WEEKLY
        RankTab.Monthly -> RankingType.MONTHLY
    }

    // One ViewModel per period asked for, kept apart from the Ranking tab's, so the period shown
    // on the tab or on another ranking page never carries over. initialType is applied at that
    // ViewModel's creation and again each time this destination opens (the effect below).
    val rankingViewModel: RankingViewModel = viewModel(
        key = "ranking-$initialTab",
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return RankingViewModel(mangaRepo, initialType) as T
            }
        },
    )
    // A kept ViewModel may still show the period last picked on this page: open on the one asked for.
    LaunchedEffect(initialTab) { rankingViewModel.selectRankingType(initialType) }
    // Item taps open the detail page with a null title, as on the Ranking tab.
    RankingScreen(
        viewModel = rankingViewModel,
        onItemClick = { documentId -> onOpenManga(documentId, null) },
        mangaRepository = mangaRepo,
    )
}

@Composable
fun TagMangaEntry(tagName: String, onBack: () -> Unit, onMangaClick: (Manga) -> Unit) {
    val dependencies = LocalAppDependencies.current
    val retrofit = dependencies.retrofit
    val mangaService = remember(retrofit) { NetworkModule.createMangaService(retrofit) }
    val mangaRepo = remember(mangaService) { MangaRepository(mangaService) }

    // Keyed by tag name, so each tag page keeps its own list and a revisited tag reuses it. The
    // tag itself goes to the screen, not to the ViewModel.
    val vm: TagMangaViewModel = viewModel(
        key = "tag-manga-$tagName",
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return TagMangaViewModel(mangaRepo) as T
            }
        },
    )

    TagMangaScreen(
        viewModel = vm,
        tag = tagName,
        onBack = onBack,
        onMangaClick = onMangaClick,
    )
}

/**
 * Renders the full host, which builds the real client, Retrofit and Room database with the
 * preview's context.
 */
@Preview(showBackground = true)
@Composable
fun MainNavHostPreview() {
    XfanmangaTheme {
        MainNavHost()
    }
}
