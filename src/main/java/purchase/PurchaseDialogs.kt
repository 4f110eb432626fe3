/*
 * Shows an alert that offers the unlimited edition, either with the license manager's discount
 * under its year-discount product id or under the plain unlimited product id. Buy starts a billing
 * purchase of that id, and a toast reports a purchase that did not complete. Later just closes the
 * alert.
 */
package purchase

import android.app.Activity
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import yo.lib.mp.model.YoModel

/**
 * The offers to buy the unlimited edition: on sale with its discount, or at its price.
 */
object PurchaseDialogs {
    const val UNLIMITED_SKU = "unlimited"

    fun showSaleDialog(activity: Activity, fromTrial: Boolean) {
        val license = YoModel.licenseManager
        // checkNotNull throws IllegalStateException when the license manager has no year discount
        // id.
        show(activity, "Sale: ${license.discountPercent}% off Unlimited", checkNotNull(license.yearDiscountId))
    }

    fun showUnlimitedDialog(activity: Activity, source: Int, requestCode: Int) {
        show(activity, "Unlimited: no ads, every landscape", UNLIMITED_SKU)
    }

    private fun show(activity: Activity, message: String, sku: String) {
        AlertDialog.Builder(activity)
            .setTitle("Unlimited")
            .setMessage(message)
            .setPositiveButton("Buy") { _, _ ->
                YoModel.requireBillingController().purchase(sku) { bought ->
                    if (!bought) Toast.makeText(activity, "The purchase was not completed", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Later", null)
            .show()
    }
}
