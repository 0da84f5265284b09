/*
 * Callback interface with one onLoadMore method that takes no arguments and returns nothing.
 */
package com.talnotix.conceptlib.utils;

public interface OnLoadMoreListener {
    void onLoadMore();
}
