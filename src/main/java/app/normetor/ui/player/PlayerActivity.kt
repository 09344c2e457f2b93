/*
 * Plays one movie, episode or catchup stream through VlcPlayer, configured by intent extras that
 * readIntent copies into the mutable item fields. startPlayback and playEpisode feed play, which
 * starts the engine and a one-second ticker that refreshes the progress UI and periodically saves
 * a resume position keyed by playlist id and item key. A control overlay auto-hides through
 * delayed Runnables on the main-thread handler, and touches, buttons and TV remote keys all go
 * through the same helpers. Engine callbacks drive buffering state, retries with growing delays,
 * episode auto-advance and exit, while lifecycle methods save the position, pause or resume, and
 * release the player.
 */
package app.normetor.ui.player

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import app.normetor.R
import app.normetor.data.local.AppDatabase
import app.normetor.data.model.Episode
import app.normetor.data.model.ResumePosition
import app.normetor.sync.SyncManager
import app.normetor.ui.common.BaseActivity
import app.normetor.ui.common.Dialogs
import app.normetor.util.AppLog
import app.normetor.util.TimeFmt
import app.normetor.util.show
import app.normetor.util.toast

/**
 * Activity única de reprodução para filmes, episódios e catchup.
 * Modos são decididos pelos extras do intent:
 * - [EXTRA_MODE] = movie | episode | catchup
 * - [EXTRA_EPISODES_IN_REPO] = fila de episódios já publicada no repositório
 */
class PlayerActivity : BaseActivity(), VlcPlayer.Listener {

    /**
     * Created in onCreate with this activity as listener and released only in onDestroy, so every
     * other method may assume it exists.
     */
    private lateinit var player: VlcPlayer
    private lateinit var controls: View
    private lateinit var seek: SeekBar
    private lateinit var btnPlay: ImageButton
    private lateinit var buffering: View

