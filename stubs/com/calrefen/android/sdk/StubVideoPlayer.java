// Stand-in for the app's video player: records what the SDK asks it to play and reports the
// video's start, completion and failure back to the SDK, as a real player does.
package com.calrefen.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StubVideoPlayer implements YuMeVideoPlayerInterface
{
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** The length of every video it plays, in seconds. */
    public int durationSeconds = 8;
    /** When false, a started video never reports STARTED, as one that never loads. */
    public boolean videoStarts = true;
    public String path;
    public boolean isLocalFile;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public StubVideoPlayer(Context context)
    {
        this.context = context;
    }

    @Override
    public List<String> YuMeVideoPlayer_GetSupportedMimeTypes()
    {
        return new ArrayList<>(Arrays.asList("video/mp4", "video/3gpp"));
    }

    @Override
    public RelativeLayout YuMeVideoPlayer_Start(String path, boolean isLocalFile, YuMeSDKInterfaceImpl sdk)
    {
        this.path = path;
        this.isLocalFile = isLocalFile;
        calls.add("Start " + path);
        if (videoStarts)
        {
            mainHandler.post(() -> YuMeSDKInterfaceImpl.playerHandler.onVideoStatus(YuMeVideoPlaybackStatus.STARTED));
        }
        return new RelativeLayout(context);
    }

    /** The video reached its end. */
    public void complete()
    {
        calls.add("Completed");
        YuMeSDKInterfaceImpl.playerHandler.onVideoStatus(YuMeVideoPlaybackStatus.COMPLETED);
    }

    /** The video could not be played. */
    public void fail()
    {
        calls.add("Failed");
        YuMeSDKInterfaceImpl.playerHandler.onVideoStatus(YuMeVideoPlaybackStatus.FAILED);
    }

    @Override
    public void YuMeVideoPlayer_Pause()
    {
        calls.add("Pause");
    }

    @Override
    public void YuMeVideoPlayer_Resume()
    {
        calls.add("Resume");
    }

    @Override
    public void YuMeVideoPlayer_Stop()
    {
        calls.add("Stop");
    }

    @Override
    public int YuMeVideoPlayer_GetDuration()
    {
        return durationSeconds;
    }
}
