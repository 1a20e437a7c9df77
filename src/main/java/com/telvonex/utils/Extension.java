/*
 * Enum of asset extensions whose toString is overridden so that concatenating one into a path
 * yields the dotted suffix.
 */
package com.telvonex.utils;

/**
 * File extensions of the game's assets and files. {@link #toString()} gives the suffix with its
 * dot (".png"), {@link #name()} the plain name ("png").
 */
public enum Extension {
    png, wav, xml;

    @Override
    public String toString() {
        return "." + name();
    }
}
