package com.obnetor.xfanmanga.data.network

import android.content.Context
import com.obnetor.xfanmanga.data.network.interceptor.AuthInterceptor
import com.obnetor.xfanmanga.data.network.interceptor.OfflineCacheInterceptor
import com.obnetor.xfanmanga.data.network.interceptor.OnlineCacheInterceptor
import com.obnetor.xfanmanga.data.network.interceptor.RetryInterceptor
import com.obnetor.xfanmanga.data.update.UpdateService
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Cache
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

/**
 * 手动 DI 模块：构建 OkHttpClient 和 Retrofit 实例
 */
object NetworkModule {

    /**
     * 20L * 1024 * 1024 = 20,971,520 bytes. The Long literal keeps the product out of Int
     * arithmetic.
     */
    private const val CACHE_SIZE_BYTES = 20L * 1024 * 1024 // 20 MB
    private const val CACHE_DIR_NAME = "http_cache"
    private var sharedCache: Cache? = null

    /**
     * 服务器地址设置：系统属性 `xfanmanga.baseUrl`（测试与本地运行指向替代服务器），
     * 未设置时使用默认地址。须以 "/" 结尾。
     */
    const val BASE_URL_PROPERTY = "xfanmanga.baseUrl"
    const val DEFAULT_BASE_URL = "https://api.comic-host.example/api/"

    /** 当前生效的服务器地址，每次构建 Retrofit 时读取。 */
    val baseUrl: String
        get() = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL

    /**
     * 构建 OkHttpClient，所有拦截器均在此集中组装
     *
     * @param context     Application Context，用于解析缓存目录
     * @param tokenProvider Token 提供者，供 AuthInterceptor 使用
     * @param networkChecker 网络可用性检测器，供 OfflineCacheInterceptor 使用
     * @param enableLogging  是否添加 HttpLoggingInterceptor
     */
    fun provideOkHttpClient(
        context: Context,
        tokenProvider: TokenProvider,
        networkChecker: NetworkChecker = DefaultNetworkChecker(context),
        enableLogging: Boolean = true
    ): OkHttpClient {
        // The cache lives under the app cache directory, so the system may clear it when storage
        // is low.
        val cacheDir = File(context.cacheDir, CACHE_DIR_NAME)
        // OkHttp forbids two Cache instances on one directory (each keeps its own journal), so every
        // client built in this process (a recreated activity, the OIDC callback) shares one.
        val cache = synchronized(this) {
            sharedCache?.takeIf { it.directory == cacheDir }
                ?: Cache(directory = cacheDir, maxSize = CACHE_SIZE_BYTES).also { sharedCache = it }
        }

        // Application interceptors run in the order they are added: offline cache, then auth, then
        // retry, then logging. The network interceptor runs only when a request actually goes to
        // the network, after the cache, so cache hits never reach it.
        return OkHttpClient.Builder()
            // 1. 设置响应缓存
            .cache(cache)
            // 2. 离线缓存拦截器（Application interceptor）
            .addInterceptor(OfflineCacheInterceptor(networkChecker))
            // 3. 在线缓存拦截器（Network interceptor）
            .addNetworkInterceptor(OnlineCacheInterceptor())
            // 4. 鉴权拦截器
            .addInterceptor(AuthInterceptor(tokenProvider))
            // 5. 重试拦截器
            .addInterceptor(RetryInterceptor())
            // 6. 请求日志拦截器：输出请求行和状态行
            .apply {
                // Logging is added after RetryInterceptor, so it sits inside the retry step and
                // logs each attempt that goes through it.
                if (enableLogging) {
                    val loggingInterceptor = HttpLoggingInterceptor().apply {
                        // BASIC logs only the request and status lines, not headers or bodies, so
                        // tokens added by AuthInterceptor are not printed.
                        level = HttpLoggingInterceptor.Level.BASIC
                    }
                    addInterceptor(loggingInterceptor)
                }
            }
            // 超时配置
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * JSON 序列化配置：忽略未知字段、null 不写入
     */
    private val json = Json {
        // Fields the server sends that the models lack are skipped instead of failing decoding.
        ignoreUnknownKeys = true
        // Null properties are left out of request bodies rather than sent as explicit nulls.
        explicitNulls = false
    }

    /**
     * 构建 Retrofit 实例
     */
    fun provideRetrofit(okHttpClient: OkHttpClient): Retrofit {
        val contentType = "application/json".toMediaType()
        // Retrofit requires the base URL to end with "/". Relative endpoint paths resolve beneath
        // /api/.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(json.asConverterFactory(contentType))
            .client(okHttpClient)
            .build()
    }

    /**
     * 创建 StrapiService 实例
     */
    fun createStrapiService(retrofit: Retrofit): StrapiService {
        return retrofit.create(StrapiService::class.java)
    }

    /**
     * 创建 MangaService 实例
     */
    fun createMangaService(retrofit: Retrofit): MangaService {
        return retrofit.create(MangaService::class.java)
    }

    /**
     * 创建 ChapterService 实例
     */
    fun createChapterService(retrofit: Retrofit): ChapterService {
        return retrofit.create(ChapterService::class.java)
    }

    /**
     * 创建 AuthService 实例
     */
    fun createAuthService(retrofit: Retrofit): AuthService {
        return retrofit.create(AuthService::class.java)
    }

    /**
     * 创建 RatingService 实例
     */
    fun createRatingService(retrofit: Retrofit): RatingService {
        return retrofit.create(RatingService::class.java)
    }

    /**
     * 创建 UserActiveService 实例
     */
    fun createUserActiveService(retrofit: Retrofit): UserActiveService {
        return retrofit.create(UserActiveService::class.java)
    }

    /**
     * 创建 UpdateService 实例
     */
    fun createUpdateService(retrofit: Retrofit): UpdateService {
        return retrofit.create(UpdateService::class.java)
    }

    /**
     * 创建 HomeFeedService 实例
     */
    fun createHomeFeedService(retrofit: Retrofit): HomeFeedService {
        return retrofit.create(HomeFeedService::class.java)
    }
}
