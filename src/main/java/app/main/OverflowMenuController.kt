/*
 * Builds and shows the overflow popup menu for MainFragment, and sends each choice to the
 * fragment, its win object, analytics or a sub-menu. open() first refreshes MenuViewModel from the
 * current landscape, location, radar and orientation state. It then inflates a panel whose three
 * buttons go to onClick and whose list adapter reads viewModel.items; list taps reach
 * onMenuItemClick by position. The popupWindow field marks a menu as open: open() refuses to run
 * while it is set, and dismiss() clears it on every close path. A listener registered on
 * MainActivity closes the popup on rotation, and stopListening() unregisters it.
 */
package app.main

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import analytics.Analytics
import logging.Logger
import core.Feedback
import app.debug.Log
import i18n.Strings
import menu.MenuViewModel
import purchase.PurchaseDialogs
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadDispatcher
import time.TimeUtils
import ui.ViewUtils
import web.UrlOpener
import app.main.ConfigurationChangeEvent
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.options.GeneralSettings as GeneralOptions

/**
 * Serves as the click listener for the panel's refresh, alarm and surprise buttons; list rows use
 * itemClickListener instead.
 */
class OverflowMenuController(val fragment: MainFragment) : View.OnClickListener {
    private val debugMenu: DebugMenuController = DebugMenuController(this)
    private val surpriseMenu: SurpriseMenuController = SurpriseMenuController(this)
    private var popupWindow: PopupWindow? = null
    /**
     * Read once at construction; stopListening() nulls it, so later video capture choices post
     * nothing.
     */
    private var captureDispatcher: ThreadDispatcher? = Feedback.getThreadController()
    /**
     * Kept so configuration events that do not change orientation leave the popup alone.
     */
    private var orientation = fragment.requireActivity().resources.configuration.orientation
    private val orientationListener = EventListener<Any?> { event ->
        event as ConfigurationChangeEvent
        val orientation = event.config.orientation
        // The stored orientation starts at the activity's own, so only a rotation closes an open
        // popup instead of leaving it at stale coordinates.
        if (this.orientation != orientation) {
            this.orientation = orientation
            if (popupWindow != null) {
                dismiss()
            }
        }
    }
    /**
     * The position indexes viewModel.items, the same list open() hands to the adapter, so both
     * must describe the same rows.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> onMenuItemClick(position) }
    /**
     * Obtained through ViewModelProvider with the fragment as owner, so the instance is tied to
     * the fragment rather than to this controller.
     */
    val viewModel: MenuViewModel

    init {
        val activity = fragment.requireActivity()
        if (activity is MainActivity) {
            activity.configChanges.add(orientationListener)
        }
        viewModel = ViewModelProvider(fragment).get(MenuViewModel::class.java)
    }

    val activity: Activity
        get() {
            return fragment.requireActivity()
        }

    /**
     * Every close path ends here. With no popup open, it only resets the field and refreshes
     * system UI visibility.
     */
    private fun dismiss() {
        popupWindow?.dismiss()
        popupWindow = null
        fragment.updateSystemUiVisibility()
    }

    private val chatUrl: String?
        get() {
            // The main location is resolved to a city id and stripped by LocationId.stripGnOrNull.
            // Only the listed ids have a chat link; any other id gives null.
            val locationId = fragment.win.locations.main.mainResolvedId
            return when (LocationId.stripGnOrNull(YoModel.locationManager.resolveCityIdOrNull(locationId))) {
                "498817" -> "https://t.me/joinchat/INVITE_CODE_1"
                "524901" -> "https://t.me/joinchat/INVITE_CODE_2"
                "703448" -> "https://t.me/joinchat/INVITE_CODE_3"
                else -> null
            }
        }

