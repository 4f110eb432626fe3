/*
 * Holds the resource ids of the hint enter and exit animations.
 */
package resources;

import yo.app.R;

public final class AnimRes {
    public static final int enter = R.anim.hint_enter;
    public static final int exit = R.anim.hint_exit;

    private AnimRes() {
    }
}
