package com.obnetor.xfanmanga

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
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
import com.obnetor.xfanmanga.data.network.MutableTokenProvider
import com.obnetor.xfanmanga.data.network.DataStoreTokenProvider
import com.obnetor.xfanmanga.data.network.NetworkModule
import com.obnetor.xfanmanga.data.network.TokenProvider
import com.obnetor.xfanmanga.data.search.SearchHistoryRepository
import com.obnetor.xfanmanga.data.update.UpdatePreferences
import com.obnetor.xfanmanga.data.update.UpdateRepository
import com.obnetor.xfanmanga.data.useractive.UserActiveRepository
import com.obnetor.xfanmanga.ui.auth.LoginScreen
import com.obnetor.xfanmanga.ui.auth.LoginViewModel
import com.obnetor.xfanmanga.ui.category.CategoriesViewModel
import com.obnetor.xfanmanga.ui.category.CategoryExploreScreen
import com.obnetor.xfanmanga.ui.category.CategoryExploreViewModel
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
import kotlinx.coroutines.launch

@Composable
fun MainApp() {
    val context = LocalContext.current
    val appCtx = context.applicationContext
    val tokenProvider = remember { DataStoreTokenProvider(appCtx) }
    val client = remember { NetworkModule.provideOkHttpClient(appCtx, tokenProvider) }
    val retrofit = remember { NetworkModule.provideRetrofit(client) }
    val db =
        remember {
            // With destructive fallback, a schema version change that has no migration drops and
            // recreates the local database. Reading progress and search history stored there are
            // lost, and nothing fails to open.
            Room
                .databaseBuilder(
                    appCtx,
                    AppDatabase::class.java,
                    "xfanmanga.db",
                ).fallbackToDestructiveMigration()
                .build()
        }
    // db is left out of the keys because its remember has no keys and keeps the same instance for
    // the life of this composition. The three keyed values behave the same way, so dependencies is
    // built once.
    val dependencies =
        remember(tokenProvider, client, retrofit) {
            AppDependencies(
                tokenProvider = tokenProvider,
                client = client,
                retrofit = retrofit,
                database = db,
            )
        }

    val chapterService = remember { NetworkModule.createChapterService(retrofit) }
    val chapterRepo = remember { ChapterRepository(chapterService) }
    val updateService = remember { NetworkModule.createUpdateService(retrofit) }
    val updateRepo = remember { UpdateRepository(updateService) }
    val updatePreferences = remember { UpdatePreferences(appCtx) }
    // The explicit key makes every call with this key, within the same ViewModelStoreOwner, return
    // one shared instance. The factory runs only when that instance is first created, so later
    // updateRepo or updatePreferences objects never reach it.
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
    // The Unit key means this runs once when MainApp enters composition, not on every
    // recomposition. Whether a check really happens that day is decided inside
    // runDailyAutoCheckIfNeeded.
    LaunchedEffect(Unit) { updateViewModel.runDailyAutoCheckIfNeeded() }
    UpdateAvailableDialog(
        state = updateState,
        onDismiss = updateViewModel::dismissUpdateDialog,
    )

    // Every *Entry composable reads its services from LocalAppDependencies. They must be composed
    // inside this provider.
    CompositionLocalProvider(LocalAppDependencies provides dependencies) {
        MainScreen(
            updateState = updateState,
            updateViewModel = updateViewModel,
        )
    }
}

/**
 * Builds a reader request. The manga id and start page are optional, and the start page defaults
 * to the first page, index 0.
 */
