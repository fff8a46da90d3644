/*
 * Supplies an icon resource id and a url for each tab index.
 */
package com.brivozo.util;

public interface IconPagerAdapter {
    int getIconResId(int index);

    String getUrl(int index);
}
