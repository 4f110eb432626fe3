package sprites;

import scene.Sprite;

/**
 * A Sprite subclass that only passes the id and scale on to Sprite's constructor.
 */
public final class SizedSprite extends Sprite {
    public SizedSprite(String id, float scale) {
        super(id, scale);
    }
}
