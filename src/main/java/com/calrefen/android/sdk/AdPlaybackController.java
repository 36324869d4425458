package com.calrefen.android.sdk;

import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

final class AdPlaybackController
{
   static int        baseIdStart      = 1;
   /**
    * handleBaseAssetClick routes ids below this threshold to base-asset handling and all other ids
    * to overlay handling: an id of 42 is treated as a base asset, while 100 or the control bar
    * image id 1001 is treated as an overlay.
    */
   static int        overlayIdThreshold = 100;

   static AdLogger   logger = AdLogger.getInstance();

   private YuMeSDKInterfaceImpl sdkInterface = null;

   /**
    * Pre-incremented for every timeline event created, so the first event gets id 1. resetState
    * does not clear it, so ids keep growing across ads played by the same controller.
    */
   private int eventIdCounter = 0;

   private AdData                     adRequest             = null;
   
   /**
    * Per base asset id: its ad info, timeline events, reported countdown intervals and
    * click/swipe/play-started flags. Created lazily by ensureAssetStates and set to null by every
    * resetState, so any lookup may return null before prepareAdInfo has run.
    */
   private HashMap<Integer, AssetState> assetStates        = null;
   /**
    * Key into assetStates for every current-asset lookup (getCurrentAdInfo, getTimelineEvents,
    * registerTimelineEvent). It must be set before timeline events are registered, or they end up
    * under the wrong asset or are dropped. Reset to 0 by resetState.
    */
   private int                currentBaseAssetId  = 0;

   /**
    * Created on demand by tryStartSurvey and reused while non-null; onSurveyCompleted and
    * releaseSurvey drop it.
    */
   private SurveyController                 survey                = null;
   YuMePlayerInterface             player                = null;
   /**
    * Slate currently being played. It stays null for legacy ads. resetState(true) clears it, while
    * resetState(false) keeps it so that a follow-up prepareAdInfo can move from it to a linked
    * slate.
    */
   Slate                  slateInfo             = null;   
   
   /**
    * Built the first time prepareAdInfo runs for a slate ad with no current slate, and used to
    * look up slates by id, their asset types and click targets. Cleared together with slateInfo.
    */
   private SlateResolver           slateResolver         = null;

   /**
    * Each of these four timers is non-null from the moment it is scheduled until it is cancelled.
    * The schedule methods do nothing while the field is non-null, so at most one task of each kind
    * is pending.
    */
   private Timer	cbActiveTimer   = null;
   private Timer	linkedSlateTimer = null;
   private Timer	replayTimer = null;
   private Timer	cbDelayTimer = null;
   /**
    * Fallback number of seconds for cbActiveTimer when the current slate gives no positive control
    * bar interval.
    */
   private int 	cbIntervalSeconds = 5;
   /**
    * Raw pixel values for the control bar. initControlBarMetrics copies one height/spacing pair
    * into controlBarHeight and controlBarSpacing according to the device type.
    */
   private int 	phoneControlBarHeight = 60;
   private int	tabletControlBarHeight = 88;
   private int 	phoneElementSpacing = 6;
   private int	tvElementSpacing = 12;
   /**
    * Zero until initControlBarMetrics runs for a known device type. Used as the height of control
    * bar elements and of region-placed overlays.
    */
   private int	controlBarHeight = 0;
   private int	controlBarSpacing = 0;

   
   /**
    * Set when a REPLAY overlay is clicked. While it is true, showTimersAtTime and showImagesAtTime
    * do nothing. Only resetState clears it.
    */
   boolean          replaying                   = false;
   /**
    * Set by openClickUrl and cleared by resetState and updateControlBarForAd. While it is true,
    * the second-1 timeline event hides the control bar instead of scheduling the delayed toggle.
    */
   boolean          webPageOpened               = false;
   /**
    * Target slate of the flip in progress: written by flipTo and read by onTransitionEffectShown.
    */
   private String      pendingSlateId       = null;
   
   
   /**
    * Ids for the two synthetic control bar elements added by prepareAdInfo: the timer receives
    * timerIdBase (1000) and the clickable image the next value (1001). Both are at or above
    * overlayIdThreshold, so clicks on them go to handleOverlayClick.
    */
   private static int  timerIdBase = 1000;
   private static int  currentTimerId = 0;

   /**
    * MIME types accepted by the player, with the video player's types appended. Stays null if the
    * player returned none or its call threw.
    */
   private List<String> supportedMimeTypes = null;
   
   /**
    * Holds a field-by-field copy of the first non-null player info passed to storePlayerInfo.
    * Later calls do not change it.
    */
   YuMePlayerInfo playerInfo = null;

   ProgressiveDownloadConfig progressiveConfig = null;

   /**
    * View returned when video playback starts. It is handed back to the player once the video
    * player reports STARTED.
    */
   private RelativeLayout videoView = null;

   /**
    * True from the moment a video is started until it completes or is stopped. Pause, resume and
    * stop reach the video player only while this is true.
    */
   boolean videoPlaying = false;

   int overlayCount = 0;

   /**
    * Keys used to look up the pre-ad and post-ad surveys in an ad's survey map, and to tell them
    * apart in onSurveyCompleted.
    */
   private String preAdKey = "pre_ad";
   private String postAdKey = "post_ad";

   public AdPlaybackController(YuMeSDKInterfaceImpl sdkInterface) {
		this.sdkInterface = sdkInterface;
		this.player = sdkInterface.playerInterface;
       

       try {
    	   	// If either MIME-type call throws, the exception is only printed and the list keeps
    	   	// whatever had been assigned before the throw, possibly null. In that case
    	   	// isMimeTypeSupported returns false for every type.
    	   	this.supportedMimeTypes = this.player.YuMePlayer_GetSupportedMimeTypes();
    	    List<String> videoMimeTypes = this.sdkInterface.videoPlayer.YuMeVideoPlayer_GetSupportedMimeTypes();
    	    // The video player's types are appended to the very list object the player returned.
    	    // No merge happens when either list is null.
    	    if ((videoMimeTypes != null) && (this.supportedMimeTypes != null)) {
    	 	   	this.supportedMimeTypes.addAll(videoMimeTypes);
    	    }
       } catch (YuMePlayerException e) {
			e.printStackTrace();
	}

       logSupportedMimeTypes();
   }

   private static YuMeImageRegion toImageRegion(CornerPosition linkType) {
      
       // A null or unmatched position falls through every equality test and yields NONE.
       // addOverlays and prepareAdInfo treat NONE as "no region", which skips the region-specific
       // sizing.
       return (linkType == CornerPosition.TOP_LEFT)     ? YuMeImageRegion.TOP_LEFT :
       (linkType == CornerPosition.TOP_RIGHT)    ? YuMeImageRegion.TOP_RIGHT :
       (linkType ==CornerPosition.BOTTOM_LEFT)  ? YuMeImageRegion.BOTTOM_LEFT :
       (linkType ==CornerPosition.BOTTOM_RIGHT) ? YuMeImageRegion.BOTTOM_RIGHT :
                                YuMeImageRegion.NONE;
   }

   /**
    * Zone overlays and timers both become zone overlays for the player. Buttons/icons, display,
    * control and flip-action kinds become control bar overlays. Any other kind maps to NONE.
    */
   private static YuMeOverlayType toOverlayType(OverlayKind actionType) {
      YuMeOverlayType type = YuMeOverlayType.NONE;

      switch (actionType) {
         case ZONE_OVERLAY:
         case TIMER:
            type =  YuMeOverlayType.ZONE_OVERLAY;
            break;
         case BUTTONS_ICONS:
         case DISPLAY:
         case CONTROL:
         case FLIP_ACTION:
            type =  YuMeOverlayType.CONTROL_BAR_OVERLAY;
            break;
         default:
            type =  YuMeOverlayType.NONE;
            break;
      }
      
      return type;
   }

   /**
    * The preferred URL wins when it is non-empty; otherwise the plain URL is used. A null overlay
    * gives null, and addOverlays then skips that overlay entirely. Slate overlays are passed in
    * here too, so InteractiveOverlay values are ZoneOverlay instances.
    */
   private static String overlayUrl(ZoneOverlay overlay) {
      String url = null;
      if (overlay != null) {
         url = overlay.getPreferredUrl();
         if (!StringUtil.isNotEmpty(url)) {
        	 url = overlay.getUrl();
         }
      }

      return url;
   }

   /**
    * Logs pairs of "{key, zIndex}" joined by ", ". For example, entries 5 with z-index 2 and 7
    * with z-index 0 log as "{5, 2}, {7, 0}" once the trailing separator is dropped. Every value is
    * cast to ZoneOverlay.
    */
   static private void logOverlayZIndex(Map<Integer, ?> elements, boolean bIsUpdated) {

      String zIndexSeq = "";
      for (Map.Entry<Integer, ?> entry : elements.entrySet()) {
         zIndexSeq += "{" + entry.getKey() + ", " + ((ZoneOverlay)(entry.getValue())).getZIndex() + "}, ";
      }

      // Drop the trailing separator, if any
      String mapping = (zIndexSeq.length() >= 2) ? zIndexSeq.substring(0, zIndexSeq.length() -2) : zIndexSeq;
      logger.info("Overlay Id-ZIndex mapping " +  (!bIsUpdated ? "(Received): " : "(Modified): "    ) +
                                  mapping);
   }

   /**
    * @return map containing elements with their z-indexes normalized
    */
   static private Map reindexOverlays(Map origMap, boolean hasSlate)
   {
      // The entries are copied into a list so they can be sorted with OverlayOrderComparator. The
      // new z-indexes are written onto the original overlay objects, and the returned
      // LinkedHashMap keeps the sorted order for addOverlays' loop.
      List entries = new LinkedList(origMap.entrySet());

      // Sort the list
      Collections.sort(entries, new OverlayOrderComparator());
      // Assign sequential z-Index to list entries in sorted order
      int newIndex = 0;
      Map newMap = new LinkedHashMap();
      
      // For slate maps, only ZONE_OVERLAY and TIMER kinds take the next index; other kinds keep
      // their own z-index but are still placed in sorted order. For example, a sorted list [zone,
      // button, timer] gives the zone 0, leaves the button as it was and gives the timer 1. For
      // legacy maps, every overlay gets the next index: 0, 1, 2 and so on.
      for (Object item : entries) {
         Map.Entry entry = (Map.Entry) item;
         InteractiveOverlay ovw = null;
         ZoneOverlay zo = null;
         if (hasSlate) {
             ovw = (InteractiveOverlay) entry.getValue();
         } else {
             zo = (ZoneOverlay) entry.getValue();
         }
         
         if (ovw != null) {
             OverlayKind type = ovw.getKind();
             if ((type == OverlayKind.ZONE_OVERLAY) || (type == OverlayKind.TIMER))
             {         
            	 ovw.setZIndex(newIndex++);
             }
             newMap.put(entry.getKey(), ovw);
         }
         else if (zo != null) {
        	 zo.setZIndex(newIndex++);
             newMap.put(entry.getKey(), zo);
         }
      }

      return newMap;
   }

   /**
    * Several overlays can start or end at the same second, so an event whose time matches an
    * existing absolute event of the current asset is skipped. For example, overlays ending at 10
    * and 10 register a single event at 10. This relies on currentBaseAssetId already naming an
    * asset state; otherwise the event is still added to the ad info but its state is not recorded.
    */
   private void addAbsoluteTimelineEvent(YuMeAdInfo adInfo, int eventTime) {
      
       
       /**
        * Since same absolute event is accounted for multiple overlays, need to check for dups and skip if found
        */
       
       final YuMeTimelineEventType timelineEventType = YuMeTimelineEventType.ABSOLUTE_TIME_IN_SECONDS;
       HashMap<Integer, TimelineEventState> timelineEvents = getTimelineEvents();
       boolean bIsDuplicate = false;
       
       if (timelineEvents != null) {
           for (Map.Entry<Integer, TimelineEventState> elem : timelineEvents.entrySet()) { 
               TimelineEventState state = elem.getValue();
               if (state != null) {
                   YuMeTimelineEvent event = state.event; 
                   // A duplicate must match both the absolute-seconds type and the value.
                   // Percentage events with the same number (for example 50) do not count.
                   if ((event != null) && (event.eEventType == timelineEventType) &&
                       (event.value == eventTime)) {
                       bIsDuplicate = true;
                       break;
                   }
               }
           }
       }
       
       if (!bIsDuplicate) {
           logger.info("Adding Absolute Timeline Event: " + eventTime);

           YuMeTimelineEvent timelineEvent = new YuMeTimelineEvent();
           timelineEvent.eEventType = YuMeTimelineEventType.ABSOLUTE_TIME_IN_SECONDS;
           // The same id is used as the event id sent to the player and as the key in the asset's
           // timeline map. onTimelineEvent looks events up by that key.
           timelineEvent.eventId = ++this.eventIdCounter;
           timelineEvent.value = eventTime;
           
           if (adInfo.timelineEventsList == null) {
               adInfo.timelineEventsList = new ArrayList();
           }       
           adInfo.timelineEventsList.add(timelineEvent);
           
           TimelineEventState state = new TimelineEventState();
           state.event = timelineEvent;
           // fired starts false so the first matching callback acts on it. handleOverlayAction
           // resets it to false for absolute events when the ad is replayed.
           state.fired = false;
           registerTimelineEvent(state, this.eventIdCounter);
       }

   }

