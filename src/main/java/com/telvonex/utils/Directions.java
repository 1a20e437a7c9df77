/*
 * Four facing directions plus four matching in-motion directions.
 */
package com.telvonex.utils;

public enum  Directions {
    UP, LEFT, DOWN, RIGHT, GOING_UP, GOING_LEFT, GOING_DOWN, GOING_RIGHT
}
