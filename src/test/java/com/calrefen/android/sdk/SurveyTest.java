/*
 * Tests the survey flow around a prefetched ad from the "survey" scenario. SurveyModule stands in
 * for the app's module: it supplies client data and records the answers forwarded to it.
 * prefetch() initialises the SDK, runs InitAd and waits for downloads; showUntilPreAdSurvey() then
 * shows the ad until the stub renderer records the pre-ad survey. The tests check what the ad
 * request carries, that the pre-ad survey comes before the video and the post-ad survey after it,
 * that playback is only reported COMPLETED once the post-ad survey ends or times out, and that
 * with no module no survey is requested or shown.
 */
package com.calrefen.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class SurveyTest extends SdkTestBase
{
    /** The app's survey module: gives client data and records the answers it gets. */
    static final class SurveyModule implements YuMeSurveyInterface
    {
        /**
         * Each answer is kept as "questionId=answerId".
         */
        final List<String> answers = Collections.synchronizedList(new ArrayList<>());

        @Override
        public JSONObject YuMeSurvey_GetClientDataJSONObj() throws YuMeSurveyException
        {
            try
            {
                return new JSONObject().put("user", "u1");
            }
            catch (JSONException e)
            {
                // The checked JSONException is wrapped in the exception the interface declares.
                throw new YuMeSurveyException(e.getMessage());
            }
        }

        @Override
        public void YuMeSurvey_Answer(String questionId, String answerId)
        {
            answers.add(questionId + "=" + answerId);
        }
    }

    private final SurveyModule module = new SurveyModule();

    /** Prefetches the survey scenario and waits for its downloads. */
    private void prefetch(YuMeSurveyInterface surveyModule) throws Exception
    {
        init(params("survey"), surveyModule);
        assertTrue(sdk.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL));
        // The block checked is that of the first pod in getAdPods.
        assertTrue(await(() -> !YuMeSDKInterfaceImpl.assetPrefetcher.isDownloading(YuMeSDKInterfaceImpl.adPodManager.getAdPods().get(0).getBlock())));
    }

    /** Prefetches with the survey module, shows the ad and waits for the pre-ad survey. */
    private void showUntilPreAdSurvey() throws Exception
    {
        prefetch(module);
        assertTrue(sdk.YuMeSDK_ShowAd(YuMeAdBlockType.PREROLL));
        // The renderer records "ShowSurvey " plus the survey position, so this waits for the
        // position pre_ad.
        assertTrue(await(() -> player.calls.contains("ShowSurvey pre_ad")));
    }

    private JSONObject requestBody() throws JSONException
    {
        // Index 0 is the first request the server recorded, which these tests take as the ad
        // request.
        return new JSONObject(server.getRequests().get(0).body);
    }

    @Test
    public void preAdAndPostAdSurveysFrameTheAd() throws Exception
    {
        showUntilPreAdSurvey();

        JSONObject body = requestBody();
        JSONObject survey = body.getJSONObject("context").getJSONObject("survey");
        assertEquals("true", survey.getString("enabled"));
        assertEquals("html", survey.getString("type"));
        // The module's client data must reach the ad request unchanged as client_data.
        assertEquals("{\"user\":\"u1\"}", body.getJSONObject("client_data").toString());

        // The timeout query parameter and surveyRequestTimeout both carry 5.
        assertEquals(server.getBaseUrl() + "/survey/pre?yume_request_timeout=5", player.surveys.get(0).selectSurveyUrl);
        assertEquals(5, player.surveys.get(0).surveyRequestTimeout);
        // Until the pre-ad survey completes, neither the video player nor the renderer's video has
        // started.
        assertTrue(videoPlayer.calls.isEmpty());
        assertFalse(player.calls.contains("VideoStarted"));

        player.surveyStatus(YuMeSurveyStatus.COMPLETED);
        assertTrue(await(() -> player.calls.contains("VideoStarted")));

        // playTo runs seconds 0 to 8 and ends the ad once the position reaches its duration, so 8
        // must be at least that duration for the post-ad survey to follow.
        player.playTo(8);
        assertTrue(await(() -> player.calls.contains("ShowSurvey post_ad")));
        assertEquals(server.getBaseUrl() + "/survey/post", player.surveys.get(1).selectSurveyUrl);
        // COMPLETED is held back while the post-ad survey is on screen.
        assertFalse(app.statuses.contains(YuMePlaybackStatus.COMPLETED));

        player.surveyStatus(YuMeSurveyStatus.COMPLETED);
        // No await here: onSurveyStatus must report COMPLETED, exactly once, before it returns.
        assertEquals(Collections.singletonList(YuMePlaybackStatus.COMPLETED), app.statuses);

        int pre = player.calls.indexOf("ShowSurvey pre_ad");
        int ad = player.calls.indexOf("VideoStarted");
        int post = player.calls.indexOf("ShowSurvey post_ad");
        // Failing the check prints the full call list.
        assertTrue(player.calls.toString(), (pre < ad) && (ad < post));
    }

    @Test
    public void answerReachesTheSurveyModule() throws Exception
    {
        showUntilPreAdSurvey();

        player.surveyAnswer("q1", "a2");

        assertEquals(Collections.singletonList("q1=a2"), module.answers);
    }

    @Test
    public void postAdSurveyTimeoutEndsThePlayAsCompleted() throws Exception
    {
        showUntilPreAdSurvey();
        player.surveyStatus(YuMeSurveyStatus.COMPLETED);
        assertTrue(await(() -> player.calls.contains("VideoStarted")));
        player.playTo(8);
        assertTrue(await(() -> player.calls.contains("ShowSurvey post_ad")));
        long shown = System.currentTimeMillis();
        // The post-ad survey allows one second.
        assertEquals(1, player.surveys.get(1).surveyTimeout);
        assertTrue(app.statuses.isEmpty());

        // Nothing answers the survey here, so the SDK has to end the play on its own.
        assertTrue(await(() -> app.statuses.contains(YuMePlaybackStatus.COMPLETED)));
        long waited = System.currentTimeMillis() - shown;
        // It must end well within await's ten-second limit.
        assertTrue("ended after " + waited + " ms", waited < 5000);
        assertEquals(Collections.singletonList(YuMePlaybackStatus.COMPLETED), app.statuses);
    }

    @Test
    public void withoutSurveyModuleNoSurveyIsAskedForOrShown() throws Exception
    {
        prefetch(null);
        JSONObject survey = requestBody().getJSONObject("context").getJSONObject("survey");
        assertEquals("false", survey.getString("enabled"));
        // Without a module the loaded ad carries no survey list at all.
        assertNull(loadedAd().surveys);

        assertTrue(sdk.YuMeSDK_ShowAd(YuMeAdBlockType.PREROLL));
        assertTrue(await(() -> player.calls.contains("VideoStarted")));
        player.playTo(8);
        assertTrue(await(() -> app.statuses.contains(YuMePlaybackStatus.COMPLETED)));
        assertTrue(player.surveys.isEmpty());
        // The whole call list is searched, so any survey position counts.
        assertFalse(player.calls.toString(), player.calls.toString().contains("ShowSurvey"));
    }
}
