/*
 * Three stages of a loading lifecycle, from unloaded to loaded.
 */
package com.telvonex.utils;

public enum  LoadState {
    UNLOADED, LOADING, LOADED
}
