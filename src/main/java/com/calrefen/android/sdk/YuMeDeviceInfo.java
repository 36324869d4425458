/*
 * Describes the device for the public side; SessionManager fills it once and leaves state, city
 * and postal code empty.
 */
package com.calrefen.android.sdk;

public final class YuMeDeviceInfo
{
    public String uuid;
    public String make;
    public String model;
    public String osPlatform;
    public String swVersion;
    public String hwVersion;
    public int displayWidth;
    public int displayHeight;
    public String serviceProvider;
    public String countryCode;
    public String state;
    public String city;
    public String postalCode;
    public YuMeDeviceType eType;
}
