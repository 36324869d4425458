/*
 * Builds the ad server's request URLs and the JSON request body, and picks which video or image in
 * an ad's media list to queue, play or accept. A static bucketing pass (findFormatIndices) sorts a
 * media list into five fixed slots: one 3GPP slot, three mp4 bitrate buckets and one image slot.
 * The selection, validation and asset-queueing methods all read those slots, each with its own
 * order of preference. Each instance keeps currentUrl as shared state: buildServerUrl replaces it,
 * buildRequestJson may extend it with extra query parameters, saveLastUrl copies it into lastUrl,
 * and clearUrl empties it. buildServerUrl therefore has to run before buildRequestJson for the
 * extra parameters to reach the URL. The bitrate limits are mutable statics shared by every
 * instance, and setTvBitrateRange overwrites them, which changes how every later bucketing pass
 * sorts media.
 */
package com.calrefen.android.sdk;

import android.net.Uri;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class used to build Ad Management Server URL.
 */
final class AdRequestBuilder 
{
    
	/** Instance of the logger. */
    private AdLogger logger;
    
    /** The current ad server url. */
    private String currentUrl;
    
    /** The path appended to register unfilled request. */
    private String unfilledRequestPath;
    
    /** The view port of the user interface. */
    private String viewPort;
    
    /** The bitrate limits used for television devices. */
    private int tvLowLimit, tvMidLimit, tvHighLimit, tvMinBitrate;
    
    /**
     * Snapshot of currentUrl taken by saveLastUrl. It stays null until that method runs, and it is
     * package-visible so other classes in the package can read the last URL that was requested.
     */
    String lastUrl;
    
    /** The upper limit for lowest bitrate videos. */
    public static int LOW_BITRATE_LIMIT = 130;

    /** The upper limit for midrate bitrate videos. */
    public static int MID_BITRATE_LIMIT = 150;
    
    /** The upper limit for highest bitrate videos. */
    public static int HIGH_BITRATE_LIMIT = 384;
	
    /** The min bitrate allowed. */
    public static int MIN_BITRATE = 100;
	
    /** The path appended to create the pre roll url. */
	private static String prerollPlaylist = "dynamic_preroll_playlist";
	
	/** The path appended to create the mid roll url. */
	private static String midrollPlaylist = "dynamic_midroll_playlist";
	
	/** The path appended to create the post roll url. */
	private static String postrollPlaylist = "dynamic_postroll_playlist";
	
	/** The XML suffix. */
	private static String xmlSuffix = ".xml";

    /** The vast suffix. */
	private static String vastSuffix = ".vast2xml";
	
	/**
	 * The json Object used for Surveys request param.
	 */
	public JSONObject surveyRequest;
	
	/**
	 * Instantiates a new Ad Request builder.
	 */
	public AdRequestBuilder()
	{	
	    logger = AdLogger.getInstance();
	    // Television replacements for the four static limits. They have no effect until
	    // setTvBitrateRange copies them over the statics.
	    tvLowLimit = 440;
	    tvMidLimit = 840;
	    tvHighLimit = 1600;
	    tvMinBitrate  = 300;
	    // Path segment that buildUnfilledUrl appends to the ad server URL. It is separate from the
	    // playlist paths that buildServerUrl uses.
	    unfilledRequestPath = "static_register_unfilled_request.gif";
	    currentUrl = null;
	    lastUrl = null;
	    surveyRequest = null;
	    // Starts empty. buildRequestJson rebuilds it from the content view size in its player
	    // block before the device block writes it out as "ytp".
	    viewPort = "";
	}

	/**
	 * Picks the url of the given media.
	 *
	 * @param mediaInfo the media info
	 * @return the string
	 */
	static String pickUrl(MediaInfo mediaInfo)
	{
		// The result is null for a null mediaInfo. Otherwise the primary URL wins whenever
		// StringUtil.isValid accepts it, and the plain URL is returned without any further check.
		String strURL = null;
		
		/*
		 * The primary url is returned when it is valid.
		 * Else, the normal url is returned.
		 */
		if( null != mediaInfo )
		{
    		strURL = mediaInfo.getPrimaryUrl();
    		if(StringUtil.isValid(strURL) == false)
    	    {
    	        strURL = mediaInfo.getUrl();
    	    }
		}
		
		return strURL;
	}
	
	/**
	 * Append request params to the url based on player info.
	 *
	 * @param url the url
	 * @param blocktype the block type
	 * @return the string
	 */
	public static String buildUrlWithParams(String url, YuMeAdBlockType blocktype)
	{
		/* Initialize all the local variables. */
		String urlWithOptions = null;
		// Width and height stay 0 when neither the cached player info nor a fresh query to the
		// player interface yields any.
		int width = 0, height = 0;
		
		// A null url gives a null result; nothing else is checked here.
		if(null != url)
		{
		    // The cached player info is tried first. Only when it is missing is the player
		    // interface asked, and a player exception is printed and swallowed so the URL is still
		    // built with zero dimensions.
		    YuMePlayerInfo playerInfo = YuMeSDKInterfaceImpl.playerHandler.playerInfo;
		    
		    if(null == playerInfo)
		    {
		        try {
		            playerInfo = YuMeSDKInterfaceImpl.playerInterface.YuMePlayer_GetPlayerInfo();
		        } catch (YuMePlayerException playerException) {
		            playerException.printStackTrace();
		        }
		    }
		    
			if(null != playerInfo)
			{
				width = playerInfo.width;
				height = playerInfo.height;
			}
			
			// Parameters are joined by plain string concatenation, without URL encoding, and each
			// one starts with "&". The incoming url must therefore already carry a query part.
			urlWithOptions = url + "&domain=" + YuMeSDKInterfaceImpl.adParams.domainId;
			urlWithOptions += "&width=" + Integer.toString(width);
			urlWithOptions += "&height=" + Integer.toString(height);
			urlWithOptions += "&sdk_ver=" + SdkVersion.getVersion(); 
			urlWithOptions += "&platform=" + "Android";
			urlWithOptions += "&make=" + Build.MANUFACTURER;
			urlWithOptions += "&model=" + Build.MODEL;
			urlWithOptions += "&sw_ver=" + Build.VERSION.RELEASE;
			
			/*
			 * Append the query string parameters to the url.
			 * If there are no Query String parameters,
			 * they will not be appended to the url.
			 */
			String qsParams = YuMeSDKInterfaceImpl.adParams.qsParams;
			
			String[] qsParamsList = null;
	    	
			if(null != qsParams)
			{
				// Each "&"-separated entry is split on "=" and only the first two pieces are used;
				// empty entries, entries without a value and anything after a second "=" are
				// dropped. For example, "age=25&&x&k=v=w" appends only "&age=25&k=v", and "k=" is
				// skipped because split drops the trailing empty piece.
				qsParamsList = qsParams.split("&");
			    
			    for(int index = 0; index < qsParamsList.length; index++)
			    {
			    	if(qsParamsList[index].equals("") == false)
			    	{
			    		String[] qsParam = qsParamsList[index].split("=");
			    		
			    		if(qsParam.length > 1)
			    		{
			    			urlWithOptions += "&" + qsParam[0] + "=" + qsParam[1];
			    		}
			    	}			    		
			    }
			}
			//Append Slot type
			String slotType = "";
	    	// Any block type other than the three roll types, such as NONE, leaves slotType empty,
	    	// so the URL ends with "&slot_type=".
	    	if (blocktype == YuMeAdBlockType.PREROLL)
	    	{
	    		slotType = "PREROLL";
	    	}
	    	else if (blocktype == YuMeAdBlockType.MIDROLL)
	    	{
	    		slotType = "MIDROLL";
	    	}
	    	else if (blocktype == YuMeAdBlockType.POSTROLL)
	    	{
	    		slotType = "POSTROLL";
	    	}
	    	
	    	urlWithOptions += "&slot_type=" + slotType;
			
		}
		
		return urlWithOptions;
	}
    
