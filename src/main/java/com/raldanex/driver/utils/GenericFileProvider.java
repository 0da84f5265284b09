/*
 * Subclasses FileProvider unchanged, so it behaves as FileProvider under its own class name.
 */
package com.raldanex.driver.utils;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
