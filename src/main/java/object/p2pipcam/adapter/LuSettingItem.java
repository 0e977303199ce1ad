/*
 * Plain data for one LuSettingAdapter row. celltype selects the row's layout and view type, and
 * cellid and bHasBottomLine are extra per-row fields. The type constants run from 0 to 10 with no
 * value 3. LuSettingItemType_max, 11, is one past the highest value and is what the adapter
 * reports as its view type count.
 */
package object.p2pipcam.adapter;

public class LuSettingItem {
	public static final int LuSettingItemType_general = 0;
	public static final int LuSettingItemType_split = 1;
	public static final int LuSettingItemType_switcher = 2;
	public static final int LuSettingItemType_button = 4;
	public static final int LuSettingItemType_center_text = 5;
	public static final int LuSettingItemType_check = 6;
	public static final int LuSettingItemType_cloud_history = 7;
	public static final int LuSettingItemType_devlist = 8;

	public static final int LuSettingItemType_bubble = 9;
	public static final int LuSettingItemType_filelist = 10;
	/**
	 * Must stay one above the largest type constant, because it sizes ListView's set of recycled
	 * view types.
	 */
	public static final int LuSettingItemType_max = 11;

	public int celltype = 0;

	public String cellid = null;
	public boolean bHasBottomLine = false;

	/**
	 * Same as the three-argument constructor with bHasBottomLine set to false.
	 */
	public LuSettingItem(int celltype, String cellid) {
		this.cellid = cellid;
		this.celltype = celltype;
		this.bHasBottomLine = false;
	}

	public LuSettingItem(int celltype, String cellid, boolean bHasBottomLine) {
		this.cellid = cellid;
		this.celltype = celltype;
		this.bHasBottomLine = bHasBottomLine;
	}

}