	/**
	 * Adds the placement assets.
	 *
	 * @param adBlockData the ad block data
	 */
	public static void addPlacementAssets(AdBlockData adBlockData)
	{
        // adBlockData is dereferenced without a check, so it must be non-null. The three branches
        // are exclusive and are tested in order: the image flag wins over the slate flag, and
        // everything else is treated as a video ad with optional companions.
        AdData adData = adBlockData.getAdData();
        
        if (null != adData)
        {
            if (adData.isImageAd == true)
            {
                // Image ads pass isPlaceholder as true, so addVideoAssets skips every video slot
                // and queues only the largest image.
                addVideoAssets(adBlockData, adData.catalog, null, true);
            }
            else if (adData.isSlateAd == true)
            {
                if (null != adData.slates)
                {
                    Map<String, Slate> slateIdVsSlateMap = adData.slates.getSlateMap();
                    ArrayList<String> slateIdsList = adData.slates.getSlateIds();
                    
                    if ((null != slateIdVsSlateMap) && (null != slateIdsList))
                    {
                        int totalSlates = slateIdsList.size();
                        
                        // Slates are walked in the order given by getSlateIds. An id with no entry
                        // in the slate map is skipped rather than treated as an error.
                        for (int slateIndex = 0; slateIndex < totalSlates; slateIndex++)
                        {
                            String slateId = slateIdsList.get(slateIndex);
                            Slate slate = slateIdVsSlateMap.get(slateId);
                            
                            if (null != slate)
                            {
                                // Each slate's videos and image are tagged with its slate id
                                // before its logos are queued. Because addAsset keeps the first
                                // entry for a URL, a file shared across slates keeps the id of the
                                // first slate that referenced it.
                                addVideoAssets(adBlockData, slate.assetCatalog, slateId, false);
                                HashMap<Integer, LogoInfo> logosMap = slate.getLogos();
                                
                                if (null != logosMap)
                                {
                                    for (Map.Entry<Integer, LogoInfo> logoEntry: logosMap.entrySet())
                                    {
                                        LogoInfo logoInfo = logoEntry.getValue();
                                        
                                        if (null != logoInfo)
                                        {
                                            // Logos are queued as images with bitrate 0 and keep
                                            // the logo's own priority, unlike catalog media, which
                                            // get priority -1.
                                            addAsset(adBlockData, logoInfo.getUrl(), AssetType.IMAGE, logoInfo.getDuration(), 
                                                    0, slateId, logoInfo.getPriority());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // A plain video ad queues its catalog's videos first and then its companion
                // images, which carry no slate id.
                addVideoAssets(adBlockData, adData.catalog, null, false);
                
                if (null != adData.companionData)
                {
                    Map<?, ?> companionMap = adData.companionData.getCompanionMap();
                    
                    if (null != companionMap)
                    {
                        for (Map.Entry<?, ?> companionEntry: companionMap.entrySet())
                        {
                            CompanionInfo companionInfo = (CompanionInfo) companionEntry.getValue();
                            
                            if (null != companionInfo)
                            {
                                String url = companionInfo.getUrl();
                                
                                if (null != url)
                                {
                                    // A companion with a null URL is skipped. The others are
                                    // queued as images with bitrate 0 and the companion's own
                                    // priority.
                                    addAsset(adBlockData, url, AssetType.IMAGE, companionInfo.getDuration(), 
                                            0, null, companionInfo.getPriority());
                                }
                            }
                        }
                    }
                }
            }
        }
	}
	
	/**
	 * Adds the video assets.
	 *
	 * @param adBlockData the ad block data
	 * @param assetCatalogData the asset catalog data
	 * @param slateId the slate id
	 * @param isPlaceholder the is placeholder
	 */
	private static void addVideoAssets(AdBlockData adBlockData, AssetCatalog assetCatalogData, String slateId, boolean isPlaceholder)
	{
        // A null catalog or a null media list queues nothing.
        ArrayList<MediaInfo> assetsList = null;
        
        if (null != assetCatalogData)
        {
            assetsList = assetCatalogData.getMediaList();
        }
        
        if (null != assetsList)
        {
            int[] preferredList = findFormatIndices(assetsList);
            
            if (null != preferredList)
            {
                if (isPlaceholder == false)
                {                        
                    int index;
                    int totalMediaAdded = 0;
                    
                    // The loop runs over indices 1 to 3 only, which are the three mp4 buckets. The
                    // 3GPP slot (0) and the image slot (4) are left out, so each bucket that has a
                    // match queues one video, for at most three.
                    for (index = 1; index < preferredList.length - 1; index++)
                    {
                        if (preferredList[index] != -1)
                        {
                            String assetUrl = assetsList.get(preferredList[index]).getUrl();
                            
                            int bitrate = assetsList.get(preferredList[index]).getBitrate();
                            
                            int duration = assetsList.get(preferredList[index]).getDuration();
                            
                            addAsset(adBlockData, assetUrl, AssetType.VIDEO, duration, bitrate, slateId, -1);
                            totalMediaAdded++;
                        }
                    }
                    
                    // When no bucket matched, the first valid mp4 in the list is queued instead,
                    // and its bitrate is recorded as HIGH_BITRATE_LIMIT rather than its own. For
                    // example, with the default limits a single mp4 at 50 fits no bucket, so it is
                    // queued with bitrate 384.
                    if (0 == totalMediaAdded)
                    {
                        int mp4PlaylistIndex = findMp4Index(assetsList);
                        
                        if (-1 != mp4PlaylistIndex)
                        {
                            String assetUrl = assetsList.get(mp4PlaylistIndex).getUrl();
                            
                            int bitrate = HIGH_BITRATE_LIMIT;
                            
                            int duration = assetsList.get(mp4PlaylistIndex).getDuration();
                            
                            addAsset(adBlockData, assetUrl, AssetType.VIDEO, duration, bitrate, slateId, -1);
                        }
                    }
                }
                
                // The image slot is queued for placeholder and normal calls alike, with bitrate 0
                // and priority -1.
                if (preferredList[4] != -1)
                {
                    String assetUrl = assetsList.get(preferredList[4]).getUrl();
                    
                    int duration = assetsList.get(preferredList[4]).getDuration();
                    
                    addAsset(adBlockData, assetUrl, AssetType.IMAGE, duration, 0, slateId, -1);
                }
            }
        }
	}
	
	/**
	 * Adds the asset.
	 *
	 * @param adBlockData the ad block data
	 * @param url the url
	 * @param type the type
	 * @param duration the duration
	 * @param bitrate the bitrate
	 * @param slateId the slate id
	 * @param priority the priority
	 */
	private static void addAsset(AdBlockData adBlockData, String url, AssetType type,
			int duration, int bitrate, String slateId, int priority) {
		
		// A null URL is ignored.
		if(null != url)
		{
    		ArrayList<Asset> assets = adBlockData.getAssets();
    		
    		if((null != assets))
    		{
    			int total = assets.size();
    			
    			// Duplicates are found by a linear scan comparing URLs. When a match exists, the
    			// earlier asset keeps its type, slate id, bitrate and priority, and the new values
    			// are discarded.
    			for(int index = 0; index < total; index++)
    			{
    			    Asset asset = assets.get(index);
    			    
    				if((null != asset) && (url.equals(asset.getUrl())))
    				{
    					return;
    				}
    			}
    		}
    		
    		// A new asset starts as not downloaded.
    		Asset asset = new Asset();
    		asset.setUrl(url);
    		asset.setType(type);
    		asset.setDuration(duration);
    		asset.setBitrate(bitrate);
    		asset.setSlateId(slateId);
    		asset.setDownloaded(false);
    		asset.setPriority(priority);
    		
    	    adBlockData.addAsset(asset);
		}
	}
	
	/**
	 * Append Publisher parameters.
	 *
	 * @param jsonObject the json object
	 * @throws Exception 
	 * @throws JSONException 
	 */
	private void appendPublisherParams(JSONObject jsonObject) throws JSONException, Exception
	{
	    // uriBuilder stays null when currentUrl is null. In that case keys that are not mapped
	    // into the JSON are silently dropped instead of being added to the URL.
	    Uri.Builder uriBuilder = null;
	    
	    try
	    {
    		JSONObject demography = new JSONObject();
    		JSONObject content = new JSONObject();
    		// getJSONObject throws JSONException when either key is missing. This method therefore
    		// depends on buildRequestJson having already put the "geography" and SDK blocks.
    		JSONObject geography = jsonObject.getJSONObject("geography");
    		JSONObject yumeSDK = jsonObject.getJSONObject("yume_sdk");
    		
    		// Default empty values make every demography and content key present even when no
    		// query-string parameters are configured.
    		demography.put("age", "");
    		demography.put("gender", "");
    		appendJsonArrayParam(demography, "interests", "");
    		appendJsonArrayParam(demography, "keywords", "");
    		demography.put("income", "");
    		demography.put("education", "");
    		
    		content.put("guid", "");
    	    content.put("title", "");
    	    content.put("duration", "");
    	    content.put("ad_break", "");
    	    appendJsonArrayParam(content, "categories", "");
    	    appendJsonArrayParam(content, "tags", "");
    	    
    	    /*
    	     * Append the query string parameters to the url.
    	     * If there are no Query String parameters,
    	     * they will not be appended to the url.
    	     */
    	    String qsParams = YuMeSDKInterfaceImpl.adParams.qsParams;
    	    
            String[] qsParamsList = null;
            
            if(null != qsParams)
        	{
            	/* Initialize the uriBuilder, only if there are QS Params. */
            	if(null != currentUrl)
        	    {
            	    uriBuilder = Uri.parse(currentUrl).buildUpon();
        	    }
            	
        	    qsParamsList = qsParams.split("&");
        	    
        	    for(int index = 0; index < qsParamsList.length; index++)
        	    {
        	    	if(qsParamsList[index].equals("") == false)
        	    	{
        	    		String[] qsParam = qsParamsList[index].split("=");
        	    		
        	    		if(qsParam.length > 1)
        	    		{
        	    			String key = qsParam[0];
        	    			String val = qsParam[1];
        	    			
        	    			// Keys are matched case-insensitively. A repeated scalar key
        	    			// overwrites the earlier value, while a repeated array key adds to it:
        	    			// "tags=a,b&TAGS=c" gives tags ["a","b","c"].
        	    			if(key.equalsIgnoreCase("age"))
                            {
                            	demography.put("age", val);
                            }
                            else if(key.equalsIgnoreCase("gender"))
                            {
                            	demography.put("gender", val);
                            }
                            else if(key.equalsIgnoreCase("interests"))
                            {
                            	appendJsonArrayParam(demography, "interests", val);
                            }
                            else if(key.equalsIgnoreCase("keywords"))
                            {
                            	appendJsonArrayParam(demography, "keywords", val);
                            }
                            else if(key.equalsIgnoreCase("income"))
                            {
                            	demography.put("income", val);
                            }
                            else if(key.equalsIgnoreCase("education"))
                            {
                            	demography.put("education", val);
                            }
                            else if(key.equalsIgnoreCase("guid"))
                            {
                            	content.put("guid", val);
                            }
                            else if(key.equalsIgnoreCase("title"))
                            {
                            	content.put("title", val);
                            }
                            else if(key.equalsIgnoreCase("duration"))
                            {
                            	content.put("duration", val);
                            }
                            else if(key.equalsIgnoreCase("categories"))
                            {
                            	appendJsonArrayParam(content, "categories", val);
                            }
                            else if(key.equalsIgnoreCase("tags"))
                            {
                            	appendJsonArrayParam(content, "tags", val);
                            }
                            else if(key.equalsIgnoreCase("ad_break"))
                            {
                            	content.put("ad_break", val);
                            }
                            else if(key.equalsIgnoreCase("state"))
                            {
                            	if(null != geography)
                            	{
                            		geography.put("state", val);
                            	}
                            }
                            else if(key.equalsIgnoreCase("city"))
                            {
                            	if(null != geography)
                            	{
                            		geography.put("city", val);
                            	}
                            }
                            else if(key.equalsIgnoreCase("postal_code"))
                            {
                            	if(null != geography)
                            	{
                            		geography.put("postal_code", val);
                            	}
                            }
                            else if(key.equalsIgnoreCase("client_ip"))
                            {
                            	if(null != geography)
                            	{
                                    // The publisher's client_ip value is stored under the JSON key
                                    // "ip_address", replacing the empty default set in the
                                    // geography block.
                                    geography.put("ip_address", val);
                            	}
                            }
                            else if(key.equalsIgnoreCase("publisher_channel"))
                            {
                                // These three keys overwrite top-level values set earlier in
                                // buildRequestJson. For example, a playlist_version parameter
                                // replaces the "v3" or "v2" chosen from the VAST flag.
                                jsonObject.put("publisher_channel", val);
                            }
                            else if(key.equalsIgnoreCase("publisher_page"))
                            {
                                jsonObject.put("publisher_page", val);
                            }
                            else if(key.equalsIgnoreCase("playlist_version"))
                            {
                                jsonObject.put("playlist_version", val);
                            }
                            else if(key.equalsIgnoreCase("imu"))
                            {
                            	// imu values are split on commas and added to the top-level imu
                            	// array created empty by buildRequestJson.
                            	appendJsonArrayParam(jsonObject, "imu", val);
                            }
                            else if(key.equalsIgnoreCase("exclude_placements"))
                            {
                            	// exclude_placements goes into the SDK block, not the top level.
                            	appendJsonArrayParam(yumeSDK, "exclude_placements", val);
                            }
            	    		else
            	    		{
            	    			// Any unrecognised key becomes a URL query parameter. Uri.Builder
            	    			// encodes it, unlike the raw concatenation in buildUrlWithParams.
            	    			if(null != uriBuilder)
                	    		{
            	    				uriBuilder.appendQueryParameter(key, val);
                	    		}
            	    		}
        	    		}
        	    	}
        	    }
            
        	    // currentUrl is rebuilt from itself, so each call adds the extra parameters again
        	    // to whatever it already holds. Running buildServerUrl first gives a fresh base.
        	    if(null != uriBuilder)
        	    {
        	    	/* Update the currentUrl. */
        	    	currentUrl = uriBuilder.build().toString();
        	    }
        	}
    	    
    	    // demography and content are put only after all parameters are applied, so they
    	    // replace any earlier objects under the same keys.
    	    jsonObject.put("demography", demography);
    	    jsonObject.put("content", content);
	    }
	    catch(JSONException e)
		{
			// The error is logged and rethrown. The outer catch in buildRequestJson then turns the
			// whole request into null.
			logger.error("Exception appending Publisher Params to JSON Object.");
			throw e;
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Append json array parameters.
	 *
	 * @param jsonObject the json object
	 * @param key the key
	 * @param val the val
	 * @throws Exception 
	 * @throws JSONException 
	 */
	private void appendJsonArrayParam(JSONObject jsonObject, String key, String val) throws JSONException, Exception
	{
    	try
    	{
    		// An existing array under the key is reused, so repeated calls accumulate values
    		// rather than replacing them.
    		JSONArray jsonArray = jsonObject.optJSONArray(key);
    		
    		if(null == jsonArray)
    		{
    			jsonArray = new JSONArray();
    		}
    		
    		if (null != jsonArray) {
    		    // An empty val only makes sure an array exists under the key. Otherwise the value
    		    // is split on commas and empty pieces are skipped: "a,,b" adds "a" and "b".
    		    if (val != "") {
        		    String[] arrVal = val.split(",");
        		    
        		    if (null != arrVal) {
        		        for ( int index = 0; index < arrVal.length; index++ ) {
        		            if ( arrVal[index].equals("") == false ) {
        		                jsonArray.put( arrVal[index] );
        		            }
        		        }
        		    }
    		    }
    		    
    		    // The array is written back even when it already existed, so a freshly created one
    		    // is attached to the object.
    		    jsonObject.put(key, jsonArray);
    		}
    	}
        catch(JSONException e)
        {
        	logger.error("Exception appending " + key + " JSON Array.");
        	throw e;
        }
        catch(Exception e)
        {
            throw e;
        }
    }
	
	/**
	 * Returns the url of the first valid mp4 media in the list.
	 *
	 * @param assetsList the assets list
	 * @return the fallback url
	 */
	private static String getFallbackUrl(ArrayList<MediaInfo> assetsList)
	{
	    // The result is null for a null list or a list with no valid mp4. Bitrate is ignored, and
	    // pickUrl may return the entry's primary URL instead of the URL findMp4Index checked.
	    String fallbackUrl = null;
	    
	    if (null != assetsList)
	    {
	        int fallbackMp4Index = findMp4Index(assetsList);
	        
	        if (-1 != fallbackMp4Index)
	        {
	            MediaInfo mediaInfo = assetsList.get(fallbackMp4Index);
	            
	            if (null != mediaInfo)
	            {
	                fallbackUrl = pickUrl(mediaInfo);
	            }
	        }
	    }
	    
        return fallbackUrl;
	}
	
	/**
     * Select video url.
     *
     * @param assetCatalog the asset catalog
     * @param slateId the slate id
     * @return the string
     */
    public final String selectVideoUrl(AssetCatalog assetCatalog, String slateId)
    {
        // The result stays null when the catalog or its media list is null, until the final
        // fallback, which also yields null for a null list.
        String videoUrl = null;
        ArrayList<MediaInfo> videoAssetsList = null;
        
        if (null != assetCatalog)
        {
            videoAssetsList = assetCatalog.getMediaList();
            
            if (null != videoAssetsList)
            {                
                int[] preferredAssetIndices = findFormatIndices(videoAssetsList);
                
                if (null != preferredAssetIndices)
                {
                    
                    
                    boolean isPhone = false;
                    boolean isWifi = false;
                    
                    // Network detection runs only when the app enables it. Otherwise both flags
                    // stay false and the choice depends only on the format flags.
                    if (YuMeSDKInterfaceImpl.adParams.bSupportAutoNetworkDetect)
                    {
                        YuMeConnectionType connType = YuMeConnectionType.NONE;
                        
                        // If the connection query throws, connType stays NONE, so neither WIFI nor
                        // CELLULAR is assumed.
                        try {
                            connType = YuMeSDKInterfaceImpl.bspInterface.YuMeBSP_GetConnectionType();
                        } catch (YuMeBSPException bspException) {
                            bspException.printStackTrace();
                        }
                        if(connType == YuMeConnectionType.WIFI)
                        {
                            isWifi = true;
                        }
                        else if(connType == YuMeConnectionType.CELLULAR)
                        {
                            isPhone = true;
                        }
                    }
                    
                    // The flags are mutually exclusive, so the right-hand test is just "on
                    // cellular". This branch is taken when the app asks for 3GPP or the device is
                    // on a cellular connection, and it is checked before any mp4 preference.
                    if (YuMeSDKInterfaceImpl.adParams.bSupport3GPP || (!isWifi && isPhone))
                    {
                        // 3GPP asset
                        if (preferredAssetIndices[0] != -1)
                        {
                            videoUrl = pickUrl(videoAssetsList.get(preferredAssetIndices[0]));
                        }
                        else // Handle the case when the preferred video format is unavailable
                        {
                            logger.info("3GPP format not present in the playlist.");
                            
                            // Without 3GPP, the mp4 buckets are tried from lowest bitrate (3) to
                            // highest (1). After that comes the first valid mp4 of any bitrate.
                            if(preferredAssetIndices[3] != -1)
                            {
                                videoUrl = pickUrl(videoAssetsList.get(preferredAssetIndices[3]));
                            }
                            else if(preferredAssetIndices[2] != -1)
                            {
                                videoUrl = pickUrl(videoAssetsList.get(preferredAssetIndices[2]));
                            }
                            else if(preferredAssetIndices[1] != -1)
                            {
                                videoUrl = pickUrl(videoAssetsList.get(preferredAssetIndices[1]));
                            }
                            
                            if(null == videoUrl)
                            {
                                /* Get The fallback MP4 Url. */
                                videoUrl = getFallbackUrl(videoAssetsList);
                            }
                        }
                    }
                    else if(YuMeSDKInterfaceImpl.adParams.bSupportMP4 && !YuMeSDKInterfaceImpl.adParams.bSupportHighBitRate)
                    {
                        // Low-bitrate preference: buckets 3, 2 and 1 in turn, then the first valid
                        // mp4 of any bitrate.
                        if(preferredAssetIndices[3] != -1)
                        {
                            videoUrl = pickUrl(videoAssetsList.get(preferredAssetIndices[3]));
                        }
                        else
                        {
                            logger.info("Low bitrate mp4 format not present in the playlist.");
                            
                            if(preferredAssetIndices[2] != -1)
                            {
                                videoUrl = pickUrl(videoAssetsList.get(preferredAssetIndices[2]));
                            }
                            else if(preferredAssetIndices[1] != -1)
                            {
                                videoUrl = pickUrl(videoAssetsList.get(preferredAssetIndices[1]));
                            }
                            else
                            {
                                /* Get The fallback MP4 Url. */
                                videoUrl = getFallbackUrl(videoAssetsList);
                            }
                            
                            // 3GPP is the last resort on this path and is reached only when every
                            // mp4 route gave null.
                            if(null == videoUrl)
                            {
                                if(preferredAssetIndices[0] != -1)
                                {
                                    videoUrl = pickUrl(videoAssetsList.get(preferredAssetIndices[0]));
                                }
                            }
                        }    
                    }
                    else if(YuMeSDKInterfaceImpl.adParams.bSupportMP4 && YuMeSDKInterfaceImpl.adParams.bSupportHighBitRate)
                    {
                        // High-bitrate preference: bucket 1, then 2, then 3, then the first valid
                        // mp4, with 3GPP last.
                        if(preferredAssetIndices[1] != -1)
                        {
                            videoUrl = pickUrl(videoAssetsList.get(preferredAssetIndices[1]));
                        }
                        else
                        {
                            logger.info("High bitrate mp4 format not present in the playlist.");
                            
                            if(preferredAssetIndices[2] != -1)
                            {
                                videoUrl = pickUrl(videoAssetsList.get(preferredAssetIndices[2]));
                            }
                            else if(preferredAssetIndices[3] != -1)
                            {
                                videoUrl = pickUrl(videoAssetsList.get(preferredAssetIndices[3]));
                            }
                            else
                            {
                                /* Get The fallback MP4 Url. */
                                videoUrl = getFallbackUrl(videoAssetsList);
                            }
                            
                            if(null == videoUrl)
                            {
                                if(preferredAssetIndices[0] != -1)
                                {
                                    videoUrl = pickUrl(videoAssetsList.get(preferredAssetIndices[0]));
                                }
                            }
                        }    
                    }
                    else{
                        // With no format flag set, the order is the same as the high-bitrate path:
                        // buckets 1, 2, 3, then the first mp4, then 3GPP.
                        logger.info("No ad format preference received from application. Hence, auto-selecting the ad format.");                            
                        
                        if(preferredAssetIndices[1] != -1)
                        {
                            videoUrl = pickUrl(videoAssetsList.get(preferredAssetIndices[1]));
                        }
                        else
                        {
                            if(preferredAssetIndices[2] != -1)
                            {
                                videoUrl = pickUrl(videoAssetsList.get(preferredAssetIndices[2]));
                            }
                            else if(preferredAssetIndices[3] != -1)
                            {
                                videoUrl = pickUrl(videoAssetsList.get(preferredAssetIndices[3]));
                            }
                            else
                            {
                                /* Get The fallback MP4 Url. */
                                videoUrl = getFallbackUrl(videoAssetsList);
                            }
                            
                            if(null == videoUrl)
                            {
                                if(preferredAssetIndices[0] != -1)
                                {
                                    videoUrl = pickUrl(videoAssetsList.get(preferredAssetIndices[0]));
                                }
                            }
                        }    
                        
                    }
                }
            }
        }
        
        /* If the Url does not fit into any of the buckets,
         * then get the fallback Mp4 Url.
         */
        if (null == videoUrl)
        {
            // Final safety net: whichever branch ran, a null result falls back to the first valid
            // mp4.
            videoUrl = getFallbackUrl(videoAssetsList);
        }
        
        if (StringUtil.isValid(videoUrl) == true)
        {
            // The log names the slate id when one is given, for example "Selected Video Url (Slate
            // Id: s1): ...".
            logger.info("Selected Video Url" + ((null == slateId) ? ": " : (" (Slate Id: " + slateId + "): ")) + videoUrl);
        }
        
        return videoUrl;
    }
	
	/**
	 * Builds the request json.
	 *
	 * @param adPodType the ad pod type
	 * @param isPreFetch the is pre fetch
	 * @return the survey request JSON object wrapping the request
	 */
	public final JSONObject buildRequestJson(YuMeAdBlockType adPodType, boolean isPreFetch)
	{
		// The method returns the survey wrapper {client_data, context}, not the bare request. It
		// also stores that wrapper in surveyRequest. Each block catches JSONException to log which
		// block failed, then rethrows to the outer catch.
		JSONObject requestJson = null;
		
		try
		{
			/* Build the JSON Request from
			 * all the required parameters.
			 */
			requestJson = new JSONObject();
			
			/* Append Common Parameters. */
			try
			{
			    requestJson.put("domain", YuMeSDKInterfaceImpl.adParams.domainId);
		        requestJson.put("publisher_channel", "");
		        requestJson.put("publisher_page", "");
		        
		        // One Calendar snapshot feeds both local_time ("HH:mm:ss Z") and local_date
		        // ("MM/dd/yyyy"), so the two fields describe the same instant.
		        Calendar localTimeInfo = Calendar.getInstance();
		        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss Z");
		        requestJson.put("local_time", sdf.format(localTimeInfo.getTime()));
		        sdf = new SimpleDateFormat("MM/dd/yyyy");
		        requestJson.put("local_date", sdf.format(localTimeInfo.getTime()));
		        
		        // Non-VAST requests ask for playlist version "v3" and VAST requests for "v2". A
		        // playlist_version query-string parameter can later override either.
		        if(YuMeSDKInterfaceImpl.adParams.bRequireVastAds == false)
		        {
		            requestJson.put("playlist_version", "v3");
		        }
		        else
		        {
		            requestJson.put("playlist_version", "v2");
		        }
		        
		        // An empty imu array is created here so appendPublisherParams can add imu values
		        // to it.
		        appendJsonArrayParam(requestJson, "imu", "");
		        requestJson.put("referrer", "");
			}
			catch(JSONException e)
			{
				logger.error("Exception appending Common Params to JSON Object.");
				throw e;
			}
			catch(Exception e)
			{
				throw e;
			}
			
			/* Append Player Parameters. */
			try
			{
				JSONObject playerJSONObj = new JSONObject();
				// The cached player info is used first. Unlike in buildUrlWithParams, an exception
				// from the player interface is not caught here: it is rethrown and the outer catch
				// sets requestJson to null.
				YuMePlayerInfo playerInfo = YuMeSDKInterfaceImpl.playerHandler.playerInfo;
			    if(null == playerInfo)
			    {
					playerInfo = YuMeSDKInterfaceImpl.playerInterface.YuMePlayer_GetPlayerInfo();
				}
				if(null != playerInfo)
				{
					playerJSONObj.put("version", playerInfo.version);
				}
				
				// The "," default leaves left and top empty in the viewport string when no parent
				// view info exists.
				String leftAndTop = ",";
				int contentWidth = 0;
				int contentHeight = 0;
				YuMeParentViewInfo parentViewInfo = YuMeSDKInterfaceImpl.appInterface.YuMeApp_GetParentViewInfo();
				if(null != parentViewInfo)
				{
					playerJSONObj.put("width", Integer.toString(parentViewInfo.width));
					playerJSONObj.put("height", Integer.toString(parentViewInfo.height));
					
					/* Get the left and top parameters from the parent view. */
					leftAndTop = Integer.toString(parentViewInfo.left) + "," + Integer.toString(parentViewInfo.top);
				}
				
				/* Get the Content ViewSize params. */
				int[] dimen = new int[2];
				// The content view size is written into dimen, with dimen[0] as width and dimen[1]
				// as height.
				YuMeSDKInterfaceImpl.bspInterface.YuMeBSP_GetContentViewSize(dimen);
				contentWidth = dimen[0];
		        contentHeight = dimen[1];
		        
		        if(null != parentViewInfo)
				{
					// Subtracting the status and title bar height gives the usable height.
					// viewPort then reads "0,0,W,H,left,top,W,H": content 1080x1920 with a 75 bar
					// and parent at left 0, top 75 gives "0,0,1080,1845,0,75,1080,1845", and with
					// no parent info it gives "0,0,1080,1920,,,1080,1920".
					contentHeight = contentHeight - parentViewInfo.statusBarAndTitleBarHeight;
				}
		        
		        /* Create the ViewPort params. */
		        viewPort = "0,0," + Integer.toString(contentWidth) + "," + Integer.toString(contentHeight) + 
		        		"," + leftAndTop + "," + Integer.toString(contentWidth) + "," + 
		        		Integer.toString(contentHeight);
				
				// Empty strings, rather than missing keys, are sent for player width and height
				// when there is no parent view.
				if(null == parentViewInfo)
				{
					/* Send empty width and height to backend. */
					logger.info("Setting empty ViewPort params for Player.");
					playerJSONObj.put("width", "");
					playerJSONObj.put("height", "");
				}
				
				requestJson.put("player", playerJSONObj);
			}
			catch(JSONException e)
			{
				logger.error("Exception appending Player Params to JSON Object.");
				throw e;
			}
			catch(Exception e)
			{
				throw e;
			}
			
			try
			{
				// The storage info is fetched before the device info check but is only used inside
				// it.
				DiskSpaceMonitor storageInfo = YuMeSDKInterfaceImpl.sessionManager.getStorageInfo();
				JSONObject deviceJSON = new JSONObject();
				
				YuMeDeviceInfo deviceInfo = YuMeSDKInterfaceImpl.sessionManager.getDeviceInfo(); 
				// Without device info the device object is still attached, but it has no keys.
				if(null != deviceInfo)
				{
					deviceJSON.put("uuid",deviceInfo.uuid);
					deviceJSON.put("make",deviceInfo.make);
					deviceJSON.put("model",deviceInfo.model);
					deviceJSON.put("os",deviceInfo.osPlatform);
					deviceJSON.put("os_version",deviceInfo.swVersion);
					deviceJSON.put("width",Integer.toString(deviceInfo.displayWidth));
					deviceJSON.put("height",Integer.toString(deviceInfo.displayHeight));
					
					if(null != storageInfo)
					{
						// The quota is sent as a float string, such as "512.0", or as an empty
						// string when no storage monitor is available.
						deviceJSON.put("storage_quota_in_mb", Float.toString(storageInfo.storageQuotaMb));
					}
					else
					{
					    deviceJSON.put("storage_quota_in_mb", "");
					}
					deviceJSON.put("hardware_version",deviceInfo.hwVersion);
					deviceJSON.put("user_agent",YuMeSDKInterfaceImpl.bspInterface.YuMeBSP_GetUserAgent());
					deviceJSON.put("embedded_in","");
					deviceJSON.put("viewport","");
					
					// "ytp" carries the viewPort string built in the player block. The player
					// block must run first, or this holds the value from the previous call or the
					// constructor's empty string.
					deviceJSON.put("ytp", viewPort);
					
					// Play types other than click-to-play and auto-play are sent as "none".
					String playType = "none";
					if(YuMeSDKInterfaceImpl.adParams.ePlayType == YuMePlayType.CLICK_TO_PLAY)
					{
					    playType = "click_to_play";
					}
					else if(YuMeSDKInterfaceImpl.adParams.ePlayType == YuMePlayType.AUTO_PLAY)
					{
					    playType = "auto_play";
					}
					deviceJSON.put("ypt", playType);
					deviceJSON.put("language","");
					deviceJSON.put("pixel_aspect_ratio","");
					deviceJSON.put("screen_dpi","");
					deviceJSON.put("touch_screen_type","");
					appendJsonArrayParam(deviceJSON, "installed_browsers", "");
					deviceJSON.put("sound_level","");
					
					// screen_width and screen_height repeat the display size already sent as width
					// and height.
					deviceJSON.put("screen_width",Integer.toString(deviceInfo.displayWidth));
					deviceJSON.put("screen_height",Integer.toString(deviceInfo.displayHeight));
					
					deviceJSON.put("cpu_usage","");
					deviceJSON.put("disk_usage","");
					deviceJSON.put("ram_size","");
					
					deviceJSON.put("app_name",YuMeSDKInterfaceImpl.bspInterface.YuMeBSP_GetAppName());
					deviceJSON.put("yume_user_agent",YuMeSDKInterfaceImpl.bspInterface.YuMeBSP_GetYuMeUserAgent());
					
					deviceJSON.put("child_frame","");
					
					deviceJSON.put("embed_auto_detect","false");
				}
				
				requestJson.put("device", deviceJSON);
			}
			catch(JSONException e)
			{
				logger.error("Exception appending Device Params to JSON Object.");
				throw e;
			}
			catch(Exception e)
			{
				throw e;
			}
			
				try
				{
    				// The connection object is always attached. service_provider, type and
    				// bandwidth are filled only when device info and connection info exist, and
    				// bandwidth is sent as a string.
    				JSONObject connectionJSON = new JSONObject();
    				
    				YuMeDeviceInfo deviceInfo = YuMeSDKInterfaceImpl.sessionManager.getDeviceInfo(); 
                    if(null != deviceInfo)
                    {
                        connectionJSON.put("service_provider", deviceInfo.serviceProvider);
                    }
                    
    				ConnectionInfo connectionInfo = YuMeSDKInterfaceImpl.sessionManager.getConnectionInfo();
    				
    				if(null != connectionInfo)
    				{
    				    connectionJSON.put("type", connectionInfo.type);
    					connectionJSON.put("bandwidth", Integer.toString(connectionInfo.bandwidth));
    				}
    				
    				requestJson.put("connection", connectionJSON);
				}
				catch(JSONException e)
				{
					logger.error("Exception appending Connection Params to JSON Object.");
					throw e;
				}
				catch(Exception e)
				{
					throw e;
				}
				
			
			/* Append Geography params. */
			try
			{
				// Location fields come from the device info. The empty ip_address is filled later
				// by a client_ip query-string parameter, and state, city and postal_code can be
				// overridden the same way.
				JSONObject geographyJSON = new JSONObject();
				
				YuMeDeviceInfo deviceInfo = YuMeSDKInterfaceImpl.sessionManager.getDeviceInfo(); 
                if(null != deviceInfo)
                {
                    geographyJSON.put("country", deviceInfo.countryCode);
                    geographyJSON.put("state", deviceInfo.state);
                    geographyJSON.put("city", deviceInfo.city);
                    geographyJSON.put("postal_code", deviceInfo.postalCode);
                }
                
                // The device orientation is sent under the "gyroscope" key.
                geographyJSON.put("gyroscope", YuMeSDKInterfaceImpl.bspInterface.YuMeBSP_GetDeviceOrientation());
                
                geographyJSON.put("ip_address", "");
				
				requestJson.put("geography", geographyJSON);
			}
			catch(JSONException e)
			{
				logger.error("Exception appending Geography Params to JSON Object.");
				throw e;
			}
			catch(Exception e)
			{
				throw e;
			}
			
			try
			{
				// The SDK block has to exist before appendPublisherParams runs, because that
				// method reads it with getJSONObject.
				JSONObject yumeSDK = new JSONObject();
				
				yumeSDK.put("version", SdkVersion.getVersion());
				
				/*
				 * This will be set to true if its a PreFetch request.
				 */
				yumeSDK.put("pre_fetch", "false");
				appendJsonArrayParam(yumeSDK, "ad_guid", "");
				
				if(isPreFetch == true)
				{
					// pre_fetch is sent as the string "true" or "false", not a JSON boolean.
					yumeSDK.put("pre_fetch", "true");
					appendJsonArrayParam(yumeSDK, "ad_guid", getAdGuids(adPodType));
				}
				
				appendJsonArrayParam(yumeSDK, "exclude_placements", "");
				yumeSDK.put("sdk_url", "");
				yumeSDK.put("major_version", "");
				yumeSDK.put("major_revision", "");
				yumeSDK.put("minor_version", "");
				yumeSDK.put("minor_revision", "");
				
				requestJson.put("yume_sdk", yumeSDK);
			}
			catch(JSONException e)
			{
				logger.error("Exception appending YuMe SDK Params to JSON Object.");
				throw e;
			}
			catch(Exception e)
			{
				throw e;
			}
			
			/* Append additional Publisher Params. */
			appendPublisherParams(requestJson);
			
			/* Append Survey params. */
			try
			{
				// Publisher parameters have just been merged, after the geography and SDK blocks
				// exist and before the survey block is added.
				JSONObject surveyJSON = new JSONObject();
				
				// Surveys are reported as enabled, with type "html", exactly when a survey
				// interface is registered.
				if(YuMeSDKInterfaceImpl.surveyInterface != null)
				{
					surveyJSON.put("enabled", "true");
					surveyJSON.put("type", "html");
				}
				else
				{
					surveyJSON.put("enabled", "false");
					surveyJSON.put("type", "");
				}
				
				requestJson.put("survey", surveyJSON);
			}
			catch(JSONException e)
			{
				logger.error("Exception appending Survey Params to JSON Object.");
				throw e;
			}
			catch(Exception e)
			{
				throw e;
			}
			
			/* Mediation SDK entries; the built objects are not sent. */
			{
				JSONObject sdkData= new JSONObject();
				sdkData.put("id", "");
				sdkData.put("name", "");
				sdkData.put("version", "");
				
				JSONObject flurrySdkData=new JSONObject();
				flurrySdkData.put("id", "");	
				flurrySdkData.put("name", "");
				flurrySdkData.put("version", "");
				
				JSONObject tapjoySdkData=new JSONObject();
				tapjoySdkData.put("id", "");
				tapjoySdkData.put("name", "");
				tapjoySdkData.put("version", "");
				
				// At this point the request holds no "mediation_sdks" key, so a new empty array is
				// written under it.
				JSONArray mediationSDKsJSON = requestJson.optJSONArray("mediation_sdks");
				
				if(null == mediationSDKsJSON)
				{
					mediationSDKsJSON = new JSONArray();
				}
				
				requestJson.put("mediation_sdks",mediationSDKsJSON);
			}
			
		}
		catch(JSONException e)
		{
			// A failure in any block sets requestJson to null, but the method still goes on to
			// build the survey wrapper.
			e.printStackTrace();
			logger.error("Exception creating Request JSON Object.");
			requestJson = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			requestJson = null;
		}
		
		try
		{
			// The wrapper is built even when requestJson is null, so the returned object can carry
			// client data without a usable context.
			JSONObject json = new JSONObject(); 
			if(YuMeSDKInterfaceImpl.surveyInterface != null)
			{
				JSONObject clientDataObj = null;
				
				try {
				    // A survey exception is printed and swallowed. A null client data object is
				    // replaced by an empty one, so "client_data" is always an object when the put
				    // succeeds.
				    clientDataObj = YuMeSDKInterfaceImpl.surveyInterface.YuMeSurvey_GetClientDataJSONObj();
				} catch (YuMeSurveyException surveyException) {
				    surveyException.printStackTrace();
				}
				
				try
				{
					if(null == clientDataObj)
					{
						clientDataObj = new JSONObject();
					}
					json.put("client_data", clientDataObj);
				}
				catch(JSONException e)
				{
					logger.error("Exception appending survey client data Params to JSON Object.");
					throw e;
				}
				catch(Exception e)
				{
					throw e;
				}
			}
			else
			{
				json.put("client_data", new JSONObject());
			}
			// context holds the request built above.
			json.put("context", requestJson);
			// The field is overwritten on every call, so it holds the most recent request.
			surveyRequest = json;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			logger.error("Exception creating Survey Request JSON Object.");
			// On failure the field becomes null and null is returned, replacing any request from
			// an earlier call.
			surveyRequest = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			surveyRequest = null;
		}
		
		return surveyRequest;
	}
    
    /**
     * Sets the Tv Bitrate range.
     */
    public final void setTvBitrateRange()
    {
        // Check for DeviceType and set Bitrate range
        if(YuMeSDKInterfaceImpl.sessionManager.getDeviceInfo().eType == YuMeDeviceType.TELEVISION)
        {
            // getDeviceInfo() is dereferenced directly, so device info must exist before this
            // runs. For any device type other than television the static limits are left as they
            // are.
            logger.info("Setting Bitrate Range for Google TV...");
            // With the television limits, an mp4 at 384 lands in bucket 3 (300 to 440) instead of
            // bucket 1, and one at 200 fits no bucket and is reached only through the first-mp4
            // fallback.
            AdRequestBuilder.MIN_BITRATE = tvMinBitrate;
            AdRequestBuilder.LOW_BITRATE_LIMIT = tvLowLimit;
            AdRequestBuilder.MID_BITRATE_LIMIT = tvMidLimit;
            AdRequestBuilder.HIGH_BITRATE_LIMIT = tvHighLimit;
        }
    }
	
	/**
	 * Builds the server url.
	 *
	 * @param blocktype the blocktype
	 */
	public final void buildServerUrl(YuMeAdBlockType blocktype)
	{
		/* Initialize all the local variables. */
		String path = "/";
		
		// NONE and any other type leave the path as "/" and, further down, get no suffix.
		switch(blocktype)
        {
            case PREROLL:
            	path = prerollPlaylist;
                break;
            	
            case MIDROLL:
            	path = midrollPlaylist;
                break;
                
            case POSTROLL:
            	path = postrollPlaylist;
                break;
                
            default:
            	break;
        }
		
		/* Append the URI suffix based on the file format. */
        if(blocktype != YuMeAdBlockType.NONE)
        {
            // Non-VAST requests use ".xml" and VAST requests use ".vast2xml", for example
            // "dynamic_preroll_playlist.xml" for a non-VAST preroll.
            if(YuMeSDKInterfaceImpl.adParams.bRequireVastAds == false)
            {
                path += xmlSuffix;
            }
            else
            {
                path += vastSuffix;
            }
        }
		
		/* Append the domain. */
        Uri.Builder uriBuilder = Uri.parse(YuMeSDKInterfaceImpl.adParams.adServerUrl).buildUpon(); 
    	uriBuilder.appendPath(path);
    	// Uri.Builder encodes the path segment and the query values, unlike the string
    	// concatenation in buildUrlWithParams.
    	uriBuilder.appendQueryParameter("domain", YuMeSDKInterfaceImpl.adParams.domainId);
    	
    	// currentUrl is replaced outright, which discards any parameters appendPublisherParams
    	// added to the previous URL.
    	String deviceUUID = YuMeSDKInterfaceImpl.sessionManager.getDeviceUuid();
		
		if(StringUtil.isValid(deviceUUID) == true)
		{
			uriBuilder.appendQueryParameter("uuid", deviceUUID);
		}
		
    	/* Store the currentUrl. */
    	currentUrl = uriBuilder.build().toString();
	}
	
	/**
	 * Checks whether the URL selected for play back is valid or not.
	 *
	 * @param adData the ad data
	 * @param streamingMode the streaming mode
	 * @return true, if successful
	 */
	public final boolean hasValidAd(AdData adData, boolean streamingMode)
	{
		// A null adData is reported as invalid without any log or error report.
		boolean isValidAd = false;
		
		if(null != adData)
		{
		    if(adData.isSlateAd == true)
		    {
		        Map<String, Slate> slateMap = null;
		        ArrayList<String> slateIdsList = null;
		        Slate interactiveSlateData = null;
		        
		        if(null != adData.slates)
		        {
		            // The slate ids are read only once the slate map exists, so the map lookup
		            // below never runs on a null map.
		            slateMap = adData.slates.getSlateMap();
		        }
		        
		        if(null != slateMap)
		        {
		            slateIdsList = adData.slates.getSlateIds();
		        }
		        
		        if((null != slateIdsList) && !slateIdsList.isEmpty())
		        {
		            // Only the first slate is checked; with no slate id the ad is invalid.
		            interactiveSlateData = slateMap.get(slateIdsList.get(0));
		        }
		        
		        if(null != interactiveSlateData)
		        {
		            AssetCatalog slateCatalog = interactiveSlateData.assetCatalog;
		            
		            if(null != slateCatalog)
		            {
		                // Slates are checked with the logo flag on, so a slate whose media has no
		                // usable video but does have an image still counts as valid.
		                isValidAd = hasPlayableMedia(slateCatalog, streamingMode, true, false);
		            }
		        }
		    }
		    else
		    {
		        // Image ads skip the video checks entirely and pass only when the catalog has an
		        // image.
		        isValidAd = hasPlayableMedia(adData.catalog, streamingMode, false, adData.isImageAd);
		    }

			if(isValidAd == false)
			{
			    // The placement name stays empty when the ad has no placement, so the log still
			    // prints.
			    String placementName = "";
			    
			    if(null != adData.placement)
			    {
			        placementName = adData.placement.getName();
			    }
			    
			    // The log wording follows the ad kind, tested in the same order as above: slate
			    // first, then image, then video.
			    if(adData.isSlateAd == true)
	            {
	                logger.error("No appropriate Video (or) Logo Url(s) Received: Placement: " + placementName);                 
	            }
			    else if(adData.isImageAd)
			    {
			        logger.error("No appropriate Image Url(s) Received: Placement: " + placementName);                
			    }
			    else
			    {
			        logger.error("No appropriate Video Url(s) Received: Placement: " + placementName);
			    }
			    
			    if(adData.shouldReportErrors == true)
			    {
			        // A CREATIVE_ABSENT error is reported with the ad's tracker only when the ad
			        // asks for error reporting. The false result is returned either way.
			        YuMeSDKInterfaceImpl.sessionManager.reportError(AdErrorType.CREATIVE_ABSENT, adData.tracker);
			    }
			}
		}
		
		return isValidAd;
	}
	
	/**
     * Get the array containing the preferred asset type
     * 
     * @return the array containing the indices of the preferred assets.
     */
    private static int[] findFormatIndices(
            ArrayList<MediaInfo> assetsList)
    {
        // Starting at 0 means only an image with positive area can win slot 4 in the loop. Images
        // with zero or negative area are covered by firstImageIndex below.
        int maxImageSize = 0;
        // Slots are 0 = last valid 3GPP, 1 = highest mp4 in (MID_BITRATE_LIMIT,
        // HIGH_BITRATE_LIMIT], 2 = highest mp4 in (LOW_BITRATE_LIMIT, MID_BITRATE_LIMIT], 3 =
        // highest mp4 in [MIN_BITRATE, LOW_BITRATE_LIMIT], 4 = largest-area image; -1 means none.
        // Callers index these positions directly, so the layout must not change.
        int[] preferredAssetIndices = new int[5];
        
        preferredAssetIndices[0] = -1;
        preferredAssetIndices[1] = -1;
        preferredAssetIndices[2] = -1;
        preferredAssetIndices[3] = -1;
        preferredAssetIndices[4] = -1;
        
        int firstImageIndex = -1;
        
        // assetsList is dereferenced without a check, so callers must pass a non-null list.
        int totalMediaContents = assetsList.size();
        
        for(int mediaIndex = 0; mediaIndex < totalMediaContents; mediaIndex++)
        {
            MediaInfo mediaInfo = assetsList.get(mediaIndex);
            
            if(null != mediaInfo)
            {
                String mediaType = mediaInfo.getMimeType();
                
                if(null != mediaType)
                {
                    int mediaBitrate = mediaInfo.getBitrate();
                    
                    // Entries whose URL fails StringUtil.isValid are skipped entirely, whatever
                    // their type, as are entries with no MIME type.
                    if(StringUtil.isValid(mediaInfo.getUrl()) == true)
                    {
                        if(mediaType.equalsIgnoreCase("video/3gpp"))
                        {
                            preferredAssetIndices[0] = mediaIndex;
                        }
                        else if(mediaType.equalsIgnoreCase("video/mp4"))
                        {
                            // With the default limits, mp4 bitrates 100 to 130 go to slot 3, 131
                            // to 150 to slot 2, and 151 to 384 to slot 1. Anything below 100 or
                            // above 384 fits no bucket.
                            if(mediaBitrate >= AdRequestBuilder.MIN_BITRATE && mediaBitrate <= AdRequestBuilder.LOW_BITRATE_LIMIT)
                            {
                                if(preferredAssetIndices[3] == -1)
                                {
                                    preferredAssetIndices[3] = mediaIndex;
                                    
                                }
                                else
                                {
                                    // Only a strictly higher bitrate replaces the current pick, so
                                    // when two entries tie the earlier one is kept.
                                    if(assetsList.get(preferredAssetIndices[3]).getBitrate() < mediaBitrate)
                                    {
                                        preferredAssetIndices[3] = mediaIndex;
                                    }
                                }
                            }
                            else if(mediaBitrate > LOW_BITRATE_LIMIT && mediaBitrate <= MID_BITRATE_LIMIT )
                            {
                                if(preferredAssetIndices[2] == -1)
                                {
                                    preferredAssetIndices[2] = mediaIndex;
                                }
                                else
                                {
                                    if(assetsList.get(preferredAssetIndices[2]).getBitrate() < mediaBitrate)
                                    {
                                        preferredAssetIndices[2] = mediaIndex;
                                    }
                                }
                            }
                            else if (mediaBitrate > AdRequestBuilder.MID_BITRATE_LIMIT && mediaBitrate <= AdRequestBuilder.HIGH_BITRATE_LIMIT)
                            {
                                if(preferredAssetIndices[1] == -1)
                                {
                                    preferredAssetIndices[1] = mediaIndex;
                                }
                                else
                                {    
                                    if(assetsList.get(preferredAssetIndices[1]).getBitrate() < mediaBitrate)
                                    {
                                        preferredAssetIndices[1] = mediaIndex;
                                    }
                                }
                            }
                        }
                        else if(mediaType.contains("image") == true)
                        {
                            // Any MIME type containing "image", such as "image/png", counts. The
                            // largest area wins, and on a tie the earlier entry is kept: areas 0,
                            // 300, 300 select the second entry.
                            int area = mediaInfo.getArea();
                            
                            if(-1 == firstImageIndex)
                            {
                                firstImageIndex = mediaIndex;
                            }
                            
                            if(area > maxImageSize)
                            {
                                maxImageSize = area;
                                preferredAssetIndices[4] = mediaIndex;
                            }
                        }
                    }
                }
            }
        }
        
        // When no image has a positive area, the first valid image is used. For example, images
        // with areas 0 and -1 select the one at area 0.
        if ((preferredAssetIndices[4] == -1) && (firstImageIndex >= 0))
        {
            preferredAssetIndices[4] = firstImageIndex;
        }
        
        return preferredAssetIndices;
    }
    
    /**
     * Find the index of the first valid mp4 media.
     *
     * @param assetsList the assets list
     * @return the int
     */
    private static int findMp4Index(ArrayList<MediaInfo> assetsList)
    {
        // The result is -1 for a null list or when no entry is a valid mp4. Otherwise it is the
        // index of the first valid mp4, whatever its bitrate.
        int mp4Index = -1;
        MediaInfo mediaInfo = null;
        
        if(null != assetsList)
        {
            int totalMedia = assetsList.size();
            
            for(int mediaIndex = 0; mediaIndex < totalMedia; mediaIndex++)
            {
                mediaInfo = assetsList.get(mediaIndex);
                
                if(null != mediaInfo)
                {
                    String mediaType = mediaInfo.getMimeType();
                    
                    if((StringUtil.isValid(mediaInfo.getUrl()) == true) && (null != mediaType) && 
                            (mediaType.equalsIgnoreCase("video/mp4")))
                    {
                        mp4Index = mediaIndex;
                        break;
                    }
                }
            }
        }
        
        return mp4Index;
    }
	
	/**
	 * This Method returns whether the ad contains playable videos and images.
	 *
	 * @param assetCatalog the asset catalog
	 * @param streamingMode the streaming mode
	 * @param logoDataFlag the logo data flag
	 * @param imageDataFlag the image data flag
	 * @return true, if successful
	 */
	private static boolean hasPlayableMedia(AssetCatalog assetCatalog, boolean streamingMode, 
	        boolean logoDataFlag, boolean imageDataFlag)
    {
        // A null catalog or null media list yields false.
        boolean isValidAsset = false;
        ArrayList<MediaInfo> mediaList = null;

        if (null != assetCatalog)
        {
            mediaList = assetCatalog.getMediaList();
        }

        if (null != mediaList)
        {
            int[] preferredAssetIndices = findFormatIndices(mediaList);

            if (null != preferredAssetIndices)
            {
                if (imageDataFlag == false)
                {
                    // Outside streaming mode a 3GPP file counts as playable. In streaming mode
                    // only the mp4 buckets and the first-mp4 fallback count.
                    if(streamingMode == false)
                    {
                        if ((preferredAssetIndices[0] != -1) || (preferredAssetIndices[1] != -1)
                                || (preferredAssetIndices[2] != -1)
                                || (preferredAssetIndices[3] != -1))
                        {
                            isValidAsset = true;
                        }
                        else
                        {
                            /* If none of the video formats were selected in the list of Media Contents,
                             * then get the fallback Mp4 Url.
                             */
                            if (-1 != findMp4Index(mediaList))
                            {
                                // An mp4 outside every bucket, such as one at 50 with the default
                                // limits, still makes the ad valid through this fallback.
                                isValidAsset = true;
                            }
                        }
                    }
                    else
                    {
                        if ((preferredAssetIndices[1] != -1) || (preferredAssetIndices[2] != -1)
                                || (preferredAssetIndices[3] != -1))
                        {
                            isValidAsset = true;
                        }
                        else
                        {
                            /* If none of the video formats were selected in the list of Media Contents,
                             * then get the fallback Mp4 Url.
                             */
                            if (-1 != findMp4Index(mediaList))
                            {
                                isValidAsset = true;
                            }
                        }
                    }
                }

                // The image slot is consulted for image ads, or for logo-bearing slates that found
                // no video. For example, a slate holding only a PNG is valid, while a video ad
                // holding only a PNG is not.
                if((true == imageDataFlag) || ((isValidAsset == false) && (logoDataFlag == true)))
                {
                    if (preferredAssetIndices[4] != -1)
                    {
                        isValidAsset = true;
                    }
                }
            }
        }
        return isValidAsset;
    }

	/**
	 * Save last url.
	 *
	 * @return the string
	 */
	public final String saveLastUrl()
	{
		// The returned value may be null if buildServerUrl has not run or clearUrl was called.
		lastUrl = currentUrl;
		return currentUrl;
	}
	
	/**
	 * Build unfilled url.
	 *
	 * @param blocktype the blocktype
	 * @return the string
	 */
	public final String buildUnfilledUrl(YuMeAdBlockType blocktype)
	{
		/* Append the domain. */
        Uri.Builder uriBuilder = Uri.parse(YuMeSDKInterfaceImpl.adParams.adServerUrl).buildUpon(); 
    	// The unfilled URL is built fresh from the server URL and does not read or change
    	// currentUrl.
    	uriBuilder.appendPath(unfilledRequestPath);
    	uriBuilder.appendQueryParameter("domain", YuMeSDKInterfaceImpl.adParams.domainId);
    	YuMePlayerInfo playerInfo = YuMeSDKInterfaceImpl.playerHandler.playerInfo;
	    if(null == playerInfo)
	    {
			try {
                playerInfo = YuMeSDKInterfaceImpl.playerInterface.YuMePlayer_GetPlayerInfo();
            } catch (YuMePlayerException playerException) {
                playerException.printStackTrace();
            }
		}
    	
    	// Width and height default to 0 when no player info can be obtained, matching
    	// buildUrlWithParams.
    	int width = 0, height = 0;
        
    	if(null != playerInfo)
    	{
    		width = playerInfo.width;
    		height = playerInfo.height;
    	}
    	
    	uriBuilder.appendQueryParameter("width", Integer.toString(width));
    	uriBuilder.appendQueryParameter("height", Integer.toString(height));
    	uriBuilder.appendQueryParameter("sdk_ver", SdkVersion.getVersion());
    	uriBuilder.appendQueryParameter("platform", "Android");
    	uriBuilder.appendQueryParameter("make", Build.MANUFACTURER);
    	uriBuilder.appendQueryParameter("model", Build.MODEL);
    	uriBuilder.appendQueryParameter("sw_ver", Build.VERSION.RELEASE);
    	
    	/*
		 * Append the query string parameters to the url.
		 * If there are no Query String parameters,
		 * they will not be appended to the url.
		 */
		String qsParams = YuMeSDKInterfaceImpl.adParams.qsParams;
		
		String[] qsParamsList = null;
    	
		if(null != qsParams)
		{
			qsParamsList = qsParams.split("&");
		    
		    for(int index = 0; index < qsParamsList.length; index++)
		    {
		    	if(qsParamsList[index].equals("") == false)
		    	{
		    		String[] qsParam = qsParamsList[index].split("=");
		    		
		    		if(qsParam.length > 1)
		    		{
		    		    // Only the first two "="-separated pieces are used, as in
		    		    // buildUrlWithParams, but here both are encoded by Uri.Builder.
		    		    uriBuilder.appendQueryParameter(qsParam[0], qsParam[1]);
		    		}
		    	}			    		
		    }
		}
		
		//Append Slot type
		String slotType = "";
    	if (blocktype == YuMeAdBlockType.PREROLL)
    	{
    		slotType = "PREROLL";
    	}
    	else if (blocktype == YuMeAdBlockType.MIDROLL)
    	{
    		slotType = "MIDROLL";
    	}
    	else if (blocktype == YuMeAdBlockType.POSTROLL)
    	{
    		slotType = "POSTROLL";
    	}
    	
    	// slot_type is sent empty for block types other than the three rolls.
    	uriBuilder.appendQueryParameter("slot_type", slotType);
		
		return uriBuilder.build().toString();
	}
	
	/**
	 * Returns a video url, preferring the highest bitrate bucket.
	 *
	 * @param assetCatalog the asset catalog
	 * @param slateId the slate id
	 * @return the string
	 */
	public final String selectDefaultVideoUrl(AssetCatalog assetCatalog, String slateId)
	{
	    // The app's format flags and the network type are ignored here. 3GPP is never chosen: the
	    // order is buckets 1, 2, 3, then the first valid mp4.
	    String videoUrl = null;
	    ArrayList<MediaInfo> videoAssetsList = null;
	    
	    if (null != assetCatalog)
	    {
	        videoAssetsList = assetCatalog.getMediaList();
	        
	        if ((null != videoAssetsList))
	        {
	            int[] preferredAssetIndices = findFormatIndices(videoAssetsList);
	            
	            if(null != preferredAssetIndices)
	            {
                    if(preferredAssetIndices[1] != -1)
                    {
                        videoUrl = pickUrl(videoAssetsList.get(preferredAssetIndices[1]));
                    }
                    
                    if(videoUrl == null)
                    {
                        if(preferredAssetIndices[2] != -1)
                        {
                            videoUrl = pickUrl(videoAssetsList.get(preferredAssetIndices[2]));
                        }
                    }
                    
                    if(videoUrl == null)
                    {
                        if(preferredAssetIndices[3] != -1)
                        {
                            videoUrl = pickUrl(videoAssetsList.get(preferredAssetIndices[3]));
                        }
                    }
	            }
	            
	            /* If the Url does not fit into any of the buckets,
	             * then get the fallback Mp4 Url.
	             */
	            if (null == videoUrl)
	            {
	                // This fallback runs only when the media list exists. A null catalog or list
	                // returns null without logging.
	                videoUrl = getFallbackUrl(videoAssetsList);
	            }
	        }
	    }
	    
	    if (StringUtil.isValid(videoUrl) == true)
        {
            logger.info("Selected Video Url" + ((null == slateId) ? ": " : (" (Slate Id: " + slateId + "): ")) + videoUrl);
        }
	    
	    return videoUrl;
	}
	
	
	/**
     * Select image url.
     *
     * @param assetCatalog the asset catalog
     * @param slateId the slate id
     * @return the string
     */
    public final String selectImageUrl(AssetCatalog assetCatalog, String slateId)
    {
        // Only slot 4, the largest-area image (or the first image when none has positive area), is
        // considered. The result is null when the list has none.
        String imageUrl = null;
        ArrayList<MediaInfo> mediaList = null;
        
        if (null != assetCatalog)
        {
            mediaList = assetCatalog.getMediaList();
            
            if ((null != mediaList))
            {
                int[] preferredAssetIndices = findFormatIndices(mediaList);
                
                if(preferredAssetIndices != null)
                {
                    if(preferredAssetIndices[4] != -1)
                    {
                        imageUrl = pickUrl(mediaList.get(preferredAssetIndices[4]));
                    }
                }
            }
        }
        
        if (StringUtil.isValid(imageUrl) == true)
        {
            logger.info("Selected Image Url" + ((null == slateId) ? ": " : (" (Slate Id: " + slateId + "): ")) + imageUrl);
        }
        
        return imageUrl;
    }
	
	/**
	 * Clear url.
	 */
	public final void clearUrl()
	{
		// Afterwards appendPublisherParams adds no URL parameters, and saveLastUrl returns null
		// until buildServerUrl runs again.
		currentUrl = null;
	}
	
	/**
	 * Gets the ad guids.
	 *
	 * @param adPodType the ad pod type
	 * @return the ad guids
	 */
	private static String getAdGuids(YuMeAdBlockType adPodType)
	{
		/* Initialize all the local variables. */
		String guids = "";
		// Pods are matched on block type, and their guids are joined in list order.
		ArrayList<AdPodInfo> adPodList = YuMeSDKInterfaceImpl.adPodManager.getAdPods();
		
		if(null != adPodList)
		{
			int totalAds = adPodList.size();
			
			for(int index = 0; index < totalAds; index++)
			{
			    AdPodInfo podInfo = adPodList.get(index);
			    
				if((null != podInfo) && (podInfo.getBlockType() == adPodType))
				{
					guids += podInfo.getAdGuid();
					
					// The comma depends on the pod's position in the whole list, not among
					// matches, so a trailing comma appears when the last match is not the last
					// pod. For pods [preroll g1, midroll g2], a preroll request first yields
					// "g1,".
					if (index < totalAds - 1)
					{
						guids += ",";
					}
				}
			}
		}
		
		if(guids != "")
		{
			int len = guids.length();
			
			// At most one trailing comma can exist, since each guid is followed by at most one, so
			// removing one character is enough: "g1," becomes "g1".
			if(guids.lastIndexOf(",") == (len - 1))
			{
				guids = guids.substring(0, len - 1);
			}
		}
		else
		{
			// An empty result makes appendJsonArrayParam add nothing to the ad_guid array.
			guids = "";
		}
		
		return guids;
	}
}