    /**
     * Every delayed job (overlay hide, ticker, indicator flashes, error retries) is posted here,
     * which lets onDestroy cancel them all at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val hideControls = Runnable { showControls(false) }
    /**
     * Re-posts itself every 1000 ms until removed, so only the removeCallbacks in play and
     * onDestroy stop the loop.
     */
    private val ticker = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, 1000)
        }
    }

    // Configuração do item atual (pode mudar ao trocar de episódio).
    private var mode = MODE_MOVIE
    private var url = ""
    private var title = ""
    /**
     * Resume rows are looked up by playlist id plus this key; a blank key turns off both saving
     * and the resume prompt.
     */
    private var key = ""
    private var episodes: List<Episode> = emptyList()
    private var episodeIndex = -1
    private var seriesName = ""
    /**
     * Set to 10 s, or 30 s in catchup mode, and shared by the rewind/forward buttons, media keys
     * and D-pad seeking.
     */
    private var seekStep = 10_000L

    /**
     * Position last requested through play; onError restarts from here when the engine reports
     * time 0.
     */
    private var startAt = 0L
    /**
     * While true, updateProgress leaves the seek bar alone so the thumb does not jump under the
     * user's finger.
     */
    private var dragging = false
    private var errorCount = 0
    /**
     * Guards against stacking exit dialogs and stops onResume from restarting playback behind an
     * open one.
     */
    private var exitDialogShown = false
    /**
     * Player time in ms of the last periodic save made by updateProgress.
     */
    private var lastSaved = 0L
    /**
     * Set only when onPause paused a player that was actually playing, so a user pause survives
     * going to the background.
     */
    private var pausedBySystem = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        controls = findViewById(R.id.ly_control)
        seek = findViewById(R.id.seek)
        btnPlay = findViewById(R.id.btn_play)
        buffering = findViewById(R.id.buffering)

        player = VlcPlayer(this)
        player.listener = this
        // The video surface must be attached before startPlayback calls player.play.
        player.attach(findViewById(R.id.video_layout))

        // Must run before startPlayback, which depends on url, key and mode.
        readIntent(intent)
        setupControls()
        startPlayback()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity intent so showInfo reads the new item's description.
        setIntent(intent)
        // Troca de item: salva a posição do atual e carrega o novo.
        saveResume()
        // The save has to run before readIntent because it still uses the outgoing item's mode and
        // key.
        readIntent(intent)
        startPlayback()
    }

    private fun readIntent(i: Intent) {
        // Missing extras fall back to movie mode and empty strings; an empty url makes
        // startPlayback close the screen.
        mode = i.getStringExtra(EXTRA_MODE) ?: MODE_MOVIE
        url = i.getStringExtra(EXTRA_URL).orEmpty()
        title = i.getStringExtra(EXTRA_TITLE).orEmpty()
        key = i.getStringExtra(EXTRA_KEY).orEmpty()
        // The queue comes from repo.episodeQueue only when the flag is set; otherwise it is empty,
        // which disables episode navigation.
        episodes = if (i.getBooleanExtra(EXTRA_EPISODES_IN_REPO, false)) repo.episodeQueue else emptyList()
        episodeIndex = i.getIntExtra(EXTRA_EPISODE_INDEX, -1)
        seriesName = i.getStringExtra(EXTRA_SERIES_NAME).orEmpty()
        seekStep = if (mode == MODE_CATCHUP) 30_000L else 10_000L

        findViewById<TextView>(R.id.txt_title).text = title
        // Queue buttons appear only in episode mode with at least two entries; a single-episode
        // queue hides them.
        val hasEpisodes = mode == MODE_EPISODE && episodes.size > 1
        show(findViewById(R.id.btn_previous), hasEpisodes)
        show(findViewById(R.id.btn_next), hasEpisodes)
        show(findViewById(R.id.btn_episodes), hasEpisodes)
        findViewById<ImageButton>(R.id.btn_rewind)
            .setImageResource(if (mode == MODE_CATCHUP) R.drawable.ic_rewind_30 else R.drawable.ic_reply_10)
        findViewById<ImageButton>(R.id.btn_forward)
            .setImageResource(if (mode == MODE_CATCHUP) R.drawable.ic_forward_30 else R.drawable.ic_forward_10)
    }

    // ---- Reprodução ----

    private fun startPlayback() {
        // There is nothing to play, so the user gets an error toast and the activity closes.
        if (url.isBlank()) {
            toast(R.string.play_back_error)
            finish()
            return
        }
        // Each new item starts with a fresh retry budget.
        errorCount = 0
        startAt = 0L
        // Retomada não se aplica ao catchup.
        val saved = if (mode != MODE_CATCHUP && key.isNotBlank()) {
            // A lookup needs both a current playlist and a key; if either is missing, playback
            // starts at 0 with no prompt.
            repo.playlist?.let { AppDatabase.get(this).resume(it.id, key) }
        } else null
        // The prompt is built non-cancelable and offers exactly two outcomes: play from the saved
        // position or play from 0.
        if (saved != null && saved.positionMs > 0) {
            Dialogs.confirm(
                this, getString(R.string.resume),
                getString(R.string.resume_playback_from_last_position) + "\n" + TimeFmt.duration(saved.positionMs),
                positiveText = getString(R.string.resume),
                negativeText = getString(R.string.start_over),
                cancelable = false,
                onYes = { play(saved.positionMs) },
                onNo = { play(0L) },
            )
        } else {
            play(0L)
        }
    }

    private fun play(from: Long) {
        // Being offline only shows a warning; playback is still attempted.
        if (!SyncManager.connectivity.isOnline()) toast(R.string.offline_playback)
        startAt = from
        show(buffering, true)
        player.play(url, from)
        // Removing before posting keeps exactly one ticker loop when play runs again after a new
        // item or a resume choice.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
        showControls(true)
    }

    // ---- Controles ----

    private fun setupControls() {
        findViewById<View>(R.id.root).setOnClickListener {
            showControls(!controls.isShown)
        }
        findViewById<View>(R.id.btn_back).setOnClickListener {
            if (controls.isShown) showControls(false) else confirmExit()
        }
        btnPlay.setOnClickListener { togglePlay() }
        findViewById<View>(R.id.btn_rewind).setOnClickListener { seekBy(-seekStep) }
        findViewById<View>(R.id.btn_forward).setOnClickListener { seekBy(seekStep) }
        // The index may step outside the queue; playEpisode ignores anything below 0 and finishes
        // past the end.
        findViewById<View>(R.id.btn_previous).setOnClickListener { playEpisode(episodeIndex - 1) }
        findViewById<View>(R.id.btn_next).setOnClickListener { playEpisode(episodeIndex + 1) }
        findViewById<View>(R.id.btn_audio).setOnClickListener { showTracks(false) }
        findViewById<View>(R.id.btn_sub).setOnClickListener { showTracks(true) }
        findViewById<View>(R.id.btn_resolution).setOnClickListener {
            // Switches to the engine's next aspect mode and briefly shows its label.
            val aspect = player.nextAspect()
            flash(getString(aspect.label))
        }
        findViewById<View>(R.id.btn_info).setOnClickListener { showInfo() }
        findViewById<View>(R.id.btn_episodes).setOnClickListener { showEpisodes() }

        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress uses a 0–1000 scale, so with a length of 3,600,000 ms, progress 250
                // previews 900,000 ms (15:00). This only updates the label; the actual seek
                // happens on release.
                if (fromUser) {
                    val length = player.getLength()
                    findViewById<TextView>(R.id.txt_start_time)
                        .text = TimeFmt.duration(length * progress / 1000)
                }
            }

            override fun onStartTrackingTouch(sb: SeekBar?) {
                dragging = true
                // The overlay stays visible for as long as the finger is down.
                handler.removeCallbacks(hideControls)
            }

            override fun onStopTrackingTouch(sb: SeekBar?) {
                dragging = false
                // Seeks once, on release, using the same per-mille conversion as the preview.
                player.seekTo(player.getLength() * (sb?.progress ?: 0) / 1000)
                scheduleHide()
            }
        })
    }

    /**
     * Any pending hide is cancelled first, so an explicit show or hide is not undone by a stale
     * timer.
     */
    private fun showControls(visible: Boolean) {
        handler.removeCallbacks(hideControls)
        show(controls, visible)
        if (visible) {
            // Focus goes to the play button so remote D-pad navigation starts inside the overlay;
            // when hidden, focus returns to the root.
            btnPlay.requestFocus()
            scheduleHide()
        } else {
            findViewById<View>(R.id.root).requestFocus()
        }
    }

    private fun scheduleHide() {
        handler.removeCallbacks(hideControls)
        // The overlay hides after 10 s without interaction; every call restarts that countdown.
        handler.postDelayed(hideControls, 10_000)
    }

    private fun togglePlay() {
        if (player.isPlaying()) {
            player.pause()
            // The icon shows the action the button will perform next.
            btnPlay.setImageResource(R.drawable.ic_play)
        } else {
            player.resume()
            btnPlay.setImageResource(R.drawable.ic_pause)
        }
        scheduleHide()
    }

    private fun seekBy(delta: Long) {
        // Backward seeks are clamped at 0, so rewinding 10 s from 4 s lands on 0.
        player.seekTo((player.getTime() + delta).coerceAtLeast(0L))
        // Shows the forward or rewind indicator for 700 ms.
        val ind = findViewById<View>(if (delta > 0) R.id.image_forward else R.id.image_rewind)
        show(ind, true)
        handler.postDelayed({ show(ind, false) }, 700)
        updateProgress()
        scheduleHide()
    }

    private fun flash(text: String) {
        val t = findViewById<TextView>(R.id.txt_flash)
        t.text = text
        show(t, true)
        handler.postDelayed({ show(t, false) }, 2000)
    }

    private fun updateProgress() {
        val length = player.getLength()
        val time = player.getTime()
        // For example, time 900,000 and length 3,600,000 give progress 250. An unknown length (0
        // or less) leaves the bar unchanged and avoids dividing by zero.
        if (!dragging && length > 0) seek.progress = (1000 * time / length).toInt()
        findViewById<TextView>(R.id.txt_start_time).text = TimeFmt.duration(time)
        findViewById<TextView>(R.id.txt_end_time).text = TimeFmt.duration(length)
        // Salva posição a cada ~15s (mínimo), e logo após voltar atrás (seek ou novo episódio).
        if (time - lastSaved > 15_000 || time < lastSaved) {
            saveResume()
            lastSaved = time
        }
    }

    private fun saveResume() {
        // Catchup never stores positions, and neither does an item with no key or no current
        // playlist.
        if (mode == MODE_CATCHUP || key.isBlank()) return
        val p = repo.playlist ?: return
        val db = AppDatabase.get(this)
        val time = player.getTime()
        val length = player.getLength()
        // A position is kept only after 2 minutes and more than 60 s before the end (or when the
        // length is unknown). For a length of 3,000,000 ms, 1,500,000 is saved, 2,950,000 clears
        // the row, and 100,000 leaves any earlier row unchanged.
        if (time > RESUME_MIN_MS && (length <= 0 || time + RESUME_TAIL_MS < length)) {
            db.saveResume(ResumePosition(p.id, key, time, length, System.currentTimeMillis()))
        } else if (length > 0 && time + RESUME_TAIL_MS >= length) {
            db.clearResume(p.id, key) // assistiu até o fim: zera retomada
        }
    }

    private fun showTracks(subtitle: Boolean) {
        val tracks = if (subtitle) player.subtitleTracks() else player.audioTracks()
        if (tracks.isEmpty()) {
            toast(if (subtitle) R.string.no_subtitle else R.string.no_audio)
            return
        }
        val current = if (subtitle) player.subtitleTrack else player.audioTrack
        val names = tracks.map { it.name }
        // Gives -1 when the current track id is not in the list, so nothing is preselected.
        val checked = tracks.indexOfFirst { it.id == current }
        Dialogs.singleChoice(
            this,
            getString(if (subtitle) R.string.subtitle_track else R.string.audio_track),
            names, checked,
        ) {
            // The chosen list index is mapped back to the engine's track id.
            if (subtitle) player.subtitleTrack = tracks[it].id else player.audioTrack = tracks[it].id
        }
    }

    private fun showInfo() {
        // The description is read from the current intent, which onNewIntent and playEpisode keep
        // up to date.
        val description = intent.getStringExtra(EXTRA_DESCRIPTION).orEmpty().ifBlank {
            getString(R.string.no_information)
        }
        // The resolution is added only once the engine reports a video width.
        val size = if (player.videoWidth > 0) "\n\n${player.videoWidth}x${player.videoHeight}" else ""
        Dialogs.info(this, title, description + size)
    }

    private fun showEpisodes() {
        val labels = episodes.map { "S${it.season}.E${it.episodeNum}  ${it.title}" }
        // The current episode is preselected; picking an entry goes through the same path as
        // next/previous.
        Dialogs.singleChoice(
            this,
            getString(R.string.episodes),
            labels, episodeIndex,
        ) { playEpisode(it) }
    }

    private fun playEpisode(index: Int) {
        // A negative index is ignored; an index past the last episode ends playback.
        if (index !in episodes.indices) {
            if (index >= episodes.size) finish() // depois do último: encerra reprodução
            return
        }
        // The outgoing episode's position is saved before key and url are overwritten.
        saveResume()
        val ep = episodes[index]
        val u = repo.episodeUrl(ep)
        // If there is no url, the current item keeps playing and no state is changed.
        if (u.isBlank()) {
            toast(R.string.play_back_error)
            return
        }
        episodeIndex = index
        url = u
        // Each episode gets its own resume row through this key.
        key = "episode:${ep.id}"
        title = "$seriesName - ${ep.title}"
        // Atualiza extras para o intent refletir o item atual.
        intent.putExtra(EXTRA_URL, u).putExtra(EXTRA_KEY, key)
            .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_EPISODE_INDEX, index)
            .putExtra(EXTRA_DESCRIPTION, ep.plot)
        findViewById<TextView>(R.id.txt_title).text = title
        // Resets the retry count and may offer to resume this episode.
        startPlayback()
    }

    // ---- Teclas (controle remoto TV) ----

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled here; key-up and other actions go to the default
        // dispatch.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        val visible = controls.isShown
        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (visible) showControls(false) else confirmExit()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE -> { togglePlay(); return true }
            KeyEvent.KEYCODE_MEDIA_STOP -> { confirmExit(); return true }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { seekBy(seekStep); return true }
            KeyEvent.KEYCODE_MEDIA_REWIND -> { seekBy(-seekStep); return true }
            // Like the next button, the key moves only through a queue of several episodes.
            KeyEvent.KEYCODE_MEDIA_NEXT -> { if (episodes.size > 1) playEpisode(episodeIndex + 1); return true }
            // With no size check, a single-episode queue at index 0 still does nothing, since -1
            // is ignored.
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> { playEpisode(episodeIndex - 1); return true }
        }
        // With the overlay hidden, left/right seek and the other D-pad keys open it; with it
        // shown, any key press restarts the hide countdown.
        if (!visible) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { seekBy(-seekStep); return true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { seekBy(seekStep); return true }
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    showControls(true); return true
                }
            }
        } else {
            scheduleHide()
            // Ajuste fino da barra de progresso quando o seek está focado.
            if (seek.hasFocus()) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> { seekBy(-seekStep); return true }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> { seekBy(seekStep); return true }
                }
            }
        }
        // Unhandled keys fall through to normal focus navigation inside the overlay.
        return super.dispatchKeyEvent(event)
    }

    private fun confirmExit() {
        // Repeated back presses while the dialog is open are ignored.
        if (exitDialogShown) return
        exitDialogShown = true
        // Paused while the dialog is open; choosing No clears the guard and resumes.
        player.pause()
        Dialogs.confirm(
            this, getString(R.string.stop_playback),
            getString(R.string.playback_description),
            onYes = { finish() },
            onNo = {
                exitDialogShown = false
                player.resume()
            },
        )
    }

    /**
     * Behaves like the BACK branch of dispatchKeyEvent and like btn_back.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (controls.isShown) showControls(false) else confirmExit()
    }

    // ---- Listener da engine ----

    override fun onPlaying() = runOnUiThread {
        show(buffering, false)
        // Successful playback restores the full retry budget, so each error burst gets three fresh
        // retries.
        errorCount = 0
        btnPlay.setImageResource(R.drawable.ic_pause)
    }

    /**
     * The spinner stays visible until buffering reports 100 percent.
     */
    override fun onBuffering(percent: Float) = runOnUiThread { show(buffering, percent < 100f) }

    override fun onEnded() = runOnUiThread {
        // Reaching the end removes the resume row, whatever the last saved position was.
        repo.playlist?.let { p ->
            if (key.isNotBlank()) AppDatabase.get(this).clearResume(p.id, key)
        }
        // Auto-advance needs episode mode, the setting turned on, and another episode after this
        // one; otherwise the screen closes.
        if (mode == MODE_EPISODE && settings.autoPlayNextEpisode && episodeIndex + 1 < episodes.size) {
            playEpisode(episodeIndex + 1)
        } else {
            finish()
        }
    }

    override fun onError() = runOnUiThread {
        errorCount++
        AppLog.w("Player", "erro de reprodução #$errorCount")
        // Errors 1, 2 and 3 retry after 1500, 3000 and 4500 ms; the fourth shows the dialog.
        if (errorCount <= 3) {
            // Reconexão automática com backoff leve.
            handler.postDelayed({
                // Restarts from the engine's current time when it is above 0, otherwise from the
                // position passed to play.
                val resumeAt = player.getTime().takeIf { it > 0 } ?: startAt
                player.play(url, resumeAt)
            }, 1500L * errorCount)
        } else {
            show(buffering, false)
            // Offers the next episode instead of exiting only when one exists in episode mode.
            val hasNext = mode == MODE_EPISODE && episodeIndex + 1 < episodes.size
            Dialogs.confirm(
                this, getString(R.string.play_back_error),
                getString(R.string.play_back_error_description),
                positiveText = getString(if (hasNext) R.string.next_episode else R.string.exit),
                negativeText = if (hasNext) getString(R.string.exit) else null,
                cancelable = false,
                onYes = { if (hasNext) playEpisode(episodeIndex + 1) else finish() },
                onNo = { finish() },
            )
        }
    }

    /**
     * Video size changes need no handling here; showInfo reads the size directly from the player.
     */
    override fun onVideoSize(width: Int, height: Int) {}

    // ---- Ciclo de vida ----

    override fun onPause() {
        super.onPause()
        // Saves on every pause, so backgrounding does not lose more than the periodic interval.
        saveResume()
        if (player.isPlaying()) {
            pausedBySystem = true
            player.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        // Does not restart behind an open exit dialog; the dialog's No button resumes instead.
        if (pausedBySystem && !exitDialogShown) {
            pausedBySystem = false
            player.resume()
        }
    }

    override fun onDestroy() {
        // Pending ticker, hide and retry jobs are dropped before release so none of them touches a
        // released player.
        handler.removeCallbacksAndMessages(null)
        // Runs before release because it reads the player's time and length.
        saveResume()
        player.release()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_MODE = "mode"
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
        const val EXTRA_KEY = "key"
        const val EXTRA_EPISODES_IN_REPO = "episodes_in_repo"
        const val EXTRA_EPISODE_INDEX = "episode_index"
        const val EXTRA_SERIES_NAME = "series_name"
        const val EXTRA_DESCRIPTION = "description"
        const val EXTRA_IMAGE = "image"

        const val MODE_MOVIE = "movie"
        const val MODE_EPISODE = "episode"
        const val MODE_CATCHUP = "catchup"

        /**
         * Positions within this many ms of the end count as watched and clear the resume row.
         */
        private const val RESUME_TAIL_MS = 60_000L
        /**
         * Positions earlier than this many ms are not worth offering as a resume point.
         */
        private const val RESUME_MIN_MS = 120_000L
    }
}
