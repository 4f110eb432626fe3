/*
 * Builds the "hill1" location. It applies the given scale and offset first, then adds two houses,
 * each with its window names registered before addChild. It adds the turnable body sprite last, so
 * the body comes after both houses in child order.
 */
package app.walk;

import house.House;
import landscape.GameLocation;
import scene.Sprite;

public final class HillScene1 extends GameLocation {
    public HillScene1(float scale) {
        super("hill1", null, 2, null);
        this.applyScale(scale);
        this.applyOffset(scale);
        Sprite body = new Sprite("body", scale);
        body.turnable = true;
        House house1 = new House("house1", scale);
        house1.getWindows().add("w1");
        house1.getWindows().add("w2");
        this.addChild(house1);
        House house2 = new House("house2", scale);
        house2.getWindows().add("w1");
        this.addChild(house2);
        this.addChild(body);
    }
}