   private void addOverlays(YuMeAdInfo adInfo) {
      // Must be either slate or legacy; the last computed end time carries over between overlays
      int prevEndOffset = -1;
      
       // Reads adRequest directly, so startAd or playAd must have stored a request first.
       if (this.adRequest.isSlateAd) {
           if (this.slateInfo != null && this.slateInfo.hasOverlays) {
               Map<Integer, InteractiveOverlay> elements = this.slateInfo.getOverlays();
               if (elements != null) {
                   // Reindexing happens once per slate. The flag stops later prepareAdInfo calls
                   // for the same slate (after a flip back or a replay) from renumbering the
                   // z-indexes again.
                   if (!this.slateInfo.overlaysReindexed) {
                       /**
                        * Reassign zindex after sorting by the key ensuring sequential ascending order
                        */
                       logOverlayZIndex(elements, false);
                       // Only the local variable receives the sorted map; the slate keeps its own
                       // map, but the z-index changes land on the shared overlay objects.
                       elements = reindexOverlays(elements, true);                
                       logOverlayZIndex(elements, true);
                       this.slateInfo.overlaysReindexed = true;
                   }

                   for (Map.Entry<Integer, InteractiveOverlay> entry: elements.entrySet()) {
                       InteractiveOverlay ovw = entry.getValue();
                       if (ovw != null) {
                           String overlaypath = overlayUrl(ovw);
                           if (overlaypath != null) {
                               int startTime = ovw.getStartTime();
                               // For example, a start of 4 and a visible duration of 6 give an end
                               // of 10, which is stored on the overlay for showImagesAtTime and
                               // registered below as a hide event.
                               if ((startTime >= 0) && (ovw.getVisibleDuration() > 0)) {
                                   prevEndOffset = startTime + ovw.getVisibleDuration();
                                   ovw.setEndTime(prevEndOffset);
                               }
                               boolean validTimerUrl = false;

                               OverlayKind eElementType = ovw.getKind();
                               String group = ovw.getGroup();
                           
                               // An overlay counts as a timer if its kind is TIMER, or if it is a
                               // DISPLAY element whose group equals "timer" in any letter case.
                               // Timers go into the timers list, and all other overlays go into
                               // the images list.
                               if ((eElementType == OverlayKind.TIMER) ||
                                                                   (group !=  null && group.equalsIgnoreCase("timer") && eElementType ==  OverlayKind.DISPLAY) ) {     
                                   validTimerUrl = true;                    
                               }

                               if (!validTimerUrl) {
                                   // A calendar or call overlay on a platform that cannot perform
                                   // the operation, or whose capability check throws, is skipped
                                   // with continue. No image and no timeline events are added for
                                   // it.
                                   if (ovw.action == ElementAction.CALENDAR) {
                                       try {
                                           if (!player.YuMePlayer_IsCalendarOperationsSupported()) {
                                               logger.info("Calendar Overlay present but not displayed.");
                                               continue;                                       
                                           }
                                       } 
                                       catch (YuMePlayerException e) {
                                           e.printStackTrace();
                                           continue;                                       
                                       }
                                   }
                                   else if (ovw.action == ElementAction.CALL) {
                                       try {
    
                                           if (!sdkInterface.bspInterface.YuMeBSP_IsCallOperationSupported()) {
                                               logger.info("Call Overlay present but not displayed, Device Type: " + sdkInterface.sessionManager.getDeviceInfo().eType);
                                               continue;                                       
                                           }
                                       } 
                                       catch (YuMeBSPException e) {
                                           e.printStackTrace();
                                           continue;                                       
                                       }
    
                                   }                       
                          
                                   /**
                                    * Treat this as a normal display element 
                                    */
                                   YuMeImageInfo imageInfo = new YuMeImageInfo();
                                   imageInfo.imageID = ovw.id;
                                   imageInfo.imageURL = toLocalFileUrl(overlaypath);
                                   imageInfo.mimeType = ovw.getMimeType();
                                   // Overlays starting at second 0 are shown from the start. All
                                   // others wait for the absolute event registered at their start
                                   // time.
                                   imageInfo.bIsVisibleAtStart = (ovw.getStartTime() == 0);
                                   // A PLAY button starts hidden even at second 0.
                                   // handleOverlayAction shows it when playback is paused.
                                   if (ovw.action == ElementAction.PLAY) {
                                       // Hide the play by default - Will show pause when play is pressed 
                                       imageInfo.bIsVisibleAtStart = false;
                                   }
                                   
                                   imageInfo.widthPercent = ovw.getWidthPercent();
                                   imageInfo.heightPercent = ovw.getHeightPercent();
                                   imageInfo.yPercent = ovw.getYPercent();
                                   imageInfo.xPercent = ovw.getXPercent();
                                   imageInfo.zIndex = ovw.getZIndex();

                                   // A non-empty click-through URL makes the image clickable.
                                   // Otherwise any action other than NONE does, so that buttons
                                   // such as PLAY, FLIP or CLOSEAD report taps.
                                   if (StringUtil.isNotEmpty(ovw.getClickThroughUrl())) {
                                       imageInfo.bIsClickable = true;
                                   }
                                   else {
                                       imageInfo.bIsClickable = (ovw.action != ElementAction.NONE);
                                   }
                                   imageInfo.eRegion = toImageRegion(ovw.region);
                                   // Region-placed overlays sit in a bar, so they get fixed sizes
                                   // instead of using only the percentage layout. The height is
                                   // always controlBarHeight; the width is controlBarHeight unless
                                   // a device-specific value below applies. On a device type not
                                   // listed there, the width stays controlBarHeight.
                                   if(imageInfo.eRegion != YuMeImageRegion.NONE)
                                   {
                                	    imageInfo.positionInRegion = ovw.getPositionInRegion();
                                	    // A FLIP button is also drawn as a zone overlay only when
                                	    // bEnableCBToggle is on.
                                	    imageInfo.bDisplayAlsoAsZoneOverlay = ((ovw.action == ElementAction.FLIP) && this.sdkInterface.adParams.bEnableCBToggle);
                                   
	                                   YuMeImageRegion region = imageInfo.eRegion;
	                                   int	overlayHeight = controlBarHeight;
	                                   
	                                   YuMeDeviceType deviceType = this.sdkInterface.sessionManager.getDeviceInfo().eType;
	                                   
	                                   // TOP_LEFT elements and CLOSEAD buttons take fixed widths
	                                   // per device type, with television and tablet sharing the
	                                   // same values. The region check comes first, so a CLOSEAD
	                                   // button placed TOP_LEFT gets the TOP_LEFT width.
	                                   if (region == YuMeImageRegion.TOP_LEFT) {
	                                	   if (deviceType == YuMeDeviceType.TELEVISION) {
	                                		   overlayHeight = 184;
	                                	   }
	                                	   else if (deviceType == YuMeDeviceType.TABLET) {
	                                		   overlayHeight = 184;	                                	   }
	                                	   else if (deviceType == YuMeDeviceType.PHONE) {
	                                		   overlayHeight = 92;
	                                	   }
	                                   }
	                                   
	                                   else if (ovw.action ==  ElementAction.CLOSEAD) {
	                                	   if (deviceType == YuMeDeviceType.TELEVISION) {
	                                		   overlayHeight = 108;
	                                	   }

	                                	   else if (deviceType == YuMeDeviceType.TABLET) {
	                                		   overlayHeight = 108;
	                                	   }
	                                	   else if (deviceType == YuMeDeviceType.PHONE) {
	                                		   overlayHeight = 54;
	                                	   }
	                                   }
	                                   
	                                   imageInfo.width = overlayHeight;
	                                   imageInfo.height = controlBarHeight;
                                   }
                                   imageInfo.eType = toOverlayType(ovw.getKind());
                                   
                                   if (adInfo.imagesList == null) {
                                       adInfo.imagesList = new ArrayList();
                                   }
                                   
                                   adInfo.imagesList.add(imageInfo);
                                   // Marking the overlay shown stops showImagesAtTime from showing
                                   // it a second time when its start event fires.
                                   if (imageInfo.bIsVisibleAtStart) {
                                	   ovw.shown = true;
                                   }
                                  
                               }
                               else {
                                   // Timers keep no end time, and the validTimerUrl check below
                                   // skips registering an end event for them, so they stay up once
                                   // shown.
                                   ovw.setEndTime(-1);

                                   // Timers
                                   YuMeTimerInfo timerInfo = new YuMeTimerInfo();
                                   timerInfo.timerID = ovw.id;
                                   timerInfo.backgroundImgURL = toLocalFileUrl(overlaypath);
                                   timerInfo.mimeType = ovw.getMimeType();
                                   timerInfo.bIsVisibleAtStart = (ovw.getStartTime() == 0);
                                   // Copied from the base asset duration as prepareAdInfo has set
                                   // it so far (an image slate's duration, raised to at least 1).
                                   // The int is copied, so a later update of the base duration,
                                   // for example from the video player, does not reach this timer.
                                   timerInfo.duration = adInfo.baseAssetDuration;
                                   timerInfo.widthPercent = ovw.getWidthPercent();
                                   timerInfo.heightPercent = ovw.getHeightPercent();
                                   timerInfo.yPercent = ovw.getYPercent();
                                   timerInfo.xPercent = ovw.getXPercent();
                                   timerInfo.zIndex = ovw.getZIndex();
                                   timerInfo.eRegion = toImageRegion(ovw.region);
                                   if (timerInfo.eRegion != YuMeImageRegion.NONE) 
                                   {
                                	   timerInfo.positionInRegion = ovw.getPositionInRegion();
                                	   timerInfo.width = controlBarHeight;
                                	   timerInfo.height = controlBarHeight;
                                   }
                                   timerInfo.eType = toOverlayType(ovw.getKind());
                                   
                                   if (adInfo.timersList == null) {
                                       adInfo.timersList = new ArrayList(); 
                                   }
                                                  
                                   adInfo.timersList.add(timerInfo);
                                   if (timerInfo.bIsVisibleAtStart) {
                                	   ovw.shown = true;
                                   }
                              }

                               
                               // Register start and end events
                               if (startTime > 0) {
                                   addAbsoluteTimelineEvent(adInfo, startTime);
                               }
                               if (!validTimerUrl) {
                                   if (prevEndOffset > 0) {
                                       addAbsoluteTimelineEvent(adInfo, prevEndOffset);
                                   }
                               }
                           }
                       }
                   }
               }
           }
       } else {
           // Zone Overlays, if any
           Map<Integer, ZoneOverlay> elements = null;
           // Legacy ads draw their overlays from the request's overlay group. With no group, or no
           // zone overlays in it, nothing is added.
           OverlayGroup ovg = this.adRequest.overlayGroup;
           if (ovg != null) {
               elements = ovg.getZoneOverlays();
           }
           if (elements != null) {
               // Reindexing is once per overlay group, for the same reason as the slate flag
               // above.
               if (!ovg.reindexed) {
                   /**
                    * Reassign zindex after sorting by the key ensuring sequential ascending order
                    */
                   logOverlayZIndex(elements, false);
                   elements = reindexOverlays(elements, false);
                   logOverlayZIndex(elements, true);

                   ovg.reindexed = true;
               }
               
               for (Map.Entry<Integer, ZoneOverlay> entry : elements.entrySet()) {
            	   ZoneOverlay ovw = entry.getValue();
                   if (ovw != null) {
                       String overlaypath = overlayUrl(ovw);
                       if (overlaypath != null) {
                           int startTime = ovw.getStartTime();
                           if ((startTime >= 0) && (ovw.getVisibleDuration() > 0)) {
                               prevEndOffset = startTime + ovw.getVisibleDuration();
                               ovw.setEndTime(prevEndOffset);
                           }
                           
                           YuMeImageInfo imageInfo = new YuMeImageInfo();
                           imageInfo.imageID = ovw.getId();
                           imageInfo.imageURL = toLocalFileUrl(overlaypath);
                           imageInfo.mimeType = ovw.getMimeType();
                           imageInfo.bIsVisibleAtStart = (ovw.getStartTime() == 0);
                           imageInfo.widthPercent = ovw.getWidthPercent();
                           imageInfo.heightPercent = ovw.getHeightPercent();
                           imageInfo.yPercent = ovw.getYPercent();
                           imageInfo.xPercent = ovw.getXPercent();
                           imageInfo.zIndex = ovw.getZIndex();
                           // Legacy overlays are always zone overlays. They are clickable only
                           // when they carry a click-through URL, which handleOverlayClick opens.
                           imageInfo.eType = YuMeOverlayType.ZONE_OVERLAY;                           
                           imageInfo.bIsClickable = StringUtil.isNotEmpty(ovw.getClickThroughUrl());
                           
                           if (adInfo.imagesList == null) {
                               adInfo.imagesList = new ArrayList();
                           }
                           
                           adInfo.imagesList.add(imageInfo);

                           // Register start and end events
                           if (startTime > 0) {
                               addAbsoluteTimelineEvent(adInfo, startTime);
                           }
                           // Unlike slate timers, every legacy overlay registers the current end
                           // offset, with duplicates filtered by addAbsoluteTimelineEvent.
                           if (prevEndOffset > 0) {
                               addAbsoluteTimelineEvent(adInfo, prevEndOffset);
                           }
                       }                    
                   }
               }
           }               
      }
    }

