/*
 * Control bar corner an element occupies; NONE when unplaced.
 */
package com.calrefen.android.sdk;

enum CornerPosition
{
    NONE, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}
