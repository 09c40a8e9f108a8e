package com.mivorio.dev887273.app1064086;

/**
 * Told the info of an item, or null when there is none, to show in the track-info dialog.
 */
interface DialogCallback {
    void onItemInfo(ItemInfo info);
}
