/*
 * Carries the app's ad request settings, meaning the server and domain, extra query parameters,
 * format and network support flags, and the play type.
 */
package com.calrefen.android.sdk;

public final class YuMeAdParams
{
    public String adServerUrl;
    public String domainId;
    public String qsParams;
    public boolean bSupportAutoNetworkDetect;
    public boolean bSupport3GPP;
    public boolean bSupportMP4;
    public boolean bSupportHighBitRate;
    public boolean bRequireVastAds;
    public boolean bEnableCBToggle;
    public boolean bOverrideOrientation;
    public YuMePlayType ePlayType;
}
