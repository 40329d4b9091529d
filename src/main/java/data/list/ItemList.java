/*
 * Abstract holder of an item list whose static factory returns an ItemListImpl built from the
 * given list, plus a helper that builds an enabled config from ListDefaults.CONFIG.
 */
package data.list;

import builder.ConfigBuilder;
import config.Config2;

import java.util.List;

/**
 * Abstract holder of a list of items.
 */
public abstract class ItemList {

    public static ItemList of (List items) {
        return new ItemListImpl(items);
    }

    public abstract List getItems ();

    public static Config2 createDefaultConfig () {
        return new ConfigBuilder()
         .configure (ListDefaults.CONFIG)
         .setEnabled(true)
         .build();
    }
}
