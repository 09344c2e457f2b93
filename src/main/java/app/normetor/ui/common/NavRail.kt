/*
 * Builds the side navigation menu from views found under root and keeps it in step with the
 * current screen and sync state. Each section's view is marked activated when it is the current
 * one and sends clicks to go, while the exit item asks for confirmation before finishing the
 * activity and those below it in the task. The rail registers itself as a SyncManager listener
 * while root is attached to a window, so onSyncStatus updates the footer text and dot colour only
 * during that time.
 */
package app.normetor.ui.common

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.normetor.R
import app.normetor.sync.SyncManager
import app.normetor.ui.home.HomeActivity
import app.normetor.ui.live.LiveActivity
import app.normetor.ui.search.SearchActivity
import app.normetor.ui.settings.SettingsActivity
import app.normetor.ui.vod.VodBrowseActivity
import app.normetor.util.colorOf

/**
 * Barra de navegação lateral compartilhada entre as telas principais.
 */
class NavRail(
    private val activity: Activity,
    root: View,
    private val current: Section
) : SyncManager.Listener {
    /**
     * NONE has no view in items, so a screen passing it gets no activated item, getCurrentItem
     * returns null and go ignores it.
     */
    enum class Section { HOME, LIVE, MOVIES, SERIES, SEARCH, SETTINGS, NONE }

    private val items: Map<Section, View> = mapOf(
        Section.HOME to root.findViewById<View>(R.id.nav_home),
        Section.LIVE to root.findViewById<View>(R.id.nav_live),
        Section.MOVIES to root.findViewById<View>(R.id.nav_movies),
        Section.SERIES to root.findViewById<View>(R.id.nav_series),
        Section.SEARCH to root.findViewById<View>(R.id.nav_search),
        Section.SETTINGS to root.findViewById<View>(R.id.nav_settings)
    )

    val exit: View = root.findViewById(R.id.nav_exit)
    private val syncText: TextView = root.findViewById(R.id.nav_sync_text)
    private val syncDot: View = root.findViewById(R.id.nav_sync_dot)

    init {
        for ((section, view) in items) {
            // Its direct children are activated too, so an icon or label with its own state
            // selector also shows the current section.
            view.isActivated = section == current
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    view.getChildAt(i).isActivated = section == current
                }
            }
            view.setOnClickListener { go(section) }
        }
        exit.setOnClickListener {
            Dialogs.confirm(
                activity,
                activity.getString(R.string.exit),
                activity.getString(R.string.exit_description)
            ) { activity.finishAffinity() }
        }
        // Estado de sincronização no rodapé do menu
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                SyncManager.addListener(this@NavRail)
            }
            override fun onViewDetachedFromWindow(v: View) {
                SyncManager.removeListener(this@NavRail)
            }
        })
        // The attach listener only fires on later attachments, so a root that is already attached
        // must be registered here.
        if (root.isAttachedToWindow) {
            SyncManager.addListener(this)
        }
    }

    override fun onSyncStatus(status: SyncManager.Status) {
        val ctx = activity
        // For example, SYNCING at 40 percent formats sync_in_progress with 40 and colours the dot
        // primary.
        val (text, colorRes) = when (status.phase) {
            SyncManager.Phase.SYNCING ->
                ctx.getString(R.string.sync_in_progress, status.percent) to R.color.primary
            SyncManager.Phase.OFFLINE ->
                ctx.getString(R.string.no_connection) to R.color.warning
            SyncManager.Phase.FAILED ->
                ctx.getString(R.string.sync_failed_short) to R.color.error
            SyncManager.Phase.PARTIAL ->
                ctx.getString(R.string.sync_partial_short) to R.color.warning
            else -> {
                // Staleness is only checked for a real playlist id. If lastSuccess is 0 or less,
                // the text is empty, but an outdated playlist still turns the dot to the warning
                // colour.
                val outdated = status.playlistId > 0 &&
                    SyncManager.isOutdated(status.playlistId)
                val base = when {
                    status.lastSuccess <= 0L -> ""
                    outdated -> ctx.getString(R.string.sync_outdated_short)
                    else -> ctx.getString(
                        R.string.sync_ok_short,
                        SyncStatusView.relative(ctx, status.lastSuccess))
                }
                base to (if (outdated) R.color.warning else R.color.secondary)
            }
        }
        syncText.text = text
        syncDot.backgroundTintList = ColorStateList.valueOf(colorOf(ctx, colorRes))
    }

    /**
     * HOME is always a key of items, so getValue cannot fail here.
     */
    fun getFirstItem(): View = items.getValue(Section.HOME)
    fun getCurrentItem(): View? = items[current]

    fun go(section: Section) {
        // Clicking the section already on screen does nothing.
        if (section == current) return
        val intent = when (section) {
            // CLEAR_TOP with SINGLE_TOP brings an existing Home back to the front and removes the
            // screens above it, instead of stacking a new Home.
            Section.HOME -> Intent(activity, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            Section.LIVE -> Intent(activity, LiveActivity::class.java)
            Section.MOVIES -> Intent(activity, VodBrowseActivity::class.java)
                .putExtra("type", "MOVIE")
            Section.SERIES -> Intent(activity, VodBrowseActivity::class.java)
                .putExtra("type", "SERIES")
            Section.SEARCH -> Intent(activity, SearchActivity::class.java)
            Section.SETTINGS -> Intent(activity, SettingsActivity::class.java)
            Section.NONE -> return
        }
        activity.startActivity(intent)
        // Home stays open under the new screen, while any other screen closes itself, so sections
        // replace one another above Home.
        if (current != Section.HOME) activity.finish()
    }

    /** Direciona o foco da direita para a área de conteúdo da tela. */
    fun setNextFocusRight(id: Int) {
        // The exit item is not in items, so it is set separately.
        for (view in items.values) view.nextFocusRightId = id
        exit.nextFocusRightId = id
    }
}