   /**
    * A click-through URL, when present, is the only URL tracked. Otherwise each non-null
    * click-tracking URL is reported as a CLICK. An overlay with neither reports nothing.
    */
   private static void trackOverlayClick(InteractiveOverlay overlay) {
      if (overlay != null) {
         String clickLink = overlay.getClickThroughUrl();
         if (StringUtil.isNotEmpty(clickLink)) {
             YuMeSDKInterfaceImpl.sessionManager.trackUrl(clickLink, TrackingEvent.CLICK);
         }
         else {
             
             
             ArrayList<String>links = overlay.getClickTrackingUrls();
             if (links != null) {
                 for (int index = 0, n = links.size(); index < n; index++) {
                     clickLink = links.get(index);
                     if (clickLink != null) {
                         YuMeSDKInterfaceImpl.sessionManager.trackUrl(clickLink, TrackingEvent.CLICK);                   
                     }
                 }

             }
         }       
      }
   }

   /**
    * The trailing true is passed on unchanged to the session manager for every event tracked
    * through this helper.
    */
   private static void trackEvent(TrackingEvent eventType, EventTracker adTracker, EventTracker tracker) {
       YuMeSDKInterfaceImpl.sessionManager.trackEvent(eventType, adTracker, tracker, true);
   }

   /**
    * A base-asset swipe (bIsBaseAsset true) flips to the slate's own click slate with the slate's
    * transition. An overlay flips to the overlay's target slate with the overlay's transition.
    * Either way the target is kept in pendingSlateId, because the actual switch happens later in
    * onTransitionEffectShown. This method only pauses, hides the overlays and control bar, and
    * asks for the transition.
    */
   private void flipTo(InteractiveOverlay ovw, boolean bIsBaseAsset) {

       YuMeTransitionEffect transitionEffect;
       if (bIsBaseAsset) {
           // The base-asset path reads slateInfo without a null check, so swipes are only
           // meaningful while a slate is playing.
           trackClickOrSlate(null);
           pendingSlateId = this.slateInfo.getClickSlateId();
           transitionEffect = this.slateInfo.getTransitionEffect();
       }
       else {
           trackClickOrSlate(ovw);
           pendingSlateId = ovw.getTargetSlateId();
           transitionEffect = ovw.getTransitionEffect();
       }

       Slate currentSlate = this.slateInfo;
       if (currentSlate != null) {
           // The control bar activity timer is stopped so it cannot fire while the flip is in
           // progress.
           stopCbTimer();
           // This branch only logs the kind of flip; it does not change what happens next.
           if (currentSlate.assetType == SlateAssetType.VIDEO)
           {
                // Flipping FROM VIDEO cases
                SlateAssetType assetTo = slateResolver.getAssetType(pendingSlateId);
                if (assetTo == SlateAssetType.IMAGE)
                {
                    logger.info("Flipping from VIDEO to IMAGE...");
                }
                else if (assetTo == SlateAssetType.VIDEO)
                {
                    logger.info("Flipping from VIDEO to VIDEO...");
                }
            }
            else if (currentSlate.assetType == SlateAssetType.IMAGE)
            {
                // Flipping FROM IMAGE to VIDEO
                logger.info("Flipping from IMAGE to VIDEO...");
            }
          
           try { 
               // The video player is paused only for video slates, and always before the overlay
               // player, so both stop together.
               if (currentSlate.assetType == SlateAssetType.VIDEO)
               {
                   sdkInterface.videoPlayer.YuMeVideoPlayer_Pause();
               }
               this.player.YuMePlayer_PauseAd();
     
               setZoneOverlaysVisible(false);
               setControlBarVisible(false, true, false);

               // Only the FLIP effect is requested from the player; any other value is just
               // logged.
               if (transitionEffect == YuMeTransitionEffect.FLIP) 
               {                 
                   logger.info("Showing Transition Effect: " + transitionEffect);
                   player.YuMePlayer_ShowTransitionEffect(transitionEffect);
               }
               else {
                   logger.info("Transition Effect Not set.");
               }
           }
           catch (YuMePlayerException e) {
               e.printStackTrace();
           }
       }

   }

   /**
    * Keeps the PLAY and PAUSE buttons consistent with the new state and then acts on playback. For
    * example, after a PAUSE tap, every PLAY button is shown, every PAUSE button is hidden, and the
    * video (if playing) and the player are paused. Only slate ads with overlays are handled; other
    * ads ignore the call.
    */
   private void handleOverlayAction(ElementAction actionType) {

       if (this.adRequest.isSlateAd && (this.slateInfo != null) && (this.slateInfo.hasOverlays)) {
           HashMap<Integer, InteractiveOverlay> overlays = this.slateInfo.getOverlays();
           if (overlays != null) {
               for (Map.Entry<Integer, InteractiveOverlay> entry : overlays.entrySet()) {
                   InteractiveOverlay overlay = entry.getValue();

                   if (overlay != null) {

                       if (overlay.action == ElementAction.PLAY) {

                           try {
                               // REPLAY hides PLAY buttons like PLAY does, because playback will
                               // run again.
                               if ((actionType == ElementAction.REPLAY) || (actionType == ElementAction.PLAY)) {
                                   // Playing, so hide the play button
                                   player.YuMePlayer_HideImage(overlay.id);
                               }
                               else if (actionType == ElementAction.PAUSE) {
                                   // Paused, so show the play button
                                   player.YuMePlayer_ShowImage(overlay.id);
                               }                    
                           } catch (YuMePlayerException e) {
                               e.printStackTrace();
                           }
                       }
                       if (overlay.action == ElementAction.PAUSE) {
                           try { 
                               if (actionType == ElementAction.PLAY) {
                                   // Current action is PLAY so transition to PAUSE so show pause                   
                                   player.YuMePlayer_ShowImage(overlay.id);
                               }
                               else if (actionType == ElementAction.PAUSE) {
                                   // Current action is PAUSE so transition to PLAY so hide pause
                                    player.YuMePlayer_HideImage(overlay.id);
                               }                    
                           } catch (YuMePlayerException e) {
                               e.printStackTrace();
                           }
                       }
                       // On replay, every overlay is hidden and its shown/hidden flags are
                       // cleared, so the absolute events can show and hide it again on the second
                       // run.
                       if (actionType == ElementAction.REPLAY) {
                           overlay.shown = false;
                           overlay.hidden = false;
                          
                           try {
                               player.YuMePlayer_HideImage(overlay.id);
                           } catch (YuMePlayerException e) {
                               e.printStackTrace();
                           }
                       }     
                   }
               }
               
               // Clearing the reported intervals lets the countdown be shown again for each
               // second, and clearing fired on absolute events lets overlays reappear. Percentage
               // events keep their fired flags, so quartile tracking is not reported twice. The
               // actual restart is left to ReplayTask, which runs 100 ms later.
               if (actionType == ElementAction.REPLAY) {  
                   // Clear reported countdown intervals
                   AssetState assetState = getAssetState(this.currentBaseAssetId);
                   assetState.reportedIntervals = null;
                           
                   // Clear previous Absolute Events
                   HashMap<Integer, TimelineEventState> timelineEvents = getTimelineEvents();
                   if (timelineEvents != null) {
                       for (Map.Entry<Integer, TimelineEventState> elem : timelineEvents.entrySet()) { 
                           TimelineEventState state = elem.getValue();
                           if (state != null) {
                               YuMeTimelineEvent timelineEvent = state.event;
                               if (timelineEvent != null && timelineEvent.eEventType == YuMeTimelineEventType.ABSOLUTE_TIME_IN_SECONDS) {
                                   state.fired = false;
                               }
                           }
                       }
                   }

                   scheduleReplayTask();
               }
               else if (actionType == ElementAction.PLAY) {
                   try {
                       // The video player is resumed only if a video is running, and before the
                       // overlay player resumes. The PAUSE branch below uses the same order.
                       if (videoPlaying) {
                           sdkInterface.videoPlayer.YuMeVideoPlayer_Resume();
                       }

                       player.YuMePlayer_ResumeAd();
                   } catch (YuMePlayerException e) {
                       e.printStackTrace();
                   }
               }
               else if (actionType == ElementAction.PAUSE) {
                   try {
                       if (videoPlaying) {
                           sdkInterface.videoPlayer.YuMeVideoPlayer_Pause();
                       }
    
                       player.YuMePlayer_PauseAd();
                   } catch (YuMePlayerException e) {
                       e.printStackTrace();
                   }
               }
           }
       }
   }
   
   private boolean isVideoBaseAsset() {
       YuMeAdInfo adInfo = getCurrentAdInfo();
       // False when there is no current asset state, for example right after resetState.
       return ((adInfo != null) && (adInfo.eBaseAssetType == YuMeAssetType.VIDEO));
   }
   
   /**
    * Shows another base asset without a full restart. With adInfo null the player is told to
    * switch back to an asset it already knows, and a video is resumed. With adInfo given, a new
    * video is started from a local path when the URL points to a cached file, or from the URL
    * otherwise. The last argument tells the player whether it drives playback itself, which is the
    * case for image assets.
    */
   private void showLinkedAd(int baseAssetId, YuMeAdInfo adInfo) {
       
       final boolean bIsVideo = isVideoBaseAsset();
       logger.info("Showing Linked Ad (Flip), BaseAssetId: " + baseAssetId + ", adInfo: " + adInfo);
       try
       {
           player.YuMePlayer_ShowLinkedAd(baseAssetId, adInfo, !bIsVideo);
           if (bIsVideo)
           {
              if (adInfo == null)
              {
                  sdkInterface.videoPlayer.YuMeVideoPlayer_Resume();
              }
              else {
                  String localPath = adInfo.baseAssetUrl;
                  boolean bIsLocalFile = StringUtil.isLocalFile(adInfo.baseAssetUrl);
                  if (bIsLocalFile)
                  {
                      localPath = StringUtil.toFilePath(adInfo.baseAssetUrl);
                  }
                  // The returned view is kept so onVideoStatus can pass it to the player once the
                  // video reports STARTED. startVideoStartTimer polls until then.
                  this.videoView = sdkInterface.videoPlayer.YuMeVideoPlayer_Start(localPath, bIsLocalFile, this.sdkInterface);
                  this.videoPlaying = true;
              
                  startVideoStartTimer();
              }
           }
       } catch (YuMePlayerException e) {
           e.printStackTrace();
       }    
   }
   
   /**
    * Keyed by the ad info's base asset id, so preparing the same asset again replaces its earlier
    * state, including its timeline events and flags.
    */
   private void addAssetState(YuMeAdInfo adInfo){
      AssetState state = new AssetState();
      state.adInfo = adInfo;
      ensureAssetStates();
      assetStates.put(adInfo.baseAssetID, state);
   }
   
   /**
    * Events always go to the current base asset. If that asset has no state yet, the event state
    * is dropped without notice, so prepareAdInfo calls addAssetState before any events are added.
    */
   private void registerTimelineEvent(TimelineEventState state, int eventId) {
      ensureAssetStates();
      AssetState assetState = getAssetState(currentBaseAssetId);
      if(assetState != null) {         
         if (assetState.timelineEvents == null) {
            assetState.timelineEvents = new HashMap<Integer, TimelineEventState>();
         }

         assetState.timelineEvents.put(eventId, state);
      }
   }
   
   private AssetState getAssetState(int baseAssetId){
       AssetState asset = null;
       if(assetStates != null)
           asset = assetStates.get(baseAssetId);
       return asset;
   }
   
