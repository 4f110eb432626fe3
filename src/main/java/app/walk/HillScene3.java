/*
 * Builds the "hill3" location. It applies scale and offset, then adds house2 with two windows and
 * house3 with four windows, filling each house's window list before addChild. It adds the turnable
 * body sprite last, after both houses.
 */
package app.walk;

import house.House;
import landscape.GameLocation;
import scene.Sprite;

public final class HillScene3 extends GameLocation {
    public HillScene3(float scale) {
        super("hill3", null, 2, null);
        this.applyScale(scale);
        this.applyOffset(scale);
        Sprite body = new Sprite("body", scale);
        body.turnable = true;
        House house2 = new House("house2", scale);
        house2.getWindows().add("w1");
        house2.getWindows().add("w2");
        this.addChild(house2);
        House house3 = new House("house3", scale);
        house3.getWindows().add("w1");
        house3.getWindows().add("w2");
        house3.getWindows().add("w3");
        house3.getWindows().add("w4");
        this.addChild(house3);
        this.addChild(body);
    }
}
