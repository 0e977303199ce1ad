/*
 * Holds the per-row data for BasicRecyclerViewAdapter: a view type, a string id, a background
 * choice, a visibility value and an image resource. Fields that a constructor does not set stay at
 * -1, or null for the id. BasicRecyclerViewAdapter.ViewHolder.setViewVisibility treats a
 * visibility of -1 as "leave unchanged".
 */
package com.soldavio.lianya.Playback;

import com.soldavio.lianya.R;

public class BasicRecyclerDataModel {
    /**
     * Background choices for a row: fully rounded, rounded only at the bottom or only at the top,
     * or plain white with no rounding.
     */
    public static final int RADIUS = R.drawable.t_setting_radius;
    public static final int RADIUS_BOTTOM = R.drawable.t_setting_radius_bottom;
    public static final int RADIUS_NO = R.color.white;
    public static final int RADIUS_TOP = R.drawable.t_setting_radius_top;
    int itemType = -1;
    String itemId = null;
    int radiusType = -1;
    /**
     * Holds View visibility constants. -1 means the row's visibility is left as it is.
     */
    int visibility = -1;
    int imgResid = -1;
    public BasicRecyclerDataModel(int itemType){
        this.itemType = itemType;
    }
    public BasicRecyclerDataModel(int itemType,int type){
        this.itemType = itemType;
        this.visibility = type;
    }
    /**
     * The parameter order differs from the other constructors: the image resource comes first and
     * the item type second.
     */
    public BasicRecyclerDataModel(int imgResid,int itemType,String idid,int typ,int radiusTyp){
        this.imgResid = imgResid;
        this.itemType = itemType;
        this.itemId = idid;
        this.radiusType = radiusTyp;
        this.visibility = typ;
    }
    public BasicRecyclerDataModel(int itemType,String idid,int radiusTyp){
        this.itemType = itemType;
        this.itemId = idid;
        this.radiusType = radiusTyp;
    }
    public BasicRecyclerDataModel(int itemType,String idid,int typ,int radiusTyp){
        this.itemType = itemType;
        this.itemId = idid;
        this.radiusType = radiusTyp;
        this.visibility = typ;
    }
    public BasicRecyclerDataModel(String idid){
        this.itemId = idid;
    }
    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public String getItemId() {
        return itemId;
    }

    public int getRadiusType() {
        return radiusType;
    }

    public void setRadiusType(int radiusType) {
        this.radiusType = radiusType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public int getItemType() {
        return itemType;
    }
    public int getImgResid() {
        return imgResid;
    }

}
