package com.talnotix.conceptlib.utils;

import android.support.v4.content.FileProvider;

/**
 * <p>
 * This is Necessary for the connection between
 * the App and the file System to create URI's
 * and share these URI with third party APPs/Widgets
 * </p>
 */
public class GenericFileProvider extends FileProvider {
}
