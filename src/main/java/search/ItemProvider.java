package search;

import java.util.List;

/**
 * Supplies an untyped list of items through getItems.
 */
public interface ItemProvider {
    public List getItems();
}
