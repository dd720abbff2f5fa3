/*
 * Keeps a reader window's display mode and its Flutter views' frame rates in line with a stored
 * target rate. start() registers for display, preference and layout changes, picks a mode through
 * ReadingCardSupport.selectClosestSize, writes it into the window attributes and pushes the rate
 * down the view tree; later layout passes repeat that push without forcing. Two maps hold
 * per-surface listeners and each view's original requested rate, so views leaving the tree, or
 * stop(), get their old values back. After each pass a status snapshot is built, and the callback
 * fires only when that snapshot has changed.
 */
package app.platform

import android.content.Context
import android.hardware.display.DisplayManager
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import org.mewx.wenku8_flutter.ReaderActivity
import app.widget.ReadingCardSupport
import app.reader.FrameRateCallback
import app.tasks.DelayedRunnable
import io.flutter.embedding.android.FlutterImageView
import io.flutter.embedding.android.FlutterSurfaceView
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.android.FlutterTextureView

class FrameRateController(
    val activity: ReaderActivity,
    val stateCallback: FrameRateCallback,
) : DisplayManager.DisplayListener,
    ViewTreeObserver.OnGlobalLayoutListener,
    SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set only by start() and cleared only by stop(); it guards against registering listeners
     * twice and blocks refreshes while stopped.
     */
    var active = false
    /**
     * The mode and rate chosen by the last successful start(); onGlobalLayout reapplies its rate,
     * and stop() clears it.
     */
    var currentTarget: ReaderPreference? = null
    /**
     * Makes buildState report "unavailable" even on API 30 and above.
     */
    var needsSurfaceFallback = false
    /**
     * The last snapshot handed to the callback, used to suppress repeat notifications.
     */
    var lastState: SurfaceStatus? = null
    val displayManager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    val mainHandler = Handler(Looper.getMainLooper())
    val prefs = activity.getSharedPreferences("frame_rate_settings", Context.MODE_PRIVATE)
    val refreshTask = DelayedRunnable(10, this)
    /**
     * SurfaceViews found in the tree mapped to their holder listeners; a listener is created the
     * first time its surface is seen.
     */
    val surfaceControllers = linkedMapOf<SurfaceView, SurfaceLifecycleListener>()
    /**
     * Original requestedFrameRate of each tracked view, captured before this class first changed
     * it.
     */
    val viewRates = linkedMapOf<View, Float>()

    /**
     * A rate of 0 asks views to go back to their original requested rate. force is passed through
     * to each surface listener unchanged.
     */
    fun applyFrameRate(rate: Float, force: Boolean) {
        val views = hashSetOf<View>()
        val surfaces = hashSetOf<View>()
        collectRateViews(views, rate, force, rootView, surfaces)
        // Rate-aware views without any SurfaceView cannot receive a surface frame rate.
        needsSurfaceFallback =
            surfaces.isEmpty() && views.any { it is FlutterTextureView || it is FlutterImageView }
        // Surfaces missing from this pass are detached and reset to rate 0 before their listener
        // is dropped.
        surfaceControllers.keys.filter { it !in surfaces }.forEach {
            surfaceControllers.remove(it)?.let { controller ->
                controller.view.holder.removeCallback(controller)
                controller.applyRate(0f, false)
            }
        }
        // Views that are gone get their original requested frame rate back.
        viewRates.keys.filter { it !in views }.forEach { view ->
            val oldRate = viewRates.remove(view)!!
            // The original rate is removed from the map on every API level, but it is only written
            // back to the view on API 36 and above.
            if (Build.VERSION.SDK_INT >= 36) view.requestedFrameRate = oldRate
        }
        notifyStateChanged()
    }

    val rootView: View
        get() = activity.window.decorView

    fun notifyStateChanged() {
        val status = buildState()
        // Comparing with the previous snapshot means repeated layout passes that change nothing do
        // not call the callback.
        if (status == lastState) return
        lastState = status
        stateCallback.onStateChanged()
    }

    fun scheduleRefresh() {
        if (!active) return
        // Removing the pending task first means a burst of display or preference events leads to a
        // single posted run.
        rootView.removeCallbacks(refreshTask)
        rootView.post(refreshTask)
    }

    fun buildState(): SurfaceStatus {
        // Only surfaces that currently have a valid Surface are counted.
        val controllers = surfaceControllers.values.filter { it.view.holder.surface.isValid }
        // A listener with no applied rate yet is dropped here. For example, two valid surfaces
        // with only one applied rate give rates.size 1 against 2 controllers, so the state is
        // "pending".
        val rates = controllers.mapNotNull {
            if (it.view.holder.surface.isValid) it.surfaceState.appliedRate else null
        }
        return SurfaceStatus(
            active,
            activity.window.attributes.preferredDisplayModeId,
            activity.window.attributes.preferredRefreshRate,
            rootView.hasWindowFocus(),
            controllers.size,
            rates.size,
            rates.distinct().singleOrNull(),
            if (!active) "inactive" else when {
                // The checks run in order, so a failed surface is reported even when other
                // surfaces are still pending.
                Build.VERSION.SDK_INT < Build.VERSION_CODES.R || needsSurfaceFallback -> "unavailable"
                controllers.isEmpty() -> "waiting_for_surface"
                controllers.any { it.errorName != null } -> "failed"
                rates.size != controllers.size -> "pending"
                else -> "submitted"
            },
            controllers.firstNotNullOfOrNull { it.errorName },
            if (Build.VERSION.SDK_INT >= 36) {
                // Reports a rate only when every attached tracked view requests the same one;
                // mixed rates or no views give null.
                viewRates.keys.filter { it.isAttachedToWindow }
                    .map { it.requestedFrameRate }
                    .distinct()
                    .singleOrNull()
            } else {
                null
            },
        )
    }

    override fun onDisplayAdded(displayId: Int) = scheduleRefresh()

    override fun onDisplayChanged(displayId: Int) {
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display
        else @Suppress("DEPRECATION") activity.windowManager.defaultDisplay
        // Changes on other displays are ignored; the resolved display may be null, and then
        // nothing is scheduled.
        if (display?.displayId == displayId) scheduleRefresh()
    }

    override fun onDisplayRemoved(displayId: Int) = scheduleRefresh()

    /**
     * Layout passes pick up Flutter views attached after start(); force is false here, unlike the
     * call from start().
     */
    override fun onGlobalLayout() {
        if (active) currentTarget?.let { applyFrameRate(it.rate, force = false) }
    }

    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?,
    ) {
        // Only a change to the stored target rate schedules a refresh.
        if (key == "target") scheduleRefresh()
    }

    fun stop() {
        if (!active) return
        active = false
        rootView.removeCallbacks(refreshTask)
        displayManager.unregisterDisplayListener(this)
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        // The observer is checked with isAlive before removal, since the listener can only be
        // removed from a live observer.
        rootView.let {
            if (it.viewTreeObserver.isAlive) it.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
        surfaceControllers.values.forEach { listener ->
            listener.view.holder.removeCallback(listener)
            listener.applyRate(0f, false)
        }
        surfaceControllers.clear()
        // Original rates are written back to the views only on API 36 and above; the map is
        // cleared on every level.
        if (Build.VERSION.SDK_INT >= 36) {
            viewRates.forEach { it.key.requestedFrameRate = it.value }
        }
        viewRates.clear()
        needsSurfaceFallback = false
        currentTarget = null
        notifyStateChanged()
    }

    /**
     * Can be called again while active: registration is skipped, but the mode and rate are chosen
     * afresh.
     */
    fun start() {
        if (!active) {
            active = true
            displayManager.registerDisplayListener(this, mainHandler)
            prefs.registerOnSharedPreferenceChangeListener(this)
            rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
        }
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display
        else @Suppress("DEPRECATION") activity.windowManager.defaultDisplay
        // With no current mode nothing is applied, and the listeners registered above stay in
        // place.
        val current = display?.mode ?: return
        val currentMode = DisplayMode(
            current.modeId,
            current.physicalWidth,
            current.physicalHeight,
            current.refreshRate,
        )
        // A missing preference gives a target rate of 0f; a null result leaves the window and
        // views untouched.
        ReadingCardSupport.selectClosestSize(
            sdkInt = Build.VERSION.SDK_INT,
            current = currentMode,
            modes = display.supportedModes.map {
                DisplayMode(it.modeId, it.physicalWidth, it.physicalHeight, it.refreshRate)
            },
            targetRate = prefs.getFloat("target", 0f),
        )?.let { pref ->
            val rate = pref.rate
            currentTarget = pref
            val attrs = activity.window.attributes
            // The attributes are only written when they differ, because setting them can trigger
            // the layout passes that call back into this class.
            if (attrs.preferredDisplayModeId != pref.modeId || attrs.preferredRefreshRate != rate) {
                attrs.preferredDisplayModeId = pref.modeId
                attrs.preferredRefreshRate = rate
                activity.window.attributes = attrs
            }
            applyFrameRate(rate, force = true)
        }
    }

    // Walks the view tree, collecting rate-aware views into [views] and their SurfaceViews into [surfaces].
    private fun collectRateViews(
        views: HashSet<View>,
        rate: Float,
        force: Boolean,
        view: View,
        surfaces: HashSet<View>,
    ) {
        if ((view is FlutterView || view is FlutterSurfaceView || view is FlutterTextureView || view is FlutterImageView) && view.isAttachedToWindow) {
            views += view
            if (Build.VERSION.SDK_INT >= 36) {
                // getOrPut records the view's rate before it is first overridden, so later passes
                // never capture this class's own value as the original.
                val oldRate = viewRates.getOrPut(view) { view.requestedFrameRate }
                val target = if (rate == 0f) oldRate else rate
                if (view.requestedFrameRate != target) view.requestedFrameRate = target
            }
            if (view is SurfaceView) {
                surfaces += view
                // The same listener is reused on later passes and receives every new rate.
                surfaceControllers.getOrPut(view) { SurfaceLifecycleListener(this, view) }.applyRate(rate, force)
            }
        }
        if (view is ViewGroup) {
            // Children are searched even when the parent itself is not collected, so Flutter views
            // nested anywhere in the tree are found.
            repeat(view.childCount) { collectRateViews(views, rate, force, view.getChildAt(it), surfaces) }
        }
    }
}
