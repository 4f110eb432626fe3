package app.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.window.LandscapeView
import yo.lib.mp.window.MainWindow

/**
 * The home screen: the landscape view showing the landscape of the selected location, at the home
 * location's moment and weather. It loads again when the landscape or the location changes, and
 * plays while the fragment is resumed.
 */
class MainFragment : BaseMainFragment() {
    lateinit var win: MainWindow
        private set
    private val changeListener = EventListener<Any?> { reload() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = LandscapeView(requireContext())
        win = MainWindow(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        YoModel.landscapeManager.onChange.add(changeListener)
        YoModel.mainLocation.onChange.add(changeListener)
        reload()
    }

    /** Loads the selected landscape anew, in place of the one on screen. */
    private fun reload() {
        val id = YoModel.landscapeManager.resolveSelectedLandscapeId()
        win.updater.load(id, YoModel.mainMoment)
    }

    override fun onResume() {
        super.onResume()
        win.setPlay(true)
    }

    override fun onPause() {
        win.setPlay(false)
        super.onPause()
    }

    override fun onDestroyView() {
        YoModel.landscapeManager.onChange.remove(changeListener)
        YoModel.mainLocation.onChange.remove(changeListener)
        win.dispose()
        super.onDestroyView()
    }
}