    /**
     * Runs for a tapped row. Items of type 1 return at once and leave the menu open.
     */
    private fun onMenuItemClick(position: Int) {
        val item = viewModel.items[position]
        if (item.type == 1) return
        val id = item.id
        val win = fragment.win
        // The ids are tested by separate ifs, but id holds one value, so at most one branch runs
        // before the final dismiss().
        if (id == "radar") {
            Analytics.logEvent("radar_menu_action", null)
            win.radarController.show()
        }
        if (id == "store_shots") {
            win.storeShotsController.save()
        }
        if (id == "video_capture") {
            // The task goes to the capture dispatcher rather than running here; once
            // stopListening() has run, the null dispatcher drops it.
            captureDispatcher?.post(VideoCaptureTask(win))
        }
        if (id == "chat") {
            openChat()
        }
        if (id == "location_search") {
            fragment.openLocationSearch()
        }
        if (id == "weather") {
            fragment.openWeatherDialog()
        }
        if (id == "landscape") {
            Analytics.logEvent("action", hashMapOf(Pair("name", "menu_open_landscape")))
            Analytics.logEvent("landscape_menu_action", null)
            win.openLandscapeEditor()
        }
        if (id == "report_weather") {
            fragment.openReportWeatherDialog()
        }
        if (id == "settings") {
            fragment.openOptionsActivity()
        }
        if (id == "help") {
            fragment.openHelp()
        }
        if (id == "rate") {
            Analytics.logEvent("action", hashMapOf(Pair("name", "menu_rate")))
            // The click time is stored before the remote-config branch, so both the store path and
            // the dialog path record it.
            GeneralOptions.setRateClickedGmt(TimeUtils.now())
            if (!YoModel.remoteConfig.getBoolean("five_star_trick")) {
                fragment.openStoreRate()
                // The menu is left open here
                return
            } else {
                fragment.fiveStarDialogController.show()
            }
        }
        if (id == "update_weather") {
            updateWeather()
        }
        if (id == "share") {
            share()
        }
        if (id == "wallpaper") {
            Analytics.logEvent("action", hashMapOf(Pair("name", "menu_open_wallpaper")))
            fragment.openWallpaperPicker()
        }
        if (id == "buy_unlimited") {
            // In sale mode the sale dialog replaces the unlimited dialog, and the click event is
            // logged only on the unlimited path. A null label is logged as an empty string.
            if (YoModel.licenseManager.isSaleMode) {
                PurchaseDialogs.showSaleDialog(fragment.requireActivity(), false)
            } else {
                Analytics.logEvent("menu_buy_unlimited_click", hashMapOf(
                        Pair("label", item.label ?: "")
                ))
                PurchaseDialogs.showUnlimitedDialog(fragment.requireActivity(), 0, 22)
            }
        }
        if (id == "notification") {
            // A null url does nothing, and the menu still closes. A device with no activity for
            // the intent shows a short localized error toast instead of crashing.
            val url = YoModel.remoteConfig.getString("overflow_notification_url")
            if (url != null) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, Strings.localize("Error"), Toast.LENGTH_SHORT).show()
                }
            }
        }
        if (id == "test") {
            fragment.testController.show()
        }
        if (id == "debug") {
            debugMenu.show()
        }
        dismiss()
    }

    private fun share() {
        Analytics.logEvent("action", hashMapOf(Pair("name", "menu_share")))
        fragment.shareWeather()
    }

    private fun updateWeather() {
        Log.debugAlways("OverflowMenuController.onUpdateWeather()")
        Analytics.logEvent("action", hashMapOf(Pair("name", "menu_update_weather")))
        fragment.win.updater.refresh()
    }

    private fun openChat() {
        val url = chatUrl
        // With no link for the current city, the exception is recorded and nothing opens.
        if (url == null) {
            Logger.recordException(IllegalStateException("chat url is null"))
            return
        }
        UrlOpener.openUrl(url)
    }

    private fun prepareViewModel() {
        val win = fragment.win
        val landscapeInfo = win.updater.model.holder.context.info.landscapeInfo
        // A landscape counts as editable only when one is loaded and its manifest type is not
        // "picture"; a null landscapeInfo gives false.
        viewModel.setEditable(landscapeInfo != null && landscapeInfo.manifest.type != "picture")
        viewModel.setLocation(win.locationInfo)
        viewModel.setRadarAvailable(win.radarController.isAvailable)
        viewModel.setMainLocation(fragment.mainLocationInfo)
        viewModel.setOrientation(activity.resources.configuration.orientation)
        // load() comes after every setter so the items reflect the current state.
        viewModel.load()
    }

    /**
     * Unregisters the rotation listener, so the activity's listener list stops referring to this
     * controller.
     */
    fun stopListening() {
        val activity = fragment.requireActivity()
        if (activity is MainActivity) {
            activity.configChanges.remove(orientationListener)
        }
        captureDispatcher = null
    }

    fun openAlarms() {
        Log.debugAlways("OverflowMenuController.onAlarmSettings()")
        AlarmListActivity.start(activity)
    }

    /**
     * Each button closes the popup before acting, so the next screen or sub-menu appears with the
     * menu gone.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.refresh -> {
                dismiss()
                updateWeather()
            }
            R.id.alarm -> {
                dismiss()
                openAlarms()
            }
            R.id.surprise -> {
                dismiss()
                surpriseMenu.show()
            }
        }
    }

    fun open() {
        Log.debugAlways("OverflowMenuController.open()")
        // The view model is refreshed before the already-open check, so this step runs on every
        // call.
        prepareViewModel()
        if (popupWindow != null) {
            Logger.recordException(IllegalStateException("Popup menu is already open"))
            return
        }
        Feedback.getHaptics().play()
        val inflater = fragment.layoutInflater
        val panelView = inflater.inflate(R.layout.overflow_menu_layout, null)
        val refresh = panelView.findViewById<View>(R.id.refresh)
        refresh.setOnClickListener(this)
        val alarm = panelView.findViewById<View>(R.id.alarm)
        // GONE rather than INVISIBLE, so the hidden alarm button takes no space in the panel.
        alarm.setVisibility(if (YoModel.isAlarmClockSupported()) View.VISIBLE else View.GONE)
        alarm.setOnClickListener(this)
        val surprise = panelView.findViewById<View>(R.id.surprise)
        surprise.setOnClickListener(this)
        val menuList = panelView.findViewById<ListView>(R.id.overflow_menu_list)
        val adapter = OverflowMenuAdapter(activity, viewModel.items)
        menuList.adapter = adapter
        menuList.onItemClickListener = itemClickListener
        val maxWidth = measureMaxWidth(fragment.requireActivity(), adapter)
        val layoutParams = menuList.layoutParams
        // The widest row plus 5 percent; for example, a widest row of 200 px gives a list 210 px
        // wide. An empty adapter gives 0.
        layoutParams.width = (maxWidth * 1.05f).toInt()
        val popup = PopupWindow(fragment.activity)
        popup.contentView = panelView
        // The WRAP_CONTENT layout mode set below replaces these fixed sizes, so the panel sizes to
        // its content.
        popup.width = 500
        popup.height = 500
        // Focusable plus outside-touchable lets the back key and taps outside close the popup.
        popup.isFocusable = true
        popup.setBackgroundDrawable(fragment.requireActivity().resources.getDrawable(R.drawable.overflow_rect))
        popup.isOutsideTouchable = true
        ViewUtils.setElevation(popup, 8f)
        popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Closes from outside taps or the back key also go through dismiss(), so the field is
        // cleared and system UI is updated.
        popup.setOnDismissListener { dismiss() }
        val parent = fragment.requireActivity().findViewById<View>(R.id.main_content)
        // Four density-independent pixels; at density 2.0 this is 8 px from the corner.
        val margin = (4 * fragment.win.settings.screen.display.density).toInt()
        popup.animationStyle = R.style.PopupAnimation
        try {
            // The popup is anchored to the top corner on the trailing side: top-left for
            // right-to-left text, top-right otherwise.
            popup.showAtLocation(parent, (if (Strings.isRtl) Gravity.LEFT else Gravity.RIGHT) or Gravity.TOP, margin, margin)
            // The field is set only once the popup shows, so a failed show leaves open() usable.
            popupWindow = popup
        } catch (e: Exception) {
            Log.error(e)
        }
        // Requested on every call that gets past the open check, even when showing the popup
        // failed.
        RewardedVideoWithFallbackViewModel.requestAdOwnersToLoad()
    }

    companion object {
        // Width of the widest item view, measured without constraints
        fun measureMaxWidth(context: Context, listViewAdapter: Adapter): Int {
            // A single view is passed back as convertView, so the adapter can rebind one view
            // instead of inflating one per row. The FrameLayout only serves as the parent for
            // getView and is never shown.
            var result = 0
            val viewGroup = FrameLayout(context)
            val count = listViewAdapter.count
            var view: View? = null
            for (i in 0 until count) {
                view = listViewAdapter.getView(i, view, viewGroup)
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                val width = view.measuredWidth
                if (width > result) {
                    result = width
                }
            }
            return result
        }
    }
}
