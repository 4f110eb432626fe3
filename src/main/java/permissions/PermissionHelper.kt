package permissions

import androidx.fragment.app.Fragment

/**
 * A fragment's permission requests and the results they lead to.
 */
class PermissionHelper(val fragment: Fragment, val resultHelper: ActivityResultHelper)
