/*
 * Defines recycler view-type codes and builds the view-type-to-layout map that
 * BasicRecyclerViewAdapter.getLayoutId reads.
 */
package com.soldavio.lianya.Playback;

import java.util.HashMap;
import java.util.Map;

public class ItemType {
    public static final int RECYCLER_ITEM_TYPE_ACTION_HISTORY = 1001;

    public static Map getItemType(){
        Map<Integer, Integer> typeList = new HashMap<>();
        return typeList;
    }
}