fun createReaderRequest(
    chapterDocumentId: String,
    pagesCount: Int,
    chapterTitle: String,
    mangaTitle: String,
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
    val historyRefreshTick = controller.historyRefreshTick
    val accountRefreshTick = controller.accountRefreshTick
    val exitPromptState = remember { mutableStateOf(false) }
    var showExitPrompt by exitPromptState
    val context = LocalContext.current
    val activity = context as? Activity

    val retrofit = dependencies.retrofit
    val db = dependencies.database
    val mangaService = remember(retrofit) { NetworkModule.createMangaService(retrofit) }
    val mangaRepo = remember(mangaService) { MangaRepository(mangaService) }
    val searchHistoryRepo = remember(db) { SearchHistoryRepository(db) }
    // The search ViewModel is created here, above the animated content, so the top bar and the
    // search destination share one instance and its query.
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
        padding ->
        // Back pops the stack; on the root screen a second press exits the app.
        BackHandler(enabled = true) {
            if (controller.canPop) {
                controller.popDestination()
            } else if (showExitPrompt) {
                activity?.finish()
            } else {
                showExitPrompt = true
                Toast.makeText(context, "再按一次退出应用", Toast.LENGTH_SHORT).show()
                coroutineScope.launch {
                    resetExitPrompt(exitPromptState = exitPromptState)
                }
            }
        }

        // toList() hands AnimatedContent a fresh list on every recomposition. Each stack change
        // then counts as a new target state, and the previous stack is still there as initialState
        // for the transition spec.
        AnimatedContent(
            targetState = navStack.toList(),
            modifier = Modifier.padding(padding),
            transitionSpec = {
                val initOverlay = initialState.lastOrNull()?.isOverlay() == true
                val targetOverlay = targetState.lastOrNull()?.isOverlay() == true
                when {
                    // Opening an overlay slides the new content in from the right and pushes the
                    // old one out to the left. Closing an overlay mirrors this. Tab-to-tab and
                    // overlay-to-overlay changes only cross-fade. An empty stack counts as
                    // non-overlay.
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

@Composable
fun RankingTabEntry(onItemClick: (String, String?) -> Unit, onTabChanged: (RankTab) -> Unit) {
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
        onItemClick = { documentId -> onItemClick(documentId, null) },
        mangaRepository = mangaRepo,
    )
}

@Composable
private fun PlaceholderScreen(label: String) {
    Text(label, style = MaterialTheme.typography.headlineMedium)
}

@Composable
fun AccountEntry(
    onLoginClick: () -> Unit,
    onExtra: (String, Int?, String, String) -> Unit,
    onHistoryClick: () -> Unit,
    onLikesClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onLogoutClick: () -> Unit,
    accountRefreshTick: Int,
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
                return AccountViewModel(repo, tokenProvider as MutableTokenProvider) as T
            }
        },
    )
    val accountState by vm.state.collectAsState()
    // The effect is keyed on the tick, so user info is fetched on first composition and again each
    // time the controller bumps accountRefreshTick. If the tick stays the same, nothing is
    // re-fetched.
    LaunchedEffect(accountRefreshTick) {
        vm.refreshUserInfo()
    }
    AccountScreen(
        state = accountState,
        onLoginClick = onLoginClick,
        onHistoryClick = onHistoryClick,
        onLikesClick = onLikesClick,
        onSettingsClick = onSettingsClick,
        onLogoutClick = onLogoutClick,
        onFeatureClick = {
            Toast.makeText(context, "功能开发中", Toast.LENGTH_SHORT).show()
        },
        modifier = Modifier.fillMaxSize(),
    )
}

@Composable
fun UserActivesEntry(category: String, title: String, onDismissed: () -> Unit, onBack: () -> Unit, onItemClick: (String, String) -> Unit) {
    val dependencies = LocalAppDependencies.current
    val tokenProvider = dependencies.tokenProvider
    val retrofit = dependencies.retrofit
    val service = remember(retrofit) { NetworkModule.createUserActiveService(retrofit) }
    val repo = remember(service) { UserActiveRepository(service) }
    // The key includes the category, so each category gets its own ViewModel and cached state.
    // Without it, the first category created would be reused for all of them. The category passed
    // to the factory is only read at creation.
    val vm: UserActivesViewModel = viewModel(
        key = "user-actives-$category",
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return UserActivesViewModel(repo, tokenProvider as TokenProvider, category) as T
            }
        },
    )
    val state by vm.state.collectAsState()
    UserActivesScreen(
        state = state,
        title = title.ifBlank { if (category == "like") "喜欢" else "收藏" },
        onBack = onBack,
        onItemClick = { item -> onItemClick(item.documentId, item.title) },
        onRefresh = vm::refresh,
    )
}

