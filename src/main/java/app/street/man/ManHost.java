package app.street.man;

import rs.lib.mp.pixi.DisplayObjectContainer;

/** Where men stand: the street's container, which holds them until a door takes one in. */
public interface ManHost {
    /**
     * Man.placeAt casts its host to WelriVex, so a host must also be one.
     */
    boolean hasActor(Man man);
    void removeActor(Man man);
    DisplayObjectContainer getContainer();
}
