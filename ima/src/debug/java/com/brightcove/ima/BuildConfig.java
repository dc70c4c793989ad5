package com.brightcove.ima;

/**
 * Provides build information as constants.
 */
final public class BuildConfig {

    /**
     * {@code true} if this is DEBUG build, {@code false} otherwise.
     */
    final public static boolean DEBUG = true;

}
