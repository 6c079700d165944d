package com.obnetor.xfanmanga.ui.reader

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

// Keeps a rolling average of image load times and adjusts how many pages
// ahead to prefetch: fewer when loads are slow, more when they are fast.
class PrefetchListener(
    private val start: Long,
    private val avgLoadMs: MutableIntState,
    private val prefetchAhead: MutableIntState,
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {}
    override fun onError(request: ImageRequest, result: ErrorResult) {}
    override fun onCancel(request: ImageRequest) {}

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        val elapsed = (SystemClock.elapsedRealtime() - start).toInt()
        // Zero means no sample yet, so the first load seeds the average directly; after that each
        // load has a quarter weight, e.g. average 400 and a 1200 ms load give (1200+1200)/4 = 600.
        avgLoadMs.intValue = if (avgLoadMs.intValue == 0) elapsed else (avgLoadMs.intValue * 3 + elapsed) / 4
        when {
            // Between 300 and 800 ms the prefetch count is left as it was, so it does not flip
            // back and forth near one threshold.
            avgLoadMs.intValue > 800 -> prefetchAhead.intValue = 1
            avgLoadMs.intValue < 300 -> prefetchAhead.intValue = 2
        }
    }
}
