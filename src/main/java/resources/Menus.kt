/*
 * Gives callers the main menu's resource id as a constant.
 */
package resources

import yo.app.R

object Menus {
    const val main = R.menu.main
}