   /**
    * Handles a tap on an overlay id (100 or more). The id is first looked up in the current images
    * list: a known non-clickable image is ignored, while an unknown id, such as a timer, proceeds.
    * Slate ads then act on the overlay's action. Legacy ads either open the ad's click URL
    * (control bar layout) or the tapped zone overlay's own click-through URL.
    */
   private void handleOverlayClick(int overlayId) {

       AdData currentAd = this.adRequest;
       if (currentAd != null) {

          YuMeAdInfo adInfo = getCurrentAdInfo();
          YuMeImageInfo imageInfo = null;

          if ((adInfo != null) && (adInfo.imagesList != null)) {
              for (int index = 0, n = adInfo.imagesList.size(); index < n; index++) {
                  YuMeImageInfo image = adInfo.imagesList.get(index);
                  if (image != null && (image.imageID == overlayId)) {
                      imageInfo = image;
                      break;
                  }
              }
          }
          if ((imageInfo != null) && !imageInfo.bIsClickable) {
              logger.debug("Ignoring Overlay Click Event as it is not Clickable, Asset Id: " + overlayId);
          }
          else {
              if (currentAd.isSlateAd) {
                  if (this.slateInfo != null) {
                      InteractiveOverlay overlay = SlateResolver.findOverlay(this.slateInfo, overlayId);
                      if (overlay != null) {
                          if (overlay.action == ElementAction.GOTOURL) {
                              String clickLink = overlay.getClickThroughUrl();
                              if (StringUtil.isNotEmpty(clickLink)) {
                                  // The control bar is hidden before the browser opens.
                                  // updateControlBarForAd restores it later.
                                  if (this.slateInfo.hasControlBar) {
                                      setControlBarVisible(false, false, false);
                                  }
                                  openClickUrl(clickLink, null, YuMeClickType.NONE);
                              }
                          }
                          else if (overlay.action == ElementAction.LINKTOSLATE) {
                              // Everything tied to the current slate (timers, the video when the
                              // slate is a video, the overlay player) is stopped before the linked
                              // slate is scheduled. The switch itself happens 100 ms later through
                              // LinkedSlateTask.
                              trackOverlayClick(overlay);
                              String slateId = overlay.getTargetSlateId();
                              if (StringUtil.isNotEmpty(slateId)) {
                                  // Stop the current slate and play the linked one
                                  stopAllTimers();
                                  if ((this.slateInfo != null) && (this.slateInfo.assetType == SlateAssetType.VIDEO)) {
                                      stopVideoPlayer();
                                  }
      
                                  stopImagePlayer();
                                  scheduleLinkedSlate(slateId);
                              }
                          }
                          else if (overlay.action == ElementAction.FLIP) {
                              flipTo(overlay, false);
                          }
                          else if (overlay.action == ElementAction.CALL) {
      
                              trackOverlayClick(overlay);
                              String phoneNumber = overlay.getPhoneNumber();
                              if (StringUtil.isNotEmpty(phoneNumber)) {
      
                                  logger.info("Calling " + phoneNumber + "...");
                                  // The ad is stopped and all state cleared before dialing. The
                                  // host is then told that playback was interrupted, whether or
                                  // not the call could be placed. The number is trimmed and
                                  // prefixed with "tel:".
                                  stopAndReset();                    
      
                                  try {
                                      sdkInterface.bspInterface.YuMeBSP_MakeCall("tel:" + phoneNumber.trim());
                                  } catch (YuMeBSPException e) {
                                      e.printStackTrace();
                                  }
                                  
                                  PlaybackReporter.notifyStatus(YuMePlaybackStatus.INTERRUPTED);
                              }
                              else {
                                  logger.error("Invalid Phone Number.");
                              }
      
                          }    
                          else if (overlay.action == ElementAction.CLOSEAD) {
                              // Skipping stops both players, clears everything including the
                              // survey, and reports INTERRUPTED instead of COMPLETED.
                              logger.info("Skipping Ad...");
                              trackOverlayClick(overlay);
                              stopAndReset();
                              PlaybackReporter.notifyStatus(YuMePlaybackStatus.INTERRUPTED);
      
                          }    
                          else if (overlay.action == ElementAction.CALENDAR) {
                              logger.info("Performing Calendar Operation...");
                          
                              String url = overlay.getClickThroughUrl();
                              if (StringUtil.isNotEmpty(url)) {                  
                                  try {
                                      // The click-through URL of a calendar overlay is an ICS
                                      // location, which is handed to the player to add the event.
                                      player.YuMePlayer_AddEventToCalendar(url);
                                  } catch (YuMePlayerException e) {
                                      e.printStackTrace();
                                  }
                              }
                              else {
                                  logger.error("Invalid ICS Url received in Playlist.");
                              }
                          }
                          else if (overlay.action == ElementAction.REPLAY) {
                              trackOverlayClick(overlay);
                              stopCbTimer();
                         
                              // replaying is set before handleOverlayAction so that timeline
                              // callbacks arriving before the restart do not show or hide
                              // overlays. It stays true until resetState runs.
                              replaying = true;
                             
                              handleOverlayAction(overlay.action);
                          }
                          else if (overlay.action == ElementAction.PLAY) {
                              trackOverlayClick(overlay);
                              handleOverlayAction(overlay.action);
                          }
                          else if (overlay.action == ElementAction.PAUSE) {
                              trackOverlayClick(overlay);
                              handleOverlayAction(overlay.action);
                          }
                          else {
                              logger.info("Unknown Overlay Type.");
                          }               
                      }
                  }
              }
              else {
              
                  // In the legacy control bar layout, any overlay tap, including the synthetic
                  // image with id 1001, opens the ad's own click URL instead of the tapped
                  // element's URL.
                  if ((currentAd.details != null) && currentAd.details.showControlBar) {
                      // Open Click and send tracking event
                      if (currentAd.tracker != null) {
                          String clickLink = currentAd.tracker.getClickUrl();
                          if (StringUtil.isNotEmpty(clickLink)) {
                              setControlBarVisible(false, false, false);
                              openClickUrl(clickLink, null, YuMeClickType.NONE);
                          }
                      }
                  }
                  else {
                      // Open Click only for the overlay
                      Map<Integer, ZoneOverlay> elements = null;
                      OverlayGroup ovg = currentAd.overlayGroup;
                      if (ovg != null) {
                          elements = ovg.getZoneOverlays();
                      }
                      if (elements != null) {
                          // Every zone overlay with the tapped id is checked. Overlays without a
                          // click-through URL do nothing.
                          for (Map.Entry<Integer, ZoneOverlay> elem : elements.entrySet()) { 
                              ZoneOverlay overlay = elem.getValue(); 
                              if ((overlay != null) && (overlay.getId() == overlayId)) {
                                  String clickUrl = overlay.getClickThroughUrl();
                                  if (StringUtil.isNotEmpty(clickUrl)) {
                                      openClickUrl(clickUrl, null, YuMeClickType.NONE);
                                  }
                              }
                          } 
                      }
                  }
              }
          }
       }          
   }

   /**
    * Returns null when there is no state for currentBaseAssetId, for example after resetState or
    * before prepareAdInfo.
    */
   private YuMeAdInfo getCurrentAdInfo() {
      AssetState assetState = getAssetState(currentBaseAssetId);
      return (assetState != null)? assetState.adInfo : null;
   }
   
   
   private HashMap<Integer, TimelineEventState> getTimelineEvents(){
      AssetState assetState = getAssetState(currentBaseAssetId);
      return (assetState != null)? assetState.timelineEvents : null;
   }
   
   private void ensureAssetStates() {
      if(assetStates == null) {
         assetStates = new HashMap<Integer, AssetState>();
      }
   }

   /**
    * Joins the types with ", " and no trailing separator. For example, ["video/mp4", "image/png"]
    * logs as "Mime Types supported by Player: video/mp4, image/png".
    */
   private void logSupportedMimeTypes() {
       if (this.supportedMimeTypes == null) {
           logger.error("Mime Types supported by Player: NONE.");
       }
       else {
           final int count = this.supportedMimeTypes.size();
           String mimeTypes = "Mime Types supported by Player: ";
           for (int index = 0; index < count; index++) {
               mimeTypes += this.supportedMimeTypes.get(index);
               if (index < (count - 1))
               {
                   mimeTypes += ", ";
               }
           }

           logger.info(mimeTypes);
       }
   }

   /**
    * A survey starts only when the survey interface exists and the ad carries a survey under this
    * key. The result of start is returned, so false (no survey, or it did not start) tells the
    * caller to carry on as if there were no survey. The controller is reused if one already
    * exists, with the new ad data set on it.
    */
   private boolean tryStartSurvey(AdData adData, String surveyKey) {
       if ((YuMeSDKInterfaceImpl.surveyInterface != null) && (adData.surveys != null)) {
           if (adData.surveys.get(surveyKey) != null) {
               if (this.survey == null) {
                   this.survey = new SurveyController();
               }
               this.survey.setAdData(adData);
               return this.survey.start(surveyKey);
           }
           logger.info("No Survey Received in the Playlist: " + surveyKey);
       }
       return false;
   }

   /**
    * Notifies first and then clears everything, including the slate and resolver.
    */
   private void finishWithStatus(YuMePlaybackStatus stat) {
       PlaybackReporter.notifyStatus(stat);
       resetState(true);                        
   }

   /**
    * A null slate id makes prepareAdInfo begin at the resolver's start slate (or keep the current
    * slate). On failure, state is cleared before FAILED is reported. On success, only the asset
    * prefetcher is started here, and the actual playback begins in startPlayback.
    */
   private void startAd(AdData adRequest) {
       this.adRequest = adRequest;

       /**
        * Prepare Ad Info and make a request to the player
        */
       boolean isSuccess = prepareAdInfo(null);
       if (!isSuccess) {
           resetState(true );                         
           PlaybackReporter.notifyStatus(YuMePlaybackStatus.FAILED);
       }
       else {
           YuMeSDKInterfaceImpl.assetPrefetcher.start();
       }
   }

   /**
    * Slate ads report quartiles against the current slate's click tracker, and legacy ads against
    * the request's tracker. For slate ads this needs slateInfo to be set.
    */
   private EventTracker getActiveClickTracking() {
	      return ((!this.adRequest.isSlateAd) ? this.adRequest.tracker : this.slateInfo.clickTracker);
	   }

	   /**
	    * Polls every second through VideoStartTask from the moment a video is started, until
	    * onVideoStatus sees STARTED or FAILED, or stopAllTimers runs.
	    */
	   private Timer	videoStartTimer = null;

   /**
    * The id reported for the swipe is used as a base asset id. A swipe is ignored when the asset's
    * state says it is not swipable or play has not started (the 0% event sets that flag). With no
    * state found, the flip goes ahead.
    */
   final void handleBaseAssetSwipe(int overlayId) {

       int assetId = overlayId;
       AssetState assetState = getAssetState(assetId);
       if(assetState != null) {
          if(!assetState.swipable) {
             logger.debug("Ignoring Base Asset Swipe Event as it is not Swipable, Asset Id: " + assetId);
             return;
          }
          else {
             if (!assetState.playStarted) {
                logger.debug("Ignoring Base Asset Swipe Event received before play start, Asset Id: " + assetId);
                return;
             }
          }
       }

       flipTo(null, true);
   }