@Composable
fun HistoryEntry(
    onClose: () -> Unit,
    onReadChapter: (String, String, Int, String, String, Int) -> Unit,
    historyRefreshTick: Int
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
    // Keyed on historyRefreshTick, so the history list reloads on entry and whenever the
    // controller increments the tick.
    LaunchedEffect(historyRefreshTick){
        historyViewModel.refresh()
    }
    val historyState by historyViewModel.state.collectAsState()
    HistoryScreen(
        state = historyState,
        db = localDb,
        onReadNow = { item ->
            item.pagesCount?.let { pagesCount ->
                onReadChapter(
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
fun LoginEntry(onBack: () -> Unit, onLoggedIn: () -> Unit) {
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
                // Same precondition as the account screen: the token provider must be a
                // MutableTokenProvider, or creation throws.
                @Suppress("UNCHECKED_CAST")
                return LoginViewModel(repo, tokenProvider as MutableTokenProvider) as T
            }
        }
    )

    val loginState by vm.state.collectAsState()
    val tokenFlow = tokenProvider.tokenFlow.collectAsState()
    // The effect restarts whenever the token value changes. Any non-blank token, including one
    // already stored when this screen opens or one delivered through the social-login flow,
    // triggers onLoggedIn. A null or blank token does nothing.
    LaunchedEffect(tokenFlow.value){
        val token = tokenFlow.value
        if (!token.isNullOrBlank()){
            onLoggedIn()
        }
    }

    LoginScreen(
        state = loginState,
        onLoginClick = { identifier, password -> vm.login(identifier, password, onLoggedIn) },
        onSocialLoginClick = { if (activity != null) oidcManager.startAuthorization(activity) }
    )
}

@Composable
fun CategoriesEntry(onMangaClick: (String, String) -> Unit) {
    val dependencies = LocalAppDependencies.current
    val retrofit = dependencies.retrofit
    val strapiService = remember(retrofit) { NetworkModule.createStrapiService(retrofit) }
    val mangaService = remember(retrofit) { NetworkModule.createMangaService(retrofit) }
    val categoryRepo = remember(strapiService) { CategoryRepository(strapiService) }
    val mangaRepo = remember(mangaService) { MangaRepository(mangaService) }

    // This ViewModel is created so that it is registered in the owner's store, although the screen
    // below only receives the explore ViewModel.
    val categoriesViewModel: CategoriesViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return CategoriesViewModel(categoryRepo) as T
            }
        },
    )

    val categoryExploreViewModel: CategoryExploreViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return CategoryExploreViewModel(categoryRepo, mangaRepo) as T
            }
        },
    )

    CategoryExploreScreen(
        categoryExploreViewModel,
        onMangaClick = { manga ->
            manga.documentId?.let { documentId ->
                onMangaClick(documentId, manga.title)
            }
        }
    )
}

@Composable
fun HomeEntry(
    onMangaClick: (String, String) -> Unit,
    onBlockClick: (PopularityBlock) -> Unit,
    onMoreClick: () -> Unit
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
    // The current token seeds the state, so the first frame already reflects the stored login
    // instead of waiting for the flow to emit.
    val auth by tokenProvider.tokenFlow.collectAsState(initial = tokenProvider.token)

    HomeScreen(
        viewModel = homeViewModel,
        onMangaClick = { manga -> manga.documentId?.let { onMangaClick(it, manga.title) } },
        onBlockClick = onBlockClick,
        isLoggedIn = auth != null && auth?.isNotBlank() == true,
        onMoreClick = onMoreClick,
    )
}

@Composable
fun SearchEntry(model: SearchViewModel, onMangaClick: (String, String) -> Unit) {
    SearchScreen(
        viewModel = model,
        onMangaClick = { manga ->
            manga.documentId?.let {
                // The query is cleared before navigating, so going back shows an emptied search
                // rather than the previous query.
                model.clearQuery()
                onMangaClick(it, manga.title)
            }
        }
    )
}

@Composable
fun RankingEntry(tab: RankTab, onBack: () -> Unit, onItemClick: (String, String?) -> Unit) {
    val dependencies = LocalAppDependencies.current
    val retrofit = dependencies.retrofit
    val mangaService = remember(retrofit) { NetworkModule.createMangaService(retrofit) }
    val mangaRepo = remember(mangaService) { MangaRepository(mangaService) }

    // One-to-one mapping from the tab to the ranking type the ViewModel starts with.
    val initialType = when (tab) {
        RankTab.Daily -> RankingType.DAILY
        RankTab.Weekly -> RankingType.WEEKLY
        RankTab.Monthly -> RankingType.MONTHLY
    }

    // No key is given, so within one owner this ViewModel is created once. initialType only takes
    // effect at that first creation, and later tab values do not reset it.
    val rankingViewModel: RankingViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return RankingViewModel(mangaRepo, initialType) as T
            }
        },
    )
    RankingScreen(
        viewModel = rankingViewModel,
        onItemClick = { documentId -> onItemClick(documentId, null) },
        mangaRepository = mangaRepo,
    )
}

@Composable
fun TagMangaEntry(tag: String, onBack: () -> Unit, onMangaClick: (Manga) -> Unit) {
    val dependencies = LocalAppDependencies.current
    val retrofit = dependencies.retrofit
    val mangaService = remember(retrofit) { NetworkModule.createMangaService(retrofit) }
    val mangaRepo = remember(mangaService) { MangaRepository(mangaService) }

    // One ViewModel per tag, so switching tags does not show the previous tag's cached results.
    val vm: TagMangaViewModel = viewModel(
        key = "tag-manga-$tag",
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return TagMangaViewModel(mangaRepo) as T
            }
        },
    )

    TagMangaScreen(
        viewModel = vm,
        tag = tag,
        onBack = onBack,
        onMangaClick = onMangaClick,
    )
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    XfanmangaTheme {
        MainApp()
    }
}
