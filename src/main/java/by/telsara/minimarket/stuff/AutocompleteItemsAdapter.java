/*
 * Holds only string constants: the key names "_id", "itemNumber" and "description", and a log tag.
 */
package by.telsara.minimarket.stuff;

public class AutocompleteItemsAdapter {

        public static final String KEY_ROWID = "_id";
        public static final String KEY_ITEM = "itemNumber";
        public static final String KEY_DESC = "description";
        private static final String TAG = "ItemsDbAdapter";
}
