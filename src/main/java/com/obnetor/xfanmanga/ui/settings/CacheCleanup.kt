package com.obnetor.xfanmanga.ui.settings

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.obnetor.xfanmanga.LocalAppDependencies
import com.obnetor.xfanmanga.data.chapter.ChapterLocalRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The 缓存管理 action: drops the cached chapter pages, then runs
 * [ChapterLocalRepository.cleanupOldCache], which removes the chapter rows left without pages.
 * Reading progress and search history are kept. A toast tells how many pages were removed.
 */
@Composable
fun rememberCacheCleanupAction(): () -> Unit {
    val context = LocalContext.current.applicationContext
    val db = LocalAppDependencies.current.database
    val scope = rememberCoroutineScope()
    return remember(db, scope) {
        {
            scope.launch {
                val removed = runCatching {
                    withContext(Dispatchers.IO) {
                        val dao = db.chapterDao()
                        val pages = dao.getTotalCachedPages() ?: 0L
                        db.openHelper.writableDatabase.execSQL("DELETE FROM page_cache")
                        ChapterLocalRepository(db).cleanupOldCache()
                        pages
                    }
                }
                val message = removed.fold(
                    onSuccess = { if (it > 0) "已清理 $it 页本地缓存" else "本地缓存已是空的" },
                    onFailure = { "清理缓存失败：${it.message}" }
                )
                // A toast needs the main thread, whatever thread the scope resumes on after the IO work.
                withContext(Dispatchers.Main) { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