   /**
    * An overlay's own click tracking is used when an overlay is given. Otherwise the current
    * slate's click tracker is used: its click URL is tracked directly when present, and a generic
    * CLICK event is tracked through the tracker when it is not.
    */
   private void trackClickOrSlate(InteractiveOverlay overlay) {
	   if (overlay != null) {
		   trackOverlayClick(overlay);
		   
	   }
	   else 
	   {
		   if (this.slateInfo != null) {
			   EventTracker eventTracker = this.slateInfo.clickTracker;
			   if (eventTracker != null) {
				   String clickUrl = eventTracker.getClickUrl();
				   if (StringUtil.isNotEmpty(clickUrl))
				   {
					   YuMeSDKInterfaceImpl.sessionManager.trackUrl(clickUrl, TrackingEvent.CLICK);
				   }
				   else
				   {
					   trackEvent(TrackingEvent.CLICK, null, eventTracker);
				   }
			   }
		   }
	   }
   }

   
   /**
    * Builds the ad info for the base asset and registers its state. The legacy path chooses a URL
    * from the request or its catalog. The slate path creates the resolver on the first call,
    * switches to slateId on later calls, and keeps the current slate when slateId is null. It
    * returns false when no non-empty base URL is found, and in that case clears slateInfo and the
    * resolver.
    */
   private boolean prepareAdInfo(String slateId) {

           YuMeAdInfo mainAdInfo = new YuMeAdInfo();
           boolean isSuccess = false;
           String baseUrl = null;
           
           if (!this.adRequest.isSlateAd) { // legacy path
               baseUrl = this.adRequest.assetUrl;
               // With no explicit asset URL, the catalog chooses one: an image for an image
               // fallback or image ad, and a video otherwise. An explicit URL is instead mapped
               // through the catalog by resolveAssetUrl.
               if (!StringUtil.isNotEmpty(baseUrl)) { 
                   boolean effectiveIsVideo = false;
                   if (this.adRequest.isImageFallback) {
                       baseUrl = YuMeSDKInterfaceImpl.assetSelector.selectImageUrl(this.adRequest.catalog, null);
                   }
                   else {
                       effectiveIsVideo = !this.adRequest.isImageAd;
                       if (effectiveIsVideo) {
                           baseUrl = YuMeSDKInterfaceImpl.assetSelector.selectVideoUrl(this.adRequest.catalog, null);
                       }
                       else {
                           baseUrl = YuMeSDKInterfaceImpl.assetSelector.selectImageUrl(this.adRequest.catalog, null);
                       }
                   }
               }
               else {
                   baseUrl = resolveAssetUrl(baseUrl);
               }
           }
           else {
               if (this.adRequest.slates != null) {      
                   
                   
                   // The resolver is created only when no slate is current, so flips and linked
                   // slates within one ad reuse the same resolver and its slates.
                   if (this.slateInfo == null) {
                       this.slateResolver = new SlateResolver();
                       this.slateResolver.load(this.adRequest);
                       this.slateInfo = this.slateResolver.getStartSlate();
                   }
                   else
                   {
                      if(slateId != null) {
                         this.slateInfo = this.slateResolver.getSlate(slateId);
                      }
                   }
                   if (this.slateInfo != null) {                            
                       baseUrl = this.slateInfo.baseAssetUrl;
                   }
                   
                   // Only video slate URLs are resolved through the slate's catalog; image slate
                   // URLs are used as given.
                   if ((this.slateInfo != null) && (this.slateInfo.assetType == SlateAssetType.VIDEO)) {
                       baseUrl = resolveAssetUrl(baseUrl);
                   }

               }
           }

           
           if (StringUtil.isNotEmpty(baseUrl)) {
               isSuccess = true;
           }
           else {
               this.slateInfo = null;
               this.slateResolver = null;
             
               isSuccess = false;
           }

           if (isSuccess) {
               
               mainAdInfo.baseAssetUrl = toLocalFileUrl(baseUrl);
               
               AssetCatalog catalogToUse = null;
               if (!this.adRequest.isSlateAd) {
                   catalogToUse = this.adRequest.catalog;              
               }
               else if (this.slateInfo != null) {
                   catalogToUse = this.slateInfo.assetCatalog;
               }
               if (catalogToUse != null) {
                   MediaInfo mediaInfo = catalogToUse.getMediaInfo(baseUrl);
                   if (mediaInfo != null) {
                       YuMeMetaData metaDataNode = new YuMeMetaData();
                       metaDataNode.mimeType = mediaInfo.getMimeType();
                       metaDataNode.bitrate = mediaInfo.getBitrate();
                       
                       if (StringUtil.isLocalFile(mainAdInfo.baseAssetUrl)) 
                       {
                           metaDataNode.ePlayMode = YuMePlayMode.LOCAL_FILE;
                       }
                       else {
                           boolean bStreaming = ((mainAdInfo.baseAssetUrl != null) ? (mainAdInfo.baseAssetUrl.contains("http://") || mainAdInfo.baseAssetUrl.contains("https://")) : false);
                           if (bStreaming)
                           {
                               metaDataNode.ePlayMode = YuMePlayMode.PROGRESSIVE;
                           }
                       }

                       metaDataNode.width = mediaInfo.getWidth();
                       metaDataNode.height = mediaInfo.getHeight();
                       metaDataNode.bIsScalable = mediaInfo.isScalable();
                       metaDataNode.bMaintainAspectRatio = mediaInfo.isMaintainAspectRatio();
                       
                       mainAdInfo.baseAssetMetaData = metaDataNode;
                   }
               }
               if (!this.adRequest.isSlateAd) {
	               if (this.adRequest.isImageFallback || this.adRequest.isImageAd) {
	                   mainAdInfo.eBaseAssetType = YuMeAssetType.IMAGE;
	               }    
	               else {
	                   mainAdInfo.eBaseAssetType = YuMeAssetType.VIDEO;
	               }
	
	               // currentBaseAssetId is set and the state is stored before
	               // addPercentageTimelineEvents runs, because registerTimelineEvent files events
	               // under the current asset and drops them when no state exists.
	               mainAdInfo.baseAssetID = this.adRequest.baseAssetId;
	               this.currentBaseAssetId = mainAdInfo.baseAssetID;
	               addAssetState(mainAdInfo);
	               
	               // Only image assets take a duration from the ad details; a video's duration
	               // comes later from the video player.
	               if ((mainAdInfo.eBaseAssetType == YuMeAssetType.IMAGE) && (this.adRequest.details != null)) {
	                   mainAdInfo.baseAssetDuration = this.adRequest.details.getDisplayDuration();
	               }
	               
	               EventTracker tracker = this.adRequest.tracker;    
	               if (tracker != null) {
	                   mainAdInfo.bIsBaseAssetClickable = StringUtil.isNotEmpty(tracker.getClickUrl());
	                   addPercentageTimelineEvents(mainAdInfo, tracker);
	               }
               }
               else 
               {
            	   if (this.slateInfo != null) 
            	   {
            		   if (this.slateInfo.assetType == SlateAssetType.IMAGE)
            		   {
	                       mainAdInfo.eBaseAssetType = YuMeAssetType.IMAGE;
	                   }
	                   else if (this.slateInfo.assetType == SlateAssetType.VIDEO) {
	                       mainAdInfo.eBaseAssetType = YuMeAssetType.VIDEO; 
	                   }
	                   
	                   mainAdInfo.baseAssetID = this.slateInfo.assetId;
	                   if (mainAdInfo.eBaseAssetType == YuMeAssetType.IMAGE) {
	                	   mainAdInfo.baseAssetDuration = this.slateInfo.getDuration();
	                   }
	                   // A slate's base asset is clickable when the slate says so, or when the
	                   // resolver knows a slate that the click leads to.
	                   mainAdInfo.bIsBaseAssetClickable = (this.slateInfo.baseAssetClickable || this.slateResolver.getClickTarget(this.slateInfo.getName()) != null);
	                   mainAdInfo.bIsBaseAssetSwipable = this.slateInfo.baseAssetSwipable;
	                   
	                   this.currentBaseAssetId = mainAdInfo.baseAssetID;
	                   addAssetState(mainAdInfo);
	
	                   // Add percentage tracking for the base asset
	                   addPercentageTimelineEvents(mainAdInfo, this.slateInfo.clickTracker);
            	   }
               }
               
               // For example, a video slate or an image with no display duration gets 1 here.
               // Timers created in addOverlays below copy this value.
               if (mainAdInfo.baseAssetDuration == 0) {
                   // Override zero duration for receiving Timeline events on the base asset
                   mainAdInfo.baseAssetDuration = 1;
               }
           }    
           
           if (!isSuccess) {
               logger.error("Error setting Base Asset Info.");
           }
           else {

               // The countdown timer is added for legacy image fallbacks and for clickable slates.
               // It has no background, fixed bottom-left placement, -1 for every percentage and
               // position, and runs for the base asset duration.
               if ((!this.adRequest.isSlateAd && this.adRequest.isImageFallback) || ((this.slateInfo != null) && this.slateInfo.baseAssetClickable)) {
                   // Countdown timer for the base asset
                   YuMeTimerInfo timerInfo = new YuMeTimerInfo();
                   timerInfo.backgroundImgURL = null;
                   timerInfo.bIsVisibleAtStart = true;
                   timerInfo.duration = mainAdInfo.baseAssetDuration;
                   timerInfo.heightPercent = -1;
                   timerInfo.widthPercent = -1;
                   timerInfo.xPercent = -1;
                   timerInfo.yPercent = -1;
                   timerInfo.eRegion = YuMeImageRegion.BOTTOM_LEFT;
                   timerInfo.positionInRegion = -1;
                   timerInfo.zIndex = -1;
                   timerInfo.eType = YuMeOverlayType.NONE;

            	   if (mainAdInfo.timersList == null)
            	   {
            		   mainAdInfo.timersList = new ArrayList<YuMeTimerInfo>();
            	   }
            	   
            	   mainAdInfo.timersList.add(timerInfo);
               }
               
               // The control bar layout applies only when the request's details ask for it. In
               // that case a synthetic timer and a clickable image are added instead of the ad's
               // own overlays, and addOverlays is not called.
               final boolean specialCase = (this.adRequest.details != null) && this.adRequest.details.showControlBar;
               if (specialCase) {
                   // The id counter restarts at timerIdBase on every preparation, so the synthetic
                   // timer is always 1000 and the image always 1001.
                   currentTimerId = timerIdBase;

                   // Add a Bottom Left Element
                   YuMeTimerInfo timerInfo = new YuMeTimerInfo();
                   timerInfo.timerID = currentTimerId;
                   timerInfo.backgroundImgURL = null;
                   timerInfo.mimeType = "image/png";
                   timerInfo.bIsVisibleAtStart = true;
                   timerInfo.duration = -1;
                   timerInfo.widthPercent = 0;
                   timerInfo.heightPercent = 0;
                   timerInfo.yPercent = 0;
                   timerInfo.xPercent = 0;
                   timerInfo.zIndex = 0;
                   timerInfo.eRegion = YuMeImageRegion.BOTTOM_LEFT;
                   timerInfo.positionInRegion = 1;
                   timerInfo.width = controlBarHeight;
                   timerInfo.height = controlBarHeight;
                   timerInfo.eType = YuMeOverlayType.CONTROL_BAR_OVERLAY;

            	   if (mainAdInfo.timersList == null)
            	   {
            		   mainAdInfo.timersList = new ArrayList<YuMeTimerInfo>();
            	   }
            	   
            	   mainAdInfo.timersList.add(timerInfo);

                   // Add a Top Right clickable element
                   YuMeImageInfo imageInfo = new YuMeImageInfo();
                   imageInfo.imageID = ++currentTimerId;
                   imageInfo.imageURL = null;
                   imageInfo.mimeType = "image/png";
                   imageInfo.bIsVisibleAtStart = true;
                   imageInfo.widthPercent = 0;
                   imageInfo.heightPercent = 0;
                   imageInfo.yPercent = 0;
                   imageInfo.xPercent = 0;
                   imageInfo.zIndex = 0;
                   imageInfo.bIsClickable = true;
                   imageInfo.eRegion = YuMeImageRegion.TOP_RIGHT;
                   imageInfo.positionInRegion = 3;
                   imageInfo.bDisplayAlsoAsZoneOverlay = false;
                   imageInfo.width = 152;
                   imageInfo.height = controlBarHeight;
                   imageInfo.eType = YuMeOverlayType.CONTROL_BAR_OVERLAY;


            	   if (mainAdInfo.imagesList == null)
            	   {
            		   mainAdInfo.imagesList = new ArrayList<YuMeImageInfo>();
            	   }
            	   
            	   mainAdInfo.imagesList.add(imageInfo);
               }
               else {                  
                   // Overlays and timers
                   addOverlays(mainAdInfo);                           
               }

               /**
                * Register timeline event so that client will continue getting callbacks
                */
    		   if (mainAdInfo.timersList != null) 
               {
                   // onTimelineEvent updates the countdown only when this interval is not -1 and a
                   // timers list exists. Ads without timers therefore get no countdown.
                   mainAdInfo.timelineEventInterval = 1;
               }
    		   
               // The control bar is shown in the legacy control bar layout, or when the current
               // slate declares one.
               boolean showControlBar = specialCase;
               if ((this.slateInfo == null)) {
                   showControlBar = specialCase;
               }
               else {
                   if (!showControlBar) {
                       showControlBar = this.slateInfo.hasControlBar;
                   }
               }

               if (showControlBar) {
            	   YuMeControlBarInfo controlBarInfo = new YuMeControlBarInfo();
                   controlBarInfo.bIsVisibleAtStart = true;
                   controlBarInfo.height = controlBarHeight;
                   controlBarInfo.elementSpacing = controlBarSpacing;
                   mainAdInfo.controlBarInfo = controlBarInfo;

            	   // With bEnableCBToggle on, an absolute event at second 1 is registered so that
            	   // onTimelineEvent can start the toggle delay. The base asset is made clickable
            	   // so a tap can bring the bar back through handleBaseAssetClick.
            	   if (sdkInterface.adParams.bEnableCBToggle) {
            		   // Register event to get callback when CB should be shown
            		   addAbsoluteTimelineEvent(mainAdInfo, 1);
            	   }

            	   if (sdkInterface.adParams.bEnableCBToggle) {
            		   mainAdInfo.bIsBaseAssetClickable = true;
            	   }
               }

               // Both success paths above called addAssetState for currentBaseAssetId, so the
               // state is found here. Its clickable and swipable flags gate handleBaseAssetClick
               // and handleBaseAssetSwipe.
               AssetState assetState = getAssetState(this.currentBaseAssetId);
               assetState.clickable = mainAdInfo.bIsBaseAssetClickable;
               assetState.swipable = mainAdInfo.bIsBaseAssetSwipable;
 
               // Orientation
               YuMeOrientation orientation = YuMeOrientation.NONE;
               // The orientation is passed only when bOverrideOrientation is set; otherwise NONE
               // is sent. The legacy branch reads details.orientation directly.
               if (sdkInterface.adParams.bOverrideOrientation) {
	               if (!this.adRequest.isSlateAd) {
	                   orientation = this.adRequest.details.orientation;
	               }
	               else {
	            	   if (this.slateInfo != null) {
	            		   orientation = this.slateInfo.assetOrientation;
	            	   }
	               }
               }
               
               mainAdInfo.eBaseAssetOrientation = orientation;
           }
           return isSuccess;
       }

   
   /**
    * Completes a flip started in flipTo, once the transition has been shown. Video to video
    * restarts the whole pipeline with the pending slate 100 ms later. With only one prepared
    * asset, the pending slate is prepared as a second asset and shown. Otherwise both are already
    * prepared and the player just switches back. For example, image slate A flipping to video B
    * prepares B, and flipping from B back to A then takes the last branch.
    */
   final void onTransitionEffectShown()
   {
       logger.info("Transition Effect Shown.");

       final Slate currentSlate = this.slateInfo;
       if (currentSlate == null)
       {
           logger.error("currentSlateInfo is NULL.");
       }
       else {
           // pendingSlateId is looked up through the resolver, so a flip must have set it first.
           if ((currentSlate.assetType == SlateAssetType.VIDEO) && (slateResolver.getAssetType(pendingSlateId) == SlateAssetType.VIDEO))
           {
                /**
                 * Take this case of ENDING current base asset first and then showing the linked asset
                 */
               stopAllTimers();
               stopVideoPlayer();  
               stopImagePlayer();
               scheduleLinkedSlate(pendingSlateId);
           }
            else if ((assetStates != null) && (assetStates.size() == 1))
            {
                // Prepare and show the linked asset as a new base asset
            	final boolean isPrepared = prepareAdInfo(pendingSlateId);
            	if (isPrepared) {
            		YuMeAdInfo adInfo = getCurrentAdInfo();
            		if (adInfo != null) {
            			showLinkedAd(adInfo.baseAssetID, adInfo);
            		}
            	}
            	else {
            		// Error in setting linked data
            		stopVideoPlayer();  
            		stopImagePlayer();
            		// When the linked slate cannot be prepared, both players stop, everything is
            		// cleared and the host receives FAILED.
            		resetState(true );          
            		PlaybackReporter.notifyStatus(YuMePlaybackStatus.FAILED);
            	}
            }
            else {

                this.slateInfo = this.slateResolver.getSlate(pendingSlateId);
                // Moving back to an already prepared asset only changes the current slate and id.
                // Its existing state, events and shown flags are reused.
                this.currentBaseAssetId = this.slateInfo.assetId;
           
                // A null ad info tells showLinkedAd to reuse what the player already has and, for
                // video, to resume instead of starting again.
                showLinkedAd(this.slateInfo.assetId, null);
                
                // Overlays and the control bar that flipTo hid are shown again, and cbActiveTimer
                // is restarted when toggling is enabled.
                setZoneOverlaysVisible(true );                
                setControlBarVisible(true, true, true );                    

                startCbTimer();
           
                // A resumed video is playing, so PLAY buttons are hidden and PAUSE buttons shown,
                // matching what handleOverlayAction does for PLAY.
                if ((this.slateInfo.assetType == SlateAssetType.VIDEO) && (this.adRequest.isSlateAd) &&
                        (this.slateInfo != null) && (this.slateInfo.hasOverlays)) {
                    HashMap<Integer, InteractiveOverlay> overlays = this.slateInfo.getOverlays();
                    if (overlays != null) {
                        for (Map.Entry<Integer, InteractiveOverlay> entry : overlays.entrySet()) {
                            InteractiveOverlay overlay = entry.getValue();

                            if (overlay != null) {

                                try { 
                                    if (overlay.action == ElementAction.PLAY) {
                                        player.YuMePlayer_HideImage(overlay.id);
                                    }
                                    else if (overlay.action == ElementAction.PAUSE) {
                                        player.YuMePlayer_ShowImage(overlay.id);
                                    }                                                 
                                } 
                                catch (YuMePlayerException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
           }
       }
   }

   /**
    * Television and tablet share the tablet height and the television spacing, while phones use
    * the phone values. Any other device type leaves the current values, which are 0 if this never
    * ran for a known type.
    */
   final void initControlBarMetrics() {
       if (sdkInterface.sessionManager.deviceInfo.eType == YuMeDeviceType.TELEVISION) {
           controlBarHeight = tabletControlBarHeight;
           controlBarSpacing = tvElementSpacing;
       }
       else if (sdkInterface.sessionManager.deviceInfo.eType == YuMeDeviceType.PHONE) {
           controlBarHeight = phoneControlBarHeight;
           controlBarSpacing = phoneElementSpacing;
       }
       else if (sdkInterface.sessionManager.deviceInfo.eType == YuMeDeviceType.TABLET) {
           controlBarHeight = tabletControlBarHeight;
           controlBarSpacing = tvElementSpacing;
       }
   }

   final void handleBaseAssetClick(int overlayId) {

	   if (this.adRequest != null) {
		   // Ids below 100 belong to base assets, the rest to overlays
		   if (overlayId < overlayIdThreshold) {         
			   // A missing asset state does not block the click. Only an explicit non-clickable
			   // flag, or a click before the 0% event marked play as started, is ignored.
			   AssetState assetState = getAssetState(overlayId);
			   if (assetState != null) {
				   if(!assetState.clickable) {
					   // Ignore as not clickable
					   logger.debug("Ignoring Base Asset Click Event as it is not Clickable, Asset Id: " + overlayId);
					   return;
				   }
				   else {
					   if (!assetState.playStarted) {
						   logger.debug("Ignoring Base Asset Click Event received before play start, Asset Id: " + overlayId);
						   return;
					   }
				   }
			   }

			   if (this.adRequest != null) {
				   if (!this.adRequest.isSlateAd) {
					   // In the control bar layout, a base asset tap reveals the bar and starts
					   // cbActiveTimer (toggle mode only) instead of opening the click URL.
					   if (this.adRequest.details != null && this.adRequest.details.showControlBar) {
						   // Special Cases: Show Control Bar
						   setControlBarVisible(true, true, false);
						   startCbTimer();
					   }
					   else {
						   // Open Click and send click tracking for legacy case
						   EventTracker tracker = this.adRequest.tracker;
						   if (tracker != null) {
							   // The CLICK is tracked before the click URL and landing page are
							   // handed to the player.
							   trackEvent(TrackingEvent.CLICK, null, tracker);
							   openClickUrl(tracker.getClickUrl(), tracker.getLandingPageUrl(), YuMeClickType.NONE);
						   }
					   }
				   }
				   else {
					   if (this.slateInfo != null) {
						   YuMeAdInfo adInfo = getCurrentAdInfo();
						   
						   if ((adInfo != null)) {
							   // Slates with a control bar behave like the legacy control bar
							   // layout: a tap shows the bar and does not open anything.
							   if (this.slateInfo.hasControlBar) {
								   setControlBarVisible( true, true, false);
								   startCbTimer();
							   }
							   else if (adInfo.eBaseAssetType == YuMeAssetType.IMAGE) {
								   EventTracker tracker = this.slateInfo.clickTracker;
								   // With linkOnClick, an image tap tracks the click, marks the
								   // tracker linked, stops the image player and schedules the
								   // slate's click slate. Without it, the click URL is opened.
								   // Video base assets always open the click URL.
								   if (this.adRequest.linkOnClick) {      // Switch to linked
									   if (tracker != null) {
										   trackEvent(TrackingEvent.CLICK, null, tracker);
										   this.slateInfo.clickTracker.markLinked();
									   }
									   
									   String slateId = this.slateInfo.getClickSlateId();
									   if (StringUtil.isNotEmpty(slateId)) {
										   logger.info("Stopping current Ad...");
										   stopImagePlayer();
										   scheduleLinkedSlate(slateId);
									   }                        
								   }
								   else {                          // Open click url
									   if (tracker != null) {
										   // Track Click for a Non Linked Asset
										   trackEvent(TrackingEvent.CLICK, null, tracker);
										   openClickUrl(tracker.getClickUrl(), tracker.getLandingPageUrl(), YuMeClickType.NONE);
									   }
								   }
							   }
							   else if (adInfo.eBaseAssetType == YuMeAssetType.VIDEO) {
								   EventTracker tracker = this.slateInfo.clickTracker;
								   if (tracker != null) {
									   trackEvent(TrackingEvent.CLICK, null, tracker);
									   openClickUrl(tracker.getClickUrl(), tracker.getLandingPageUrl(), YuMeClickType.NONE);
								   }
							   }
						   }
					   }
				   }
			   }
		   }
		   else {
			   // Overlay click
			   handleOverlayClick(overlayId);
		   }
	   }
   }

   /**
    * The pending linked-slate timer is cancelled first, because scheduleLinkedSlate does nothing
    * while that field is non-null. A partial reset keeps slateInfo and the resolver, so
    * prepareAdInfo(slateId) can move to the linked slate. A null id prepares the current slate
    * again.
    */
   public final void playAd(String slateId)
   {
       cancelLinkedSlateTimer();

       resetState(false);

       boolean isSlateValid = prepareAdInfo(slateId);
       if (!isSlateValid)
       {
           // Error in setting linked data
           resetState(true );          
           PlaybackReporter.notifyStatus(YuMePlaybackStatus.FAILED);
       }
       else
       {
           YuMeSDKInterfaceImpl.assetPrefetcher.start();
       }
   }


   /**
    * TIMED_OUT stops both players, reports a timeout error and FAILED-style cleanup with the
    * status. COMPLETED either schedules the next linked slate, runs the post-ad survey, or
    * finishes. FAILED stops the video, reports a missing creative and clears everything. Any other
    * status leads only to the partial reset.
    */
   final void handlePlaybackStatus(YuMePlaybackStatus stat)
   {
       stopCbTimer();
       
       final boolean didTimeOut = (stat == YuMePlaybackStatus.TIMED_OUT);
       if (didTimeOut) {
           logger.error("Ad Play Timed Out.");
           stopVideoPlayer();  
           stopImagePlayer();
           this.sdkInterface.sessionManager.reportError(AdErrorType.RESPONSE_TIMED_OUT, this.adRequest.tracker);
           PlaybackReporter.notifyStatus(stat);
           resetState(true );
       }
       else {
           // The partial reset clears asset states and timers but keeps slateInfo, which the
           // completion logic below still reads.
           resetState(false );
           
           final boolean isSuccess = (stat == YuMePlaybackStatus.COMPLETED);
           if (isSuccess) {
               boolean playNext = true;
               if (!this.adRequest.isSlateAd) {
                   logger.info("Non-Slate Ad Play Completed Successfully.");
               }
               else {
                   if (this.slateInfo != null) {

                       // An auto-linked slate does not finish the ad. The next slate is scheduled
                       // 100 ms later, and the click tracker is marked linked first when
                       // linkOnClick is set.
                       if (this.slateInfo.autoLink) {           // Is Linked
                           
                           if (this.adRequest.linkOnClick){        // Open Linked

                               if (this.slateInfo.clickTracker != null) {
                                   this.slateInfo.clickTracker.markLinked();
                               }
                           }
                           
                           String slateId = this.slateInfo.getNextSlateId();

                           scheduleLinkedSlate(slateId);
                           playNext = false;
                       }
                       else {
                           logger.info("Slate Ad Play Completed Successfully.");
                       }
                   }
                   else {
                       // A slate ad with no current slate neither finishes nor reports anything
                       // here.
                       playNext = false;
                   }
               }
               
               if (playNext) {
                   stopVideoPlayer();  
                   // If the post-ad survey starts, finishing is deferred to onSurveyCompleted,
                   // which reports COMPLETED afterwards.
                   playNext = !tryStartSurvey(this.adRequest, this.postAdKey);
                   if (playNext) {               
                       finishWithStatus(stat);
                   }
               }
           }
           else {
               final boolean isFailed = (stat == YuMePlaybackStatus.FAILED);
               if (isFailed) {                                                 
                   logger.error("Ad Play Failed.");
                   stopVideoPlayer();  
                   // Failed
                   this.sdkInterface.sessionManager.reportError(AdErrorType.CREATIVE_ABSENT, this.adRequest.tracker);
                   PlaybackReporter.notifyStatus(stat);
                   resetState(true);
               }
           }    
       }
   }
   
   /**
    * webPageOpened is set even if the player call throws. updateControlBarForAd is what clears it
    * when the ad view comes back.
    */
   private void openClickUrl(String clickUrl, String landingPageUrl, YuMeClickType clickType) {
       logger.info("Opening Web Page: " + clickUrl);

       try {
           player.YuMePlayer_OpenClickURL(clickUrl, landingPageUrl, clickType, null);
       } catch (YuMePlayerException e) {
           e.printStackTrace();
       }       
       
       webPageOpened = true;
   }


   /**
    * Both modes clear asset states, the current id, the page and replay flags, the video view and
    * all timers. clearAll additionally forgets the video-playing flag, the slate and the resolver.
    * It does not touch adRequest, the survey or eventIdCounter.
    */
   private void resetState(boolean clearAll)
   {
       assetStates = null;
       this.currentBaseAssetId = 0;
       this.webPageOpened = false;
       this.replaying = false;
       this.videoView = null;
       overlayCount = 0;
       stopAllTimers();
       
       if (clearAll) {
           this.videoPlaying = false;
           this.slateInfo = null;
           this.slateResolver = null;
       }
   }

   /**
    * Shows or hides every zone overlay at once. flipTo hides them and onTransitionEffectShown
    * shows them again.
    */
   private void setZoneOverlaysVisible(boolean bVisibility) {
       logger.info("Setting Zone Overlays Visibility: bVisibility: " + bVisibility);

       try {
           this.player.YuMePlayer_SetOverlaysVisibility(bVisibility);
       } catch (YuMePlayerException e) {
           e.printStackTrace();
       }
   }

   /**
    * Null requests and slate ads without slates are ignored without any status report. Otherwise a
    * full reset precedes the pre-ad survey, and startAd runs at once only when no survey started.
    */
   final void beginAd(AdData adData) {
       if ((adData != null) && (!adData.isSlateAd || (adData.slates != null))) {
           resetState(true);
           if (!tryStartSurvey(adData, this.preAdKey)) {
               startAd(adData);
           }
       }
   }

   /**
    * A pre-ad survey continues with startAd, and a post-ad survey finishes with COMPLETED. Any
    * other key only releases the survey. The controller is finished and dropped afterwards, so the
    * next tryStartSurvey builds a new one.
    */
   final void onSurveyCompleted(String surveyKey, AdData adData) {
       if (surveyKey != null) {
           if (surveyKey.equals(this.preAdKey)) {
               startAd(adData);
           }
           else if (surveyKey.equals(this.postAdKey)) {
               finishWithStatus(YuMePlaybackStatus.COMPLETED);
           }
           this.survey.finish();
           this.survey = null;
       }
   }

   /**
    * If the player call throws, the previously loaded timeout stays in place, or the config's
    * default on the first call.
    */
   final void loadProgressiveDownloadTimeout() {
       if (this.progressiveConfig == null) {
           this.progressiveConfig = new ProgressiveDownloadConfig();
       }
       try {
           this.progressiveConfig.timeoutSeconds = this.player.YuMePlayer_GetProgressiveDownloadTimeoutSec();
       } catch (YuMePlayerException e) {
           e.printStackTrace();
       }
       logger.info("Progressive Download Timeout(seconds): " + this.progressiveConfig.timeoutSeconds);
   }

   /**
    * Needs prepareAdInfo to have succeeded, since it plays the current asset's ad info. The info
    * is set first. A video is then started on the video player before the overlay player is told
    * to start, with !bIsVideo telling it whether it drives playback itself. A failure in either
    * step is treated as a FAILED playback.
    */
   final void startPlayback() {
       if (this.adRequest.isSlateAd && (this.slateInfo != null)) {
           logger.info("Serving Slate: " + this.slateInfo.getName());
       }

       YuMeAdInfo adInfo = getCurrentAdInfo();
       logger.info("Setting Ad Info...");
       final boolean bIsVideo = isVideoBaseAsset();
       YuMeCallbackStatus infoStatus;
       try {
           this.sdkInterface.playerInterface.YuMePlayer_SetAdInfo(adInfo, false, !bIsVideo);
           infoStatus = YuMeCallbackStatus.OK;
       } catch (YuMePlayerException e) {
           infoStatus = YuMeCallbackStatus.ERROR;
           e.printStackTrace();
       }

       if (infoStatus == YuMeCallbackStatus.OK) {
           logger.info("Starting Ad Play...");
           YuMeCallbackStatus playStatus;
           try {
               if (bIsVideo) {
                   String localPath = adInfo.baseAssetUrl;
                   boolean bIsLocalFile;
                   if (StringUtil.isLocalFile(adInfo.baseAssetUrl)) {
                       localPath = StringUtil.toFilePath(adInfo.baseAssetUrl);
                       bIsLocalFile = true;
                   }
                   else {
                       bIsLocalFile = false;
                   }
                   this.videoView = this.sdkInterface.videoPlayer.YuMeVideoPlayer_Start(localPath, bIsLocalFile, this.sdkInterface);
                   this.videoPlaying = true;

                   startVideoStartTimer();
               }
               this.sdkInterface.playerInterface.YuMePlayer_StartPlay(!bIsVideo);
               playStatus = YuMeCallbackStatus.OK;
           } catch (YuMePlayerException e) {
               playStatus = YuMeCallbackStatus.ERROR;
               e.printStackTrace();
           }

           if (playStatus != YuMeCallbackStatus.OK) {
               logger.error("Starting Ad Play failed.");
               handlePlaybackStatus(YuMePlaybackStatus.FAILED);
           }
       }
       else {
           logger.error("Setting Ad Info failed.");
           handlePlaybackStatus(YuMePlaybackStatus.FAILED);
       }
   }

   /**
    * Only the first non-null info is copied (width, height, version). Later calls are ignored
    * because the field is never cleared here.
    */
   final void storePlayerInfo(YuMePlayerInfo playerInfo) {
       if (playerInfo != null) {
           if (this.playerInfo == null) {
               this.playerInfo = new YuMePlayerInfo();
               this.playerInfo.width = playerInfo.width;
               this.playerInfo.height = playerInfo.height;
               this.playerInfo.version = playerInfo.version;
           }
       }
   }

   /**
    * Status reports arriving when no survey is running are dropped.
    */
   final void onSurveyStatus(YuMeSurveyStatus status) {       
      if(this.survey != null) {
         logger.info("Received Survey Status from Player: " + status);
         this.survey.onStatus(status);
      }
   }

   /**
    * The three timeline callback kinds are handled separately. NONE updates the countdown.
    * Absolute events show and hide elements and drive the control bar toggle. Percentage events
    * report quartile tracking. The absolute and percentage lookups use eventTime as the key of the
    * timeline map, which holds events by id, and then read the real time or percentage from the
    * stored event.
    */
   final void onTimelineEvent(YuMeTimelineEventType eventType, int eventTime) {
       switch (eventType) {
           case NONE: {

               YuMeAdInfo info = getCurrentAdInfo();
               if ((info != null) && (info.timelineEventInterval != -1) && (info.timersList != null)) {
                   HashMap<Integer, Integer> reportedIntervals = null;
                   AssetState assetState = getAssetState(this.currentBaseAssetId);
                   if (assetState != null) {
                       reportedIntervals = assetState.reportedIntervals; 
                   }
                   boolean isReported = false;
                   if (reportedIntervals != null) {
                       // Each reported second is remembered, so a repeated callback for the same
                       // second does not redraw the countdown. handleOverlayAction clears this map
                       // on replay.
                       isReported = reportedIntervals.containsKey(eventTime);
                   }
                   
                   if (!isReported) {
                       final int duration = info.baseAssetDuration;
                       final Integer eventTimeObj = Integer.valueOf(eventTime);
                       // Event Id is event time
                       ensureAssetStates();
                       if(assetState != null) {        
                          if(assetState.reportedIntervals == null) {
                             assetState.reportedIntervals = new HashMap<Integer, Integer>();
                          }
                          assetState.reportedIntervals.put(eventTimeObj, eventTimeObj);
                       }
    
                       // For example, a duration of 15 and an event time of 4 show 11. An event
                       // time of 16 gives -1, and nothing is shown.
                       final int timeLeft = duration - eventTime;
    
                       if (timeLeft >= 0) {
                           try {
                               this.sdkInterface.playerInterface.YuMePlayer_ShowCountdown(timeLeft, info.eBaseAssetType);
                           } catch (YuMePlayerException e) {
                               e.printStackTrace();
                           }
                       }
                   }
               }
               break;
           }
           case ABSOLUTE_TIME_IN_SECONDS: {
               HashMap<Integer, TimelineEventState> timelineEvents = getTimelineEvents();
               if (timelineEvents != null) {
                   TimelineEventState timelineEventStatus = timelineEvents.get(eventTime);
                   if (timelineEventStatus != null)
                   {
                       // fired makes each absolute event act once per run. Replay sets it back to
                       // false.
                       if (!timelineEventStatus.fired) {
                           timelineEventStatus.fired = true;

                           int showTime = timelineEventStatus.event.value;                               

                           // Second 1 is the control bar toggle event registered in prepareAdInfo.
                           // With toggling on, the bar is hidden if a web page is open, and
                           // otherwise CbDelayTask is scheduled 50 ms later.
                           if (showTime == 1) {
                               if (((this.slateInfo != null) && (this.slateInfo.hasControlBar)) || ((this.adRequest.details != null) && (this.adRequest.details.showControlBar))) {
                                   YuMeAdInfo adInfo = getCurrentAdInfo();

                                   if ((adInfo != null) && this.sdkInterface.adParams.bEnableCBToggle) {
	                                   if (webPageOpened)
	                                   {
	                                       setControlBarVisible(false, false, false);                            
	                                   } else
	                                   {
	                                       scheduleCbDelay();
	                                   }
                                   }
                               }
                           }

                           // Process timers and images for the time
                           showTimersAtTime(showTime);
                           // Timers and images are then shown or hidden for this second. Both
                           // calls do nothing while replaying is true.
                           showImagesAtTime(showTime);
                       }                           
                   }
               }
               
               break;
           }
           case PLAYBACK_PERCENTAGE: {
               HashMap<Integer, TimelineEventState> timelineEvents = getTimelineEvents();
               if (timelineEvents != null) {
                   TimelineEventState timelineEventStatus = timelineEvents.get(eventTime);
                   if (timelineEventStatus != null) {
                       if (!timelineEventStatus.fired) {
                           timelineEventStatus.fired = true;
                           
                           int percentage = timelineEventStatus.event.value;

                           // IMPRESSION, SURVEY, CREATIVEVIEW and ZERO are all registered with
                           // value 0, so each such event that fires runs the 0% branch. That
                           // branch reports play start, marks the asset as started (unlocking
                           // clicks and swipes) and tracks ZERO. The other quartiles track only
                           // against the active click tracker.
                           switch (percentage) {
                           case 0:
                               PlaybackReporter.onPlayStarted();
                               AssetState assetState = getAssetState(this.currentBaseAssetId);
                               if(assetState != null) {
                                  assetState.playStarted = true; 
                               }
                               trackEvent(TrackingEvent.ZERO, this.adRequest.tracker, getActiveClickTracking());
                               break;
                           case 25:
                               trackEvent(TrackingEvent.TWENTYFIVE, null, getActiveClickTracking());
                               break;
                           case 50:
                               trackEvent(TrackingEvent.FIFTY, null, getActiveClickTracking());
                               break;
                           case 75:
                               trackEvent(TrackingEvent.SEVENTYFIVE, null, getActiveClickTracking());
                               break;
                           case 100:
                               trackEvent(TrackingEvent.HUNDRED, null, getActiveClickTracking());
                               break;
                           }                                
                       }                           
                   }
               }

               break;
           }
       }
   }
   
   /**
    * Exact, case-sensitive match against the merged list. The result is false when the list or the
    * argument is null.
    */
   final boolean isMimeTypeSupported(String mimeType)
   {
       boolean retVal = false;
       if ((this.supportedMimeTypes != null) && (mimeType != null)) {
           for (int index = 0, numTypes = this.supportedMimeTypes.size(); index < numTypes; index++) {
               String type = this.supportedMimeTypes.get(index);
               if ((type != null) && type.equals(mimeType)) {
                   retVal = true;
                   break;
               }
           }
       }
       
       return retVal;
   }
   
   /**
    * STARTED stops the start poll, reports play start and takes the video player's duration as the
    * base asset duration before giving the video view to the player. FAILED stops the poll and
    * reports failure to the player. COMPLETED clears videoPlaying and reports completion. Other
    * statuses are only logged.
    */
   final void onVideoStatus(YuMeVideoPlaybackStatus status) {
       logger.info("Received Video PlayBack Status: " + status);

       try
       {
           if (status == YuMeVideoPlaybackStatus.STARTED)
           {
               stopVideoStartTimer();

               YuMeAdInfo info = getCurrentAdInfo();
               if (info != null) {
                   if (info.eBaseAssetType == YuMeAssetType.VIDEO) {
                    
                       PlaybackReporter.onPlayStarted();
                       
                       // Use the video duration as base asset duration
                       int videoDuration = this.sdkInterface.videoPlayer.YuMeVideoPlayer_GetDuration();
                       info.baseAssetDuration = videoDuration;
                       logger.info("Video Duration received from Video Player: " + videoDuration);

                       this.sdkInterface.playerInterface.YuMePlayer_VideoStarted(this.videoView);    
                   }
               }
           }
           else if (status == YuMeVideoPlaybackStatus.FAILED) {
               stopVideoStartTimer();
               this.sdkInterface.playerInterface.YuMePlayer_VideoCompleted(YuMePlaybackStatus.FAILED);
           }
           else if (status == YuMeVideoPlaybackStatus.COMPLETED) {
               this.videoPlaying = false;
               this.sdkInterface.playerInterface.YuMePlayer_VideoCompleted(YuMePlaybackStatus.COMPLETED);
           }

       } catch (YuMePlayerException e) {
           e.printStackTrace();
       }
   }

   final void forwardSurveyAnswer(String questionId, String answerId)   {
      if(this.survey != null) {
         this.survey.onAnswer(questionId, answerId);
      }
   }
   
   final void setControlBarVisible(boolean bVisibility, boolean bAnimate, boolean bShowExtraOverlay)
   {
       // The asset type is used only in the log line; legacy ads log "VIDEO".
       String assetType = ((this.slateInfo != null) ? this.slateInfo.assetType.toString() : "VIDEO");

       logger.info("Setting Control Bar Visibility: bVisibility: " + bVisibility + ", bAnimate: " + bAnimate + ", " +
               "bShowExtraOverlay: " + bShowExtraOverlay + ", Asset Type: " + assetType);

       try
       {
           this.player.YuMePlayer_SetControlBarVisibility(bVisibility, bAnimate, bShowExtraOverlay);
       } 
       catch (YuMePlayerException e)
       {
           e.printStackTrace();
       }
   }   

   /**
    * One percentage event is created for each tracking type that has at least one URL, and types
    * without URLs are skipped. For example, a tracker with URLs only for IMPRESSION and FIFTY
    * gives two events with values 0 and 50, and consecutive new ids.
    */
   private void addPercentageTimelineEvents(YuMeAdInfo adInfo, EventTracker eventTracker) {
       if (eventTracker != null) {
           List<TrackingEvent> trackingEvents = new ArrayList<TrackingEvent>();      
           Collections.addAll(trackingEvents, 
                   TrackingEvent.IMPRESSION,
                   TrackingEvent.SURVEY,
                   TrackingEvent.CREATIVEVIEW,
                   TrackingEvent.ZERO,
                   TrackingEvent.TWENTYFIVE,
                   TrackingEvent.FIFTY,
                   TrackingEvent.SEVENTYFIVE,
                   TrackingEvent.HUNDRED);

           for (int index = 0, total = trackingEvents.size(); index < total; index++) {
               TrackingEvent trackingEvent = trackingEvents.get(index);

               EventUrls trackingUrls = eventTracker.getEventUrls(trackingEvent);
               ArrayList<String> urls = null;
               if (trackingUrls != null) {
                   urls = trackingUrls.getUrls();
               }

               if ( (urls == null) || (urls.size() <= 0)) {
                   // Do not add event boundary as no urls present
                   continue;
               }
               
               int percentage = 0;

               // The four start-type events all map to 0%. onTimelineEvent treats every 0% event
               // the same way.
               boolean isStartEvent = (trackingEvent == TrackingEvent.IMPRESSION || trackingEvent == TrackingEvent.SURVEY ||
                       trackingEvent == TrackingEvent.CREATIVEVIEW || trackingEvent == TrackingEvent.ZERO);
               if (isStartEvent) {
                   percentage = 0;
               }
               else if (trackingEvent == TrackingEvent.TWENTYFIVE) {
                   percentage = 25;
               }
               else if (trackingEvent == TrackingEvent.FIFTY) {
                   percentage = 50;
               }
               else if (trackingEvent == TrackingEvent.SEVENTYFIVE) {
                   percentage = 75;
               }
               else if (trackingEvent == TrackingEvent.HUNDRED) {
                   percentage = 100;
               }
               else {
                   continue;
               }

               YuMeTimelineEvent newEvent = new YuMeTimelineEvent();
               newEvent.eEventType = YuMeTimelineEventType.PLAYBACK_PERCENTAGE;
               newEvent.eventId = ++this.eventIdCounter;
               newEvent.value = percentage;

              if (adInfo.timelineEventsList == null) {
            	   adInfo.timelineEventsList = new ArrayList<YuMeTimelineEvent>();
              }                      
              adInfo.timelineEventsList.add(newEvent);

               TimelineEventState state = new TimelineEventState();
               state.event = newEvent;
               state.fired = false;
               registerTimelineEvent(state, this.eventIdCounter);           
           }
       }
   }


   /**
    * Applies only to video assets. Image durations come from the ad data and are left alone.
    */
   final void setBaseAssetDuration(final int duration) {
      final YuMeAdInfo info = getCurrentAdInfo();
      final boolean bIsVideo = ((info != null) ? (info.eBaseAssetType == YuMeAssetType.VIDEO) : false);
      if (bIsVideo) {
          logger.info("Setting Base Asset Duration to: " + duration);
          info.baseAssetDuration = duration;
      }
   }
   
   /**
    * Both players are stopped before the full reset clears videoPlaying, which stopVideoPlayer
    * checks. The survey is released last.
    */
   final void stopAndReset() {
       stopVideoPlayer();  
       stopImagePlayer();
       resetState(true);
       releaseSurvey();
   }

   final void stopAllTimers() {
       stopCbTimer();                                     
       cancelLinkedSlateTimer();                         
       cancelReplayTask();
       cancelCbDelay();                          
       stopVideoStartTimer();
   }
   
   final void releaseSurvey() {
       if (this.survey != null) {
           this.survey.release();
           this.survey = null;
       }
   }

   /**
    * Called when the ad view comes back. It clears webPageOpened and then restores the control
    * bar. A slate without a bar is left alone. With toggling on, a slate's bar is shown (with its
    * extra overlay) only while cbActiveTimer is running, and hidden otherwise. A legacy ad needs
    * the control bar layout and, with toggling on, a running timer. All remaining cases show the
    * bar.
    */
   final void updateControlBarForAd() {
       webPageOpened = false;
       
       if (this.slateInfo != null) {
           if (!this.slateInfo.hasControlBar) {
               return;
           }
           if (sdkInterface.adParams.bEnableCBToggle) {
               if (this.cbActiveTimer != null) {
                   setControlBarVisible(true, true, true);
               } else {
                   setControlBarVisible(false, false, true);
               }
               return;
           }
       }
       else if ((this.adRequest == null) || (this.adRequest.details == null) || !this.adRequest.details.showControlBar
               || (sdkInterface.adParams.bEnableCBToggle && (this.cbActiveTimer == null))) {
           return;
       }

       setControlBarVisible(true, true, false);
   }

   /**
    * Synchronized like the start method, because the timer tasks can call this from their own
    * threads.
    */
   final synchronized void stopCbTimer() {
       if (this.cbActiveTimer != null) {
           String currentAsset = (this.slateInfo != null) ? this.slateInfo.assetType.toString() : "VIDEO";
           logger.info("Stopping CB Active Timer, Asset Type: " + currentAsset);
           this.cbActiveTimer.cancel();
           this.cbActiveTimer = null;
       } 
   }

   private void cancelLinkedSlateTimer() {
       if (this.linkedSlateTimer != null)
       {
           this.linkedSlateTimer.cancel();
           this.linkedSlateTimer = null ;
       } 
   }  

   /**
    * The catalog comes from the request for legacy ads and from the current slate for slate ads.
    * An empty or missing resolution returns the input URL unchanged.
    */
   private String resolveAssetUrl(String baseUrl) {
       AssetCatalog currentCatalog = null;           
       if (!this.adRequest.isSlateAd) {
           currentCatalog = this.adRequest.catalog;              
       }
       else if (this.slateInfo != null) {
           currentCatalog = this.slateInfo.assetCatalog;
       }
       if (currentCatalog != null) {
           String resolvedUrl = currentCatalog.resolveUrl(baseUrl);
           if (StringUtil.isNotEmpty(resolvedUrl)) {
               baseUrl = resolvedUrl;
           }
       }

       return baseUrl;
   }
   
   final void stopVideoStartTimer() {
       if (this.videoStartTimer != null) {
           logger.info("Stopping Video Play Start Timer...");
           this.videoStartTimer.cancel();
           this.videoStartTimer = null;
       }         
   }
   
   /**
    * The first run is immediate (delay 0) and then repeats every 1000 ms until the timer is
    * cancelled.
    */
   private synchronized void startVideoStartTimer() {
       if (videoStartTimer == null) {
           logger.info("Starting Video Play Start Timer...");
           videoStartTimer = new Timer();
           videoStartTimer.schedule(new VideoStartTask(this), 0, 1000);   
       }
   }
   
   private void stopImagePlayer() {
       logger.info("Stopping Image/Overlays Player.");
       try {
           this.player.YuMePlayer_StopPlay(); 
       } catch (YuMePlayerException e) {
           e.printStackTrace();
           
       }                    
   }

   /**
    * Does nothing unless a video is running. A stop failure is printed, but the flag is still
    * cleared.
    */
   private void stopVideoPlayer() {
       // Stop Video if required
       if (this.videoPlaying) {
           logger.info("Stopping Video Player.");
           try {
               this.sdkInterface.videoPlayer.YuMeVideoPlayer_Stop();
           } catch (YuMePlayerException e) {
               e.printStackTrace();
           }
           this.videoPlaying = false;
       }
   }

   /**
    * One-shot, 100 ms later. A replay requested while one is pending is ignored.
    */
   private synchronized void scheduleReplayTask() {
       if (this.replayTimer == null) {
           this.replayTimer = new Timer();
           this.replayTimer.schedule(new ReplayTask(this), 100);
       }
   }  

   final void cancelReplayTask() {
       if (this.replayTimer != null)
       {
           this.replayTimer.cancel();
           this.replayTimer = null;
       } 
   }  

   /**
    * One-shot, 100 ms later. While one is pending, later requests, even for a different slate id,
    * are ignored until the timer is cancelled.
    */
   private synchronized void scheduleLinkedSlate(String slateId)
   {
       if (linkedSlateTimer == null)
       {
           linkedSlateTimer = new Timer();
           this.linkedSlateTimer.schedule(new LinkedSlateTask(slateId), 100);
       }
   }
   
   private static String toLocalFileUrl(String normalUrl) {
       String absPath = null;
       String localDir =  YuMeSDKInterfaceImpl.assetCache.directory;
       if ((localDir != null) && (normalUrl != null)) {
           File dir = new File(localDir);
           if(dir.exists()) {
               String fileName = StringUtil.sanitize(normalUrl);
               if (fileName != null) {
                   File file = new File(dir, fileName);
                   if(file.exists()) {
                       absPath = file.getAbsolutePath();
                   }
               }
           }
       }

       return (absPath != null) ? "file://" + absPath : normalUrl;
   }

   private void showTimersAtTime(int showTime) {
       
       // Only slate ads show timers on a schedule. Legacy timers are either visible at start or
       // have no overlay to look up.
       if (this.slateInfo == null) {
           return;
       }

       YuMeAdInfo info = getCurrentAdInfo();

       if ((info != null) && (info.timersList != null) && !this.replaying)
       {
           for (int index = 0, n = info.timersList.size(); index < n; index++) {
               YuMeTimerInfo timer = info.timersList.get(index);
               if (timer != null) {
                   boolean always = timer.bIsVisibleAtStart;                                       
                   if (!always) {
                       /**
                        * Find Overlay in Slate 
                        */
                       InteractiveOverlay ovw = SlateResolver.findOverlay(this.slateInfo, timer.timerID);

                       // A timer is shown once, at the second its overlay starts, unless it was
                       // already visible at start. Timers are never hidden here.
                       if ((ovw != null) && (showTime == ovw.getStartTime()) && !ovw.shown) {
                           ovw.shown = true;                           
                           try {
                               player.YuMePlayer_ShowImage(timer.timerID);
                           } catch (YuMePlayerException e) {
                               e.printStackTrace();
                           }
                       }
                   }
               }
           }                   
       }          
   }

   private void showImagesAtTime(int currentTimelinePosition) {

       YuMeAdInfo info = getCurrentAdInfo();

       // A null resolver means a legacy ad, so legacy zone overlays are not shown or hidden by
       // this method.
       if ((info != null) && (info.imagesList != null) && (slateResolver != null) && !this.replaying) {

           for (int index = 0, n = info.imagesList.size(); index < n; index++) {
               YuMeImageInfo image = info.imagesList.get(index);                               

               if (image != null) {
                   InteractiveOverlay ovw = SlateResolver.findOverlay(this.slateInfo, image.imageID);
                   if (ovw != null) {
                       // An image is shown at its overlay's start second if it was not visible at
                       // start and not yet shown. It is hidden at its end second. When both fall
                       // on the same second, hiding wins. For example, start 3 and end 8 show the
                       // image at 3 and hide it at 8.
                       boolean showImage = (!image.bIsVisibleAtStart) && (currentTimelinePosition == ovw.getStartTime()) && !ovw.shown; 
                       if (showImage) {
                           // Set show start flag
                           ovw.shown = true;
                       }
                       boolean hideImage = (currentTimelinePosition == ovw.getEndTime()) && !ovw.hidden; 
                       if (hideImage) {
                           // Set hide end flag
                           ovw.hidden = true;
                           showImage = false;
                       }
                       // A PLAY button reaching its start time is shown and immediately hidden
                       // again, keeping it hidden as addOverlays set it.
                       if (showImage && (ovw.action == ElementAction.PLAY)) {
                           hideImage = true;    
                       }
                                                
                       // Set visibility status for the elements
                       try {    
                           if (showImage) {  
                               player.YuMePlayer_ShowImage(image.imageID);
                           }
                                                        
                           if (hideImage) {
                               player.YuMePlayer_HideImage(image.imageID);
                           }
                       } catch (YuMePlayerException e) {
                           e.printStackTrace();
                       }   
                   }
               }
           }            
       }
   }

   final void cancelCbDelay()  {
       if (this.cbDelayTimer != null) {
           this.cbDelayTimer.cancel();
           this.cbDelayTimer = null;
       }
   }

   /**
    * One-shot CbDelayTask 50 ms later. A request while one is pending is ignored.
    */
   final synchronized void scheduleCbDelay()
   {
       if (this.cbDelayTimer == null)
       {
           this.cbDelayTimer = new Timer();
           this.cbDelayTimer.schedule(new CbDelayTask(this), 50);

       }
   }

   /**
    * Does nothing unless bEnableCBToggle is on. The interval comes from the current slate, or
    * falls back to cbIntervalSeconds when the slate gives 0 or less. For example, a slate interval
    * of 0 gives 5 s, so CbActiveTask runs once after 5000 ms.
    */
   private synchronized void startCbTimer() {
       if (!sdkInterface.adParams.bEnableCBToggle) {
           return;
       }
       
       if (cbActiveTimer == null) {
            int interval = 0;
            if (this.slateInfo != null) {
                interval = this.slateInfo.getControlBarInterval();
            }
            if (interval <= 0) {
                interval = cbIntervalSeconds;
            }
            String assetType = ((this.slateInfo != null) ? this.slateInfo.assetType.toString() : "VIDEO");

            logger.info("Starting CB Active Timer: Interval (secs): " + interval + ", Asset Type: " + assetType);

            cbActiveTimer = new Timer();
            cbActiveTimer.schedule(new CbActiveTask(this), interval*1000);   
       }
   }
   
}
