/*
 * These are the two request kinds, ASSET and HEAD, and no other exists.
 */
package com.calrefen.android.sdk;

enum RequestType
{
    ASSET, HEAD
}
