/*
 * Lists the landscape ids from the repository as single-choice rows and checks the current
 * default. Each tap saves the tapped id as the new default at once, with no confirm step.
 */
package app.main

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * The app's options: the default landscape, among the landscapes the app knows.
 */
class OptionsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.options_activity)
        val ids = YoModel.landscapeRepo.getLandscapeIds()
        val list = findViewById<ListView>(R.id.landscapes)!!
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, ids)
        // indexOf gives -1 when the stored default is not among the ids.
        list.setItemChecked(ids.indexOf(YoModel.landscapeManager.defaultLandscapeId), true)
        list.setOnItemClickListener { _, _, position, _ -> YoModel.landscapeManager.defaultLandscapeId = ids[position] }
    }
}
