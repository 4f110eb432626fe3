/*
 * Builds the "hill2" location. It applies scale and offset, then adds one house with windows w1
 * and w2, and adds the turnable body sprite as the final child.
 */
package app.walk;

import house.House;
import landscape.GameLocation;
import scene.Sprite;

public final class HillScene2 extends GameLocation {
    public HillScene2(float scale) {
        super("hill2", null, 2, null);
        this.applyScale(scale);
        this.applyOffset(scale);
        Sprite body = new Sprite("body", scale);
        body.turnable = true;
        House house1 = new House("house1", scale);
        house1.getWindows().add("w1");
        house1.getWindows().add("w2");
        this.addChild(house1);
        this.addChild(body);
    }
}
