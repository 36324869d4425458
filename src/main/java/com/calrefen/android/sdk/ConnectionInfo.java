/*
 * Plain holder for a connection's type name and bandwidth.
 */
package com.calrefen.android.sdk;

final class ConnectionInfo
{
    String type;
    int bandwidth;
}
