/*
 * Holds the library screen's state in one StateFlow and runs the background work that fills it:
 * the folder scan with disc-info reading, the per-game feature index, dashboard install and XISO
 * conversion. refresh clears the lists, keeps only ready folders, scans them, takes disc info from
 * the cache and reads the rest one game at a time, then loads icons and features and publishes the
 * titled, sorted games in one update. refreshFeatures relies on the loading flag and the identity
 * of the games list that refresh sets, so it drops results for a replaced list. A finished
 * conversion carries cached info over to the new file and then calls refresh.
 */
package com.renrivio.haku_x.ui.library

import android.app.Application
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.DiscInfoCache
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.GameScanner
import com.renrivio.haku_x.data.LibraryFeatureIndex
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.data.XisoConverter
import com.renrivio.haku_x.data.hdd.Dashboard
import com.renrivio.haku_x.data.hdd.HddStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LibraryViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = AppPrefs(app)
    private val discInfo = DiscInfoCache(app)
    private val hddRoot: File = HddStore(app).root

    private val _state = MutableStateFlow(LibraryState())
    val state: StateFlow<LibraryState> = _state.asStateFlow()

    private var scanJob: Job? = null
    /**
     * Folder list used by the latest refresh; onResume compares it by list equality with the saved
     * folders to decide whether to rescan.
     */
    private var scannedFolders: List<Uri> = emptyList()

    @Volatile private var cancelConversion = false

    init {
        refresh()
    }

    /** Rescan when the folder list changed, then update the dashboard state and features. */
    fun onResume() {
        if (prefs.gamesFolders != scannedFolders) refresh()
        _state.update { it.copy(dashboard = Dashboard.installed(hddRoot)) }
        refreshFeatures()
    }

    private var featureJob: Job? = null

    /**
     * Recompute the per-game features on IO. A no-op while a refresh is
     * in flight.
     */
    fun refreshFeatures() {
        featureJob?.cancel()
        val snap = _state.value
        // The pending feature job is cancelled even when this returns early; a refresh in progress
        // computes features itself at its end.
        if (snap.loading) return
        featureJob = viewModelScope.launch {
            val index = withContext(Dispatchers.IO) {
                LibraryFeatureIndex(getApplication()).snapshot(snap.games, snap.info)
            }
            // Drop the result if a rescan replaced the game list meanwhile.
            if (!_state.value.loading && _state.value.games === snap.games) {
                _state.update { it.copy(features = index) }
            }
        }
    }

    /** Install a dashboard backup onto the hdd image. */
    fun installDashboard(uri: Uri) {
        // A second install is refused only while one is running; with no install or a finished
        // one, a new install starts.
        if (_state.value.dashboardInstall?.finished == false) return
        _state.update { it.copy(dashboardInstall = DashboardInstall()) }
        val app = getApplication<Application>()
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // A null stream from the resolver throws here, and runCatching turns that into
                    // the install's error text.
                    Dashboard.install(
                        { app.contentResolver.openInputStream(uri)!! },
                        hddRoot,
                        { done, total, what ->
                            _state.update {
                                it.copy(
                                    dashboardInstall =
                                        it.dashboardInstall?.copy(done = done, total = total, what = what),
                                )
                            }
                        },
                    )
                }
            }
            _state.update {
                it.copy(
                    dashboard = Dashboard.installed(hddRoot),
                    dashboardInstall = it.dashboardInstall?.copy(
                        finished = true,
                        error = result.exceptionOrNull()?.let { e -> e.message ?: e.javaClass.simpleName },
                    ),
                )
            }
        }
    }

    fun dismissDashboardInstall() {
        // Only clearable once the install has finished.
        if (_state.value.dashboardInstall?.finished == true) {
            _state.update { it.copy(dashboardInstall = null) }
        }
    }

    fun refresh() {
        val app = getApplication<Application>()
        val folders = prefs.gamesFolders
        // Recorded before launching, so an onResume during the scan sees matching folders and does
        // not start another refresh.
        scannedFolders = folders
        // Cancelling both jobs keeps an older scan or feature pass from writing its results over
        // this one.
        scanJob?.cancel()
        featureJob?.cancel()
        scanJob = viewModelScope.launch {
            // Clear the previous scan's results before scanning again.
            _state.update {
                it.copy(
                    loading = true,
                    toRead = 0,
                    read = 0,
                    games = emptyList(),
                    info = emptyMap(),
                    icons = emptyMap(),
                )
            }
            // Only folders that Storage reports ready are scanned; the others are left out without
            // any error.
            val ready = withContext(Dispatchers.IO) { folders.filter { Storage.isFolderReady(app, it) } }
            // With no ready folder the cleared lists stay empty and folderReady is set false.
            if (ready.isEmpty()) {
                _state.update { it.copy(loading = false, folderReady = false) }
                return@launch
            }
            _state.update { it.copy(folderReady = true) }
            val t0 = SystemClock.elapsedRealtime()
            val games = withContext(Dispatchers.IO) { GameScanner.scan(app, ready) }
            Log.i(
                "hakuX-library",
                "scan: ${games.size} games in ${ready.size} folders, ${SystemClock.elapsedRealtime() - t0} ms",
            )
            val info = withContext(Dispatchers.IO) {
                // Built as a HashMap so the reads below can add entries to it; games without a
                // cache entry are left out and become pending.
                games.mapNotNull { g -> discInfo.cached(g)?.let { g.uri to it } }.toMap(HashMap())
            }
            // Keep only cache entries for the games found by this scan.
            if (games.isNotEmpty()) withContext(Dispatchers.IO) { discInfo.retainOnly(games) }
            val pending = games.filter { it.uri !in info }
            _state.update { it.copy(toRead = pending.size) }
            // Reads run one by one; read counts attempts, not successes, so with 3 pending games
            // it goes 1, 2, 3 even if a read returns null.
            pending.forEachIndexed { i, game ->
                withContext(Dispatchers.IO) { discInfo.read(game)?.let { info[game.uri] = it } }
                _state.update { it.copy(read = i + 1) }
            }
            val icons = withContext(Dispatchers.IO) { loadIcons(info) }
            val features = withContext(Dispatchers.IO) {
                LibraryFeatureIndex(app).snapshot(games, info)
            }
            _state.update {
                // A title from disc info replaces the scanned title, and sorting uses the replaced
                // one.
                val titled = games.map { g -> info[g.uri]?.title?.let { g.copy(title = it) } ?: g }
                it.copy(
                    loading = false,
                    games = sorted(titled),
                    info = info.toMap(),
                    icons = icons,
                    features = features,
                )
            }
        }
    }

    fun askConvert(game: Game) {
        // The output name is derived from the file name alone, the part after the last '/' of the
        // relative path.
        val output = XisoConverter.outputName(game.relativePath.substringAfterLast('/'))
        _state.update { it.copy(conversion = Conversion(game, Conversion.Phase.CONFIRM, output)) }
    }

    fun dismissConversion() {
        // A running conversion cannot be dismissed; it ends only as failed, cancelled or done.
        _state.update { if (it.conversion?.phase != Conversion.Phase.RUNNING) it.copy(conversion = null) else it }
    }

    fun setQuery(query: String) = _state.update { it.copy(query = query) }

    fun startConversion() {
        // Starts only from the confirmation step, so repeated calls while running do nothing.
        val conv = _state.value.conversion?.takeIf { it.phase == Conversion.Phase.CONFIRM } ?: return
        val folder = conv.game.folder
        val app = getApplication<Application>()
        // Cached disc info of the source game, carried over after conversion.
        val src = _state.value.info[conv.game.uri]
        // Reset before the run so a cancel left over from an earlier conversion does not stop this
        // one at once.
        cancelConversion = false
        _state.update { it.copy(conversion = conv.copy(phase = Conversion.Phase.RUNNING)) }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // The IO context is captured so the cancel callback also stops the converter when
                // this coroutine is cancelled.
                val context = coroutineContext
                // Throttle progress updates to one per 250 ms, plus the final one.
                var lastTickMs = 0L
                XisoConverter.convert(
                    app,
                    folder,
                    conv.game,
                    { done, total ->
                        val now = SystemClock.uptimeMillis()
                        // lastTickMs starts at 0, so the first call passes; with calls at 1000,
                        // 1100 and 1260 ms, the ones at 1000 and 1260 publish and 1100 is skipped.
                        if (now - lastTickMs >= 250L || done == total) {
                            lastTickMs = now
                            _state.update { it.copy(conversion = it.conversion?.copy(done = done, total = total)) }
                        }
                    },
                    {
                        cancelConversion || !context.isActive
                    },
                )
            }
            when (result) {
                is XisoConverter.Result.Failed -> {
                    // Built from conv, so the progress counts shown while running are replaced by
                    // the failure state.
                    _state.update { it.copy(conversion = conv.copy(phase = Conversion.Phase.FAILED, error = result.message)) }
                }
                XisoConverter.Result.Cancelled -> {
                    _state.update { it.copy(conversion = null) }
                }
                is XisoConverter.Result.Done -> {
                    // Carry the cached disc info over to the converted game.
                    if (src != null) {
                        withContext(Dispatchers.IO) {
                            // For "a/b/game.iso" parentRel is "a/b" and outRel becomes "a/b/" plus
                            // the output name; for "game.iso" parentRel is empty and outRel is
                            // just the output name.
                            val parentRel = conv.game.relativePath.substringBeforeLast('/', "")
                            val outRel = if (parentRel.isEmpty()) conv.output else "$parentRel/${conv.output}"
                            discInfo.converted(
                                conv.game,
                                src,
                                Game(
                                    conv.game.title,
                                    result.xiso.uri,
                                    outRel,
                                    result.xiso.length(),
                                    folder,
                                ),
                            )
                        }
                    }
                    _state.update {
                        it.copy(conversion = conv.copy(phase = Conversion.Phase.DONE, originalMoved = result.originalMoved))
                    }
                    // The rescan lists the converted file; it does not touch conversion, so the
                    // DONE state stays visible until dismissed.
                    refresh()
                }
            }
        }
    }

    fun cancelConversion() {
        // Only sets the flag; the converter notices it the next time it calls the cancel callback.
        cancelConversion = true
    }

    /**
     * Case-insensitive by title; sortedBy is stable, so equal titles keep their scan order.
     */
    fun sorted(games: List<Game>) = games.sortedBy { it.title.lowercase() }

    /** In-memory icons for listed games, keyed by game uri. */
    fun loadIcons(info: Map<Uri, DiscInfo>): Map<Uri, ImageBitmap> {
        // Games with no icon in their disc info, or whose icon file fails to decode, are left out
        // of the map.
        val out = HashMap<Uri, ImageBitmap>()
        for ((uri, di) in info) {
            val icon = di.icon ?: continue
            val bmp = BitmapFactory.decodeFile(icon.path) ?: continue
            // Prepares the bitmap for drawing here on the IO thread, before it is handed to the
            // UI.
            bmp.prepareToDraw()
            out[uri] = bmp.asImageBitmap()
        }
        return out
    }

}
