package com.calrefen.android.sdk;

import android.widget.RelativeLayout;

import java.util.List;

/**
 * The app's video player, which plays a video base asset.
 */
public interface YuMeVideoPlayerInterface
{
    List<String> YuMeVideoPlayer_GetSupportedMimeTypes() throws YuMePlayerException;

    /**
     * @return the view that shows the video
     */
    RelativeLayout YuMeVideoPlayer_Start(String path, boolean isLocalFile, YuMeSDKInterfaceImpl sdk) throws YuMePlayerException;

    void YuMeVideoPlayer_Pause() throws YuMePlayerException;

    void YuMeVideoPlayer_Resume() throws YuMePlayerException;

    /**
     * The tests see this called when a video never starts within the timeout.
     */
    void YuMeVideoPlayer_Stop() throws YuMePlayerException;

    int YuMeVideoPlayer_GetDuration() throws YuMePlayerException;
}
