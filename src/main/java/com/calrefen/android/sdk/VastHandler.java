/*
 * Turns one VAST XML document, delivered as SAX callbacks, into data on a shared VastContext: the
 * ad record, its impression, error and survey URLs, and the linear creatives keyed by creative
 * sequence. Inside an Extension whose type is yume it also collects slates with their overlay
 * elements, prefetch settings, limits, macros and surveys. startDocument must run first: it
 * allocates the text buffer and resets the per-document flags, but it does not reset the context,
 * so values from earlier parses with the same context stay. startElement raises nesting flags and
 * reads attributes, characters collects text between a start tag and the next end tag, and
 * endElement acts on the trimmed text according to the element name and the flags then set. At the
 * end, helper lookups match vendor Linear and MediaFile entries against stored linears by AdID and
 * media id.
 */
package com.calrefen.android.sdk;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance holds the state of one parse at a time, and every callback reads and writes these
 * fields. Nesting is tracked with plain boolean flags rather than a stack, so each kind of block
 * is known only as open or closed, and the matching end tag clears its flag.
 */
final class VastHandler extends DefaultHandler
{
	/**
	 * True from any start tag until the next end tag. Character data outside that window, such as
	 * text in a parent after a child has closed, is dropped.
	 */
	private boolean inText = false;
	
	/**
	 * Text of the element being closed. It is created in startDocument, emptied at the end of
	 * every endElement and set to null in endDocument, so endElement only works between those two
	 * calls.
	 */
	private StringBuffer textBuffer = null;
	
	/*
	 *  flag to indicate if a <VAST> element is seen in the xml file.
	 */
	boolean vastSeen = false;
	
	/*
	 * flag to indicate if a <Ad> element is seen in the xml file.<br>
	 * If more than one is seen, parsing stops with an exception.
	 */
	boolean adSeen = false;
	
	/*
	 * flag to indicate if an <InLine> element is seen in the xml file.
	 */
	boolean inlineSeen = false;
	
	/*
	 * flag to indicate if a <Wrapper> element is seen in the xml file.
	 */
	boolean wrapperSeen = false;
	
	/*
	 * uri of the first <VASTAdTagURI> element seen.
	 */
	String vastAdTagUri = null;
	
	/*
	 * flag to indicate if a <Creatives> block has started
	 */
	boolean inCreatives = false;
	
	/*
	 * flag to indicate if a <Creative> block has started
	 */
	boolean inCreative = false;
	
	/*
	 * flag to indicate if a <MediaFile > block has started inside an <InLine> tag
	 */
	boolean inInlineMediaFile = false;
	
	/*
	 * flag to indicate a block of elements related to an interactive overlay
	 */
	private boolean inElement = false;
	
	/*
	 * context that receives the parsed data
	 */
	private VastContext context;
	
	/*
	 * flag to indicate a block of elements related to a linear ad / video.
	 */
	private boolean inLinear = false;
	
	/*
	 * flag to indicate a block of elements related to a non-linear ad / video.
	 */
	boolean inNonLinear = false;
	
	/*
	 * Flag to indicate if we have seen any Linear node at all
	 */
	boolean linearSeen = false;
	
	/*
	 * object holder to collect parsed linear information.
	 */
	private VastLinear currentLinear = null;
	
	/*
	 * linear parsed earlier whose AdID matches the current creative, used inside the extension's <Linear>
	 */
	private VastLinear matchedLinear = null;
	
	/*
	 * object holder to collect parsed  media info
	 */
	private MediaInfo currentMediaFile = null;
	
	/*
	 * the value of tracking tag to help get collect event name, tied to the element start event 
	 */
	private String trackingEvent = "";
	
	/*
	 * media delivery, as seen at the start tag of the <MediaFile> element
	 */
	private String mediaDelivery = "";
	
	/*
	 * media type, as seen at the start tag of the <MediaFile> element
	 */
	private String mediaType = "";
	
	/*
	 * media file of matchedLinear matched by id
	 */
	private MediaInfo matchedMediaFile = null;
	
	/*
	 * flag to indicate a block of elements related to the vendor extension element.
	 */
	private boolean inVendorExtension = false;
	
	/*
	 * sequence attribute of the current <Creative> element
	 */
	private Integer sequence = Integer.MAX_VALUE;
	
	/*
	 * AdID attribute of the current <Creative> element
	 */
	private String adId = "";
	
	/*
	 * set once a wrapper's linear has been collected, further linears are then skipped
	 */
	private boolean skipLinear = false;
	
	/*
	 * flag to indicate a <Linear> block inside the vendor extension
	 */
	private boolean inVendorLinear = false;
	
	/*
	 * name of the <Macro> currently being parsed
	 */
	private String macroName = "";
	
	/*
	 * informational : flag to indicate if we have got an image inside mediafile
	 */
	boolean hasImage = false;
	
	/*
	 * informational : flag to indicate if we have got a video inside mediafile
	 */
	boolean hasVideo = false;
	
	/*
	 * Store value of "id" attribute of tag "<Ad>"
	 */
	String adIdentifier = "";
	
	/*
	 * refers to a progressive mode video file being received
	 */
	boolean hasProgressive = false;
	
	/*
	 * Represents the last parsed clickthrough url
	 */
	String clickThroughUrl = "";
	
	/*
	 * type of click registered
	 */
	String clickType = "";
	
	/*
	 * holds information about the slate currently being parsed
	 */
	private Slate currentSlate = null;
	
	/*
	 * holds information about the overlay element currently being parsed
	 */
	private InteractiveOverlay currentElement = null;
	
	/*
	 * variable which holds details about the vast survey data.
	 */
	private YuMeVastSurveyInfo surveyInfo = null;
	
	/*
	 * Store value of "version" attribute of tag "<VAST>"<br>
	 * Represents version of vast spec being followed
	 */
	String vastVersion = "";

	/*
	 * count of number of impressions in vast file
	 */
	int impressionCount= 0;
	
	/**
	 * The context receives every result. It also supplies the flags primaryRequest and
	 * prefetchMode and the counters that persist after the parse.
	 */
	public VastHandler(VastContext handlerContext) {
		this.context = handlerContext;
	}
	
	@Override
	public final void characters(final char[] ch, final int start, final int length) throws SAXException {
		if(inText) {
			// SAX may split one text node over several calls, so the pieces are appended here and
			// trimmed only once, in endElement.
			String text = new String(ch, start, length);
			if (textBuffer != null) {
				textBuffer.append(text);
			}
		}
	}
	
	@Override
	public final void endDocument() throws SAXException {
		textBuffer = null;	
	}
	
	@Override
	public final void endElement(String uri, String localName, String name) throws SAXException {
		// Closing any element stops text capture until the next start tag. For this reason
		// container elements such as Linear or Element normally reach the empty-text branch below:
		// the buffer was cleared at their last child's end.
		inText = false;
		
		String textFound = null;
		
		// Whitespace before a child's start tag stays in the buffer with the child's text, so the
		// trim is needed for every value below.
		if(textBuffer != null && textBuffer.length() > 0) {
			textFound = textBuffer.toString().trim();
		}
		
		if(StringUtil.isNotEmpty(textFound)) {
			EventTracker tempEventTracker = null;
			
			// Until an Ad start tag has created context.ad, or while no ad is left in the context,
			// only error and clicktype text is used.
			if(context.ad != null) {
				if (name.equalsIgnoreCase("vastadtaguri")) {
					// Only the first VASTAdTagURI of the document is kept, because startDocument
					// resets this field to null.
					if (vastAdTagUri == null) {
						vastAdTagUri = textFound;
					}
				} else if (name.equalsIgnoreCase("duration")) {
					// Outside the vendor extension the duration belongs to the current linear.
					// Inside it, the duration goes to the open overlay element, or else to the
					// current slate. Example: 00:01:30 becomes 90 seconds through parseDuration.
					if(!inVendorExtension) {
						if(inLinear && !skipLinear) {
							// The ad break is created on first use, so a Duration is the first
							// thing that needs it.
							if (currentLinear != null && currentLinear.adBreak == null) {
								currentLinear.adBreak = new AdBreak();
							}
							
							currentLinear.adBreak.setDuration(parseDuration(textFound));
						}
					} else {
						if (!inElement) {
							currentSlate.setDuration(
									parseDuration(textFound));
						} else {
							currentElement.setVisibleDuration(
									parseDuration(textFound));
						}
					}
				} else if (name.equalsIgnoreCase("error")) {
					
					VastContext.ensureAdTracker(context.ad);
					
					EventTracker tempErrorTracker = context.ad.tracker;
					
					// For the primary request only the first error URL in the context is kept,
					// both in context.errorUrl and on the ad tracker. For other requests every
					// error URL is added as an ERROR tracking URL.
					if(context.primaryRequest) {
						if (context.errorUrl == null) {
							context.errorUrl = textFound;
							tempErrorTracker.setErrorUrl(textFound);
						}
					} else {
						tempErrorTracker.addUrl(TrackingEvent.ERROR, textFound);
					}
				} else if (name.equalsIgnoreCase("survey")) {
					
					// Inside the vendor extension of the primary request, the survey is stored
					// only when a survey interface is registered and the Survey start tag named
					// provider yume. Otherwise in that case nothing is stored. Survey text
					// anywhere else becomes a SURVEY tracking URL.
					if (inVendorExtension && context.primaryRequest) {
						if (YuMeSDKInterfaceImpl.surveyInterface != null) {
							if (surveyInfo != null &&
									surveyInfo.surveyProvider != null &&
									surveyInfo.surveyProvider.toLowerCase().equals("yume"))	{
								
								surveyInfo.selectSurveyUrl = textFound;
								
								// The three timeouts come from query parameters of the survey URL.
								// A parameter that is present but not numeric makes
								// Integer.parseInt throw NumberFormatException out of endElement.
								String timeoutParam = StringUtil.getQueryParam(surveyInfo.selectSurveyUrl, "yume_request_timeout");
								
								if (timeoutParam != null) {
									surveyInfo.surveyRequestTimeout = Integer.parseInt(timeoutParam);
								}
								
								timeoutParam = StringUtil.getQueryParam(surveyInfo.selectSurveyUrl, "yume_load_timeout");

								if (timeoutParam != null) {
									surveyInfo.surveyLoadTimeout = Integer.parseInt(timeoutParam);
								}
								
								timeoutParam = StringUtil.getQueryParam(surveyInfo.selectSurveyUrl, "yume_interaction_timeout");

								if (timeoutParam != null) {
									surveyInfo.surveyInteractionTimeout = Integer.parseInt(timeoutParam);
								}
	
								if (context.ad.surveys == null) {
									context.ad.surveys = new HashMap<String, YuMeVastSurveyInfo>();
								}
								
								// Surveys are keyed by the position set at the start tag, pre_ad
								// or post_ad, so a later survey for the same position replaces the
								// earlier one.
								context.ad.surveys.put(surveyInfo.surveyPosition, surveyInfo);
							}
						}	
						
					} else {
						
						VastContext.ensureAdTracker(context.ad);
						
						context.ad.tracker.addUrl(TrackingEvent.SURVEY, textFound);
					}
					
				} else if (name.equalsIgnoreCase("impression")) {
					
					// Every non-empty Impression is counted and tracked, whatever its nesting.
					impressionCount++ ;
					
					VastContext.ensureAdTracker(context.ad);
					
					context.ad.tracker.addUrl(TrackingEvent.IMPRESSION, textFound);
					
				} else if (name.equalsIgnoreCase("tracking")) {
					// trackingEvent is set only by a Tracking start tag inside a collected linear
					// or inside the vendor extension, and it is cleared at every end tag. Tracking
					// text elsewhere is therefore ignored.
					if(!trackingEvent.equals("")) {
						if(!inVendorExtension) {
							if(inLinear && !skipLinear && currentLinear != null) {
								VastContext.ensureLinearTracker(currentLinear);
								tempEventTracker = currentLinear.tracker;
							}
						} else {
							// In the vendor extension, tracking URLs go to the slate's click
							// tracker.
							VastContext.ensureSlateTracker(currentSlate);
							
							tempEventTracker = currentSlate.clickTracker;
						}
						
						if (tempEventTracker != null) {
							// Event names map to progress points: start to ZERO, firstQuartile to
							// TWENTYFIVE, midpoint to FIFTY, thirdQuartile to SEVENTYFIVE and
							// complete to HUNDRED. Any other event, such as pause, is dropped.
							if (trackingEvent.equalsIgnoreCase("creativeview")) {
								tempEventTracker.addUrl(TrackingEvent.CREATIVEVIEW, textFound);
							} else if (trackingEvent.equalsIgnoreCase("start")) {
								tempEventTracker.addUrl(TrackingEvent.ZERO, textFound);
							} else if (trackingEvent.equalsIgnoreCase("firstquartile")) {
								tempEventTracker.addUrl(TrackingEvent.TWENTYFIVE, textFound);
							} else if (trackingEvent.equalsIgnoreCase("midpoint")) {
								tempEventTracker.addUrl(TrackingEvent.FIFTY, textFound);
							} else if (trackingEvent.equalsIgnoreCase("thirdquartile")) {
								tempEventTracker.addUrl(TrackingEvent.SEVENTYFIVE, textFound);
							} else if (trackingEvent.equalsIgnoreCase("complete")) {
								tempEventTracker.addUrl(TrackingEvent.HUNDRED, textFound);
							}
						}
					}
				} else if (name.equalsIgnoreCase("clickthrough")) {
					// A linear click-through goes to the linear tracker and is also remembered in
					// clickThroughUrl. A slate's goes to the slate tracker. An overlay element
					// keeps its own URL instead of a tracker entry.
					if(!inVendorExtension) {
						if(inLinear && !skipLinear) {
							VastContext.ensureLinearTracker(currentLinear);
							tempEventTracker = currentLinear.tracker;
							clickThroughUrl = textFound;
						}
					} else {
						if (!inElement) {
							VastContext.ensureSlateTracker(currentSlate);
							tempEventTracker = currentSlate.clickTracker;
						} else {
							currentElement.setClickThroughUrl(textFound);							
						}
					}
					
					// Only tracker targets get the click URL, because the element case was fully
					// handled above.
					if (!inElement) {
						if (tempEventTracker != null) {
							tempEventTracker.setClickUrl(textFound);
						}
					}
				} else if (name.equalsIgnoreCase("clicktracking")) {
					if(!inVendorExtension) {
						if(inLinear && !skipLinear) {
							VastContext.ensureLinearTracker(currentLinear);
							tempEventTracker = currentLinear.tracker;
						}
					} else {					
						if (!inElement) {
							VastContext.ensureSlateTracker(currentSlate);
							tempEventTracker = currentSlate.clickTracker;
						} else {
							currentElement.setClickTrackingUrl(textFound);							
						}
					}
					
					if (!inElement) {
						if (tempEventTracker != null) {
							tempEventTracker.addUrl(TrackingEvent.CLICK, textFound);
						}
					}
				} else if (name.equalsIgnoreCase("mediafile")) {
					// currentMediaFile is non-null only when its start tag passed the
					// progressive-delivery and supported-type checks. Other media files are
					// dropped here.
					if (!inVendorExtension) {
						if (inLinear && !skipLinear) {
							if(currentMediaFile != null) {
								VastContext.ensureMediaFiles(currentLinear);
								currentMediaFile.setUrl(textFound);
								currentLinear.mediaFiles.add(currentMediaFile);
							}
						}
					} else {
						if(currentMediaFile != null && currentSlate != null && !inVendorLinear) {
							// Inside the vendor extension, media files become assets of the
							// current slate; those of the vendor <Linear> only size media parsed
							// earlier. The catalog is created lazily when the first asset
							// arrives.
							if (currentSlate.assetCatalog == null) {
								currentSlate.assetCatalog = new AssetCatalog();
							}
							
							currentMediaFile.setUrl(textFound);
							
							currentSlate.assetCatalog.add(currentMediaFile);
						}
					}					
				} else if (name.equalsIgnoreCase("filled")) {
					// The first Filled URL stored in the prefetch config wins, even one from an
					// earlier parse with the same context. startDocument creates the config in
					// prefetch mode.
					if(inVendorExtension) {
						if(context.prefetchConfig != null) {
							String filledUrl = context.prefetchConfig.getFilledUrl();
							
							if (filledUrl == null) {
								context.prefetchConfig.setFilledUrl(textFound); 
							}
						}
					}
				} else if (name.equalsIgnoreCase("unfilled")) {
					if(inVendorExtension) {
						if(context.prefetchConfig != null ) {
							String unfilledUrl = context.prefetchConfig.getUnfilledUrl();
							
							if (unfilledUrl == null) {
								context.prefetchConfig.setUnfilledUrl(textFound);
							}
						}
					}
				} else if (name.equalsIgnoreCase("maxtrackers")) {
					// -1 marks an unset limit, so only the first value that reaches the context is
					// kept. maxwrappers and maxwrapperretry below follow the same rule.
					if (inVendorExtension && context.maxTrackers == -1) {
						context.maxTrackers = StringUtil.toInt(textFound);
					}
				} else if (name.equalsIgnoreCase("maxwrappers")) {
					if (inVendorExtension && context.maxWrappers == -1) {
						context.maxWrappers = StringUtil.toInt(textFound);
					}
				} else if (name.equalsIgnoreCase("maxwrapperretry")) {
					if(inVendorExtension && context.maxWrapperRetry == -1) {
						context.maxWrapperRetry = StringUtil.toInt(textFound);
					}
				} else if(name.equalsIgnoreCase("prefetchcallbackinterval")) {
					if(inVendorExtension) {
						// A negative interval means not yet set. The value is read as hh:mm:ss, so
						// 00:05:00 gives 300.
						if(context.prefetchConfig != null && context.prefetchConfig.getPrefetchCallbackInterval() < 0) {
							context.prefetchConfig.setPrefetchCallbackInterval(parseDuration(textFound));
						}
					}
				} else if(name.equalsIgnoreCase("expirationtime")) {
					if (inVendorExtension) {
	
						VastContext.ensureAdDetails(context.ad);
						
						// The expiration is written only while still negative, so the first
						// document that carries it sets it.
						if (context.ad.details.getExpirationTime() < 0) {
							context.ad.details.setExpirationTime(parseDuration(textFound));
						}
					}
				} else if(name.equalsIgnoreCase("creativeretryinterval")) {
					if (inVendorExtension) {
						if (context.prefetchConfig != null && context.prefetchConfig.getCreativeRetryInterval() < 0) {
							context.prefetchConfig.setCreativeRetryInterval(parseDuration(textFound));
						}
					}
				} else if(name.equalsIgnoreCase("creativeretryattempts")) {
					if(inVendorExtension && context.prefetchConfig != null) {
						if (context.prefetchConfig.getCreativeRetryAttempts() < 0) {
							context.prefetchConfig.setCreativeRetryAttempts(StringUtil.toInt(textFound));
						}
					}
				} else if(name.equalsIgnoreCase("controlbaractivetime")){
					if(inVendorExtension) {
						// Requires an open slate: control bar time, user action and slate click
						// action are written to currentSlate without a null check.
						currentSlate.setControlBarInterval(parseDuration(textFound));
					}
				} else if(name.equalsIgnoreCase("orientation")) {
					if (inVendorExtension) {
						// Inside a slate, orientation applies to that slate's assets. While
						// currentSlate is null, it applies to the whole ad's details.
						if (currentSlate != null) {
							currentSlate.assetOrientation = parseOrientation(textFound);
						} else {
							VastContext.ensureAdDetails(context.ad);
							context.ad.details.orientation = parseOrientation(textFound);
						}
					}
				} else if (name.equalsIgnoreCase("useraction")) {
					if(inVendorExtension) {
						currentSlate.setUserAction(textFound);
					}
				} else if (name.equalsIgnoreCase("clickaction")) {
					if(inVendorExtension) {
						if (!inElement) {
							currentSlate.setClickAction(textFound);
						} else {
							currentElement.setClickAction(textFound);
						}
					}
				} else if (name.equalsIgnoreCase("name")) {
					if(inVendorExtension && inElement) { 
						currentElement.setName(textFound);
					}
				} else if (name.equalsIgnoreCase("type")) {
					if(inVendorExtension && inElement) {
						// Unknown kinds and custom overlay banner fall back to ZONE_OVERLAY. An
						// empty Type gets the same kind in the empty-text branch.
						OverlayKind myKind = OverlayKind.ZONE_OVERLAY;

						if(StringUtil.isNotEmpty(textFound)) {
							if (!textFound.equalsIgnoreCase("custom overlay banner")) {
								
								if (textFound.equalsIgnoreCase("timer")) {
									myKind = OverlayKind.TIMER;
								} else if (textFound.equalsIgnoreCase("flip action")) {
									myKind = OverlayKind.FLIP_ACTION;
								} else if (textFound.equalsIgnoreCase("buttons/icons")) {
									myKind = OverlayKind.BUTTONS_ICONS;
								} else if (textFound.equalsIgnoreCase("display")) {
									myKind = OverlayKind.DISPLAY;
								} else if(textFound.equalsIgnoreCase("control")) {
									myKind = OverlayKind.CONTROL;
								}
							}
						}
						
						currentElement.setKind(myKind);
						
					}
				} else if (name.equalsIgnoreCase("region")) {
					if(inVendorExtension && inElement) {
						// Only the four corner names are recognised; any other text gives NONE.
						CornerPosition region = CornerPosition.NONE;

						if(StringUtil.isNotEmpty(textFound)) {
							if (textFound.equalsIgnoreCase("top_left")) {
								region = CornerPosition.TOP_LEFT;
							} else if (textFound.equalsIgnoreCase("top_right")) {
								region = CornerPosition.TOP_RIGHT;
							} else if (textFound.equalsIgnoreCase("bottom_left")) {
								region = CornerPosition.BOTTOM_LEFT;
							} else if (textFound.equalsIgnoreCase("bottom_right")) {
								region = CornerPosition.BOTTOM_RIGHT;
							} else {
								region =  CornerPosition.NONE;
							}
						}
						
						currentElement.region = region;
						
					}
				} else if (name.equalsIgnoreCase("staticresource")) {
					if(inVendorExtension && inElement) {
						// A URL is kept only if the StaticResource start tag set a supported mime
						// type.
						if(currentElement.getMimeType() != null) {
							currentElement.setUrl(textFound);
						}
					}
				} else if (name.equalsIgnoreCase("starttime")) {
					if(inVendorExtension && inElement) {
						currentElement.setStartTime(parseDuration(textFound));
					}
				} else if (name.equalsIgnoreCase("displaymoreinfo")) {
					if(inVendorExtension) {
						VastContext.ensureAdDetails(context.ad);
						
						// Both DisplayMoreInfo and DisplayTimer turn the control bar on. Nothing
						// here turns it off.
						context.ad.details.showControlBar = true;
					}
				} else if (name.equalsIgnoreCase("displaytimer")) {
					if(inVendorExtension) {
						VastContext.ensureAdDetails(context.ad);
						
						context.ad.details.showControlBar = true;

					}
				} else if (name.equalsIgnoreCase("macro")) {
					// Values go to MacroRegistry under the name from the latest Macro start tag. A
					// Macro without a name attribute reuses the previous name.
					if(inVendorExtension && context.primaryRequest && context.ad.macrosSupported) {
						MacroRegistry.put(macroName, textFound);
					}
				} else if (name.equalsIgnoreCase("clicktype")) {
					if(inVendorExtension) {
						clickType = textFound;
					}
				}				
			} else if (name.equalsIgnoreCase("error")) {
				// With no ad yet, the first error URL is still kept in context.errorUrl, but no
				// tracker exists to receive it.
				if(context.errorUrl == null) {
					context.errorUrl = textFound;
				}
			}  else if (name.equalsIgnoreCase("clicktype")) {
				if(inVendorExtension) {
					clickType = textFound;
				}
			} 
		} else {
			if (name.equalsIgnoreCase("extension")) {
				// The vendor-extension flag is cleared only here, so the closing tag of any
				// Extension ends it.
				if (inVendorExtension) {
					inVendorExtension = false;
				}
			} else if (name.equalsIgnoreCase("mediafile")) {
				// A collected media file whose URL text is empty is still added to the linear,
				// with setUrl given null.
				if (inLinear && !skipLinear) {
					if(currentMediaFile != null) {
						VastContext.ensureMediaFiles(currentLinear);
						currentMediaFile.setUrl(textFound);
						currentLinear.mediaFiles.add(currentMediaFile);
					}
				}
			} else if (name.equalsIgnoreCase("linear")) {
				if (!inVendorExtension) {
					/*
					 * a wrapper's linear has been collected, skip any further linears
					 */
					if (wrapperSeen) {
						if (!skipLinear) {
							skipLinear = true;
						}
					}
					
					// An inline linear with no accepted media file is discarded before it can be
					// stored.
					if(inlineSeen) {
						if(currentLinear.mediaFiles == null) {
							currentLinear = null;
						}
					}
					// Linears are stored by creative sequence in first-come order, and a later
					// linear whose sequence is already present is ignored. Creatives without a
					// sequence all share Integer.MAX_VALUE, so only the first of them is kept.
					// Example: sequences 2, 1, 2 store two linears, with sequenceOrder [2, 1].
					if(currentLinear != null) {
						if(context.linearsBySequence == null) {
							context.linearsBySequence = new HashMap<Integer, VastLinear>();
						}
						
						if(!context.linearsBySequence.containsKey(sequence)) {
							context.linearsBySequence.put(sequence, currentLinear);
							
							if(context.sequenceOrder == null) {
								context.sequenceOrder = new ArrayList<Integer>();
							}
							
							context.sequenceOrder.add(sequence);
						}
					}
					inLinear = false;
				} else {
					// When a vendor Linear closes in prefetch mode, the matched pair is forgotten,
					// so the next vendor Linear looks up its own.
					inVendorLinear = false;
					
					if(context.prefetchMode) {
						matchedLinear = null;
						matchedMediaFile = null;
					}
				}
			} else if (name.equalsIgnoreCase("element")) {
				if(inVendorExtension && inElement) {
					if (currentElement != null) {
						// Overlays whose StaticResource had no supported mime type are dropped
						// here.
						if(currentElement.getMimeType() != null) {
							// The name gives a default action, then a recognised click action
							// overrides it. link_to_slate applies only when the name gave none.
							// Example: name play with clickaction link_to_slate stays PLAY; with
							// go_to_url it becomes GOTOURL.
							ElementAction nameAction = ElementAction.NONE;
							
							String actionName = currentElement.getName();
							
							if(StringUtil.isNotEmpty(actionName)) {
								if(actionName.equalsIgnoreCase("replay")) {
									nameAction = ElementAction.REPLAY;
								} else if(actionName.equalsIgnoreCase("play")) {
									nameAction = ElementAction.PLAY;
								} else if (actionName.equalsIgnoreCase("pause")) {
									nameAction = ElementAction.PAUSE;
								} else if (actionName.equalsIgnoreCase("tap")) {
									// tap and swipe both map to FLIP.
									nameAction = ElementAction.FLIP;
								} else if (actionName.equalsIgnoreCase("swipe")) {
									nameAction = ElementAction.FLIP;
								} 
							}
							
							currentElement.action = nameAction;
							
							String clickActionName = currentElement.getClickAction();
							
							ElementAction clickAction = currentElement.action;
							
							if(StringUtil.isNotEmpty(clickActionName)) {
								if (clickActionName.equalsIgnoreCase("go_to_url")) {
									clickAction = ElementAction.GOTOURL;
								} else if (clickActionName.equalsIgnoreCase("link_to_slate")) {
									if (clickAction == ElementAction.NONE) {
										clickAction = ElementAction.LINKTOSLATE;
									}
								} else if (clickActionName.equalsIgnoreCase("close_ad")) {
									clickAction = ElementAction.CLOSEAD;
								} else if (clickActionName.equalsIgnoreCase("call")) {
									clickAction = ElementAction.CALL;
								} else if (clickActionName.equalsIgnoreCase("calendar")) {
									clickAction = ElementAction.CALENDAR;
								}								
							}
							
							currentElement.action = clickAction;
							
							// The overlay is stored on the current slate under the id taken from
							// context.elementCounter at its start tag.
							currentSlate.addElement(currentElement.id, currentElement);
						} else {
							currentElement = null;
						}
					}
					inElement = false;
				}
			} else if (name.equalsIgnoreCase("type")) {
				if(inVendorExtension) {
					if(inElement) {
						// An Element whose Type is empty still gets the default kind.
						currentElement.setKind(OverlayKind.ZONE_OVERLAY);
					}
				}
			}
		}
		// Clearing here means each end tag sees only text gathered since the previous end tag.
		// trackingEvent likewise lives only until the next end tag.
		textBuffer.setLength(0);
		trackingEvent = "";
	}
	
	@Override
	public final void startDocument() throws SAXException {
		// A fresh buffer is made for each document. The flags below are reset per document, while
		// context fields and counters keep their values.
		textBuffer = new StringBuffer();
		vastSeen = false;
		adSeen = false;
		inlineSeen = false;
		wrapperSeen = false;
		vastAdTagUri = null;
		inVendorExtension = false;
		currentLinear = null;
		sequence = Integer.MAX_VALUE;
		skipLinear = false;
		inLinear = false;
		inNonLinear = false;
		linearSeen = false;
		currentMediaFile = null;
		trackingEvent = "";
		mediaType = "";
		mediaDelivery = "";
		matchedMediaFile = null;
		matchedLinear = null;
		adId = "";
		inVendorLinear = false;
		macroName = "";
		inCreatives = false;
		inCreative = false;
		inInlineMediaFile = false;
		hasVideo = false;
		hasImage = false;
		adIdentifier = "";
		hasProgressive = false;
		clickThroughUrl = "";
		clickType = "";
		vastVersion = "";
		impressionCount = 0;
		surveyInfo = null;
		
		// endElement writes prefetch settings into this object. An existing config is kept
		// together with its values.
		if(context.prefetchMode) {
			if(context.prefetchConfig == null) {
				context.prefetchConfig = new PrefetchConfig();
			}
		}
	}
	
	@Override
	public final void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		
		// Text capture restarts at every start tag, but the buffer itself is not cleared here.
		inText = true;
		
		if (name.equalsIgnoreCase("vast")) {
			vastSeen = true;
		} else if (name.equalsIgnoreCase("ad")) {
			// A second Ad aborts the whole parse with VastPlaylistException. Whatever the first Ad
			// produced remains in the context.
			if(adSeen) {				
				context.log.warn("Ignoring 2nd Ad onwards received in VAST playlist.");
				throw new VastPlaylistException();
			} else {
				adSeen = true;
				
				// An existing context.ad is reused rather than replaced. A new one takes the next
				// serialCounter value as its asset id.
				if(context.ad == null) {
					context.ad = new AdData();
					
					context.ad.baseAssetId = ++context.serialCounter;
					
					context.ad.fromVast = true;
				}
			}
		} else if (name.equalsIgnoreCase("inline")) {
			inlineSeen = true;
		} else if (name.equalsIgnoreCase("wrapper")) {
			wrapperSeen = true;
			
			// wrapperCount lives on the context, so it counts wrappers over every parse that
			// shares it.
			context.wrapperCount++;
		} else if (name.equalsIgnoreCase("linear")) {
			linearSeen = true;
			
			// Outside the extension, a new linear starts, tagged with the AdID of the enclosing
			// Creative. Inside the extension in prefetch mode, the vendor Linear is matched
			// against linears already stored.
			if (!inVendorExtension) {
				/*
				 * a wrapper's linear was already collected, ignore this one
				 */
				if(wrapperSeen && skipLinear) {
					currentLinear = null;
					return;
				}
				
				inLinear = true;
				currentLinear = new VastLinear();
				currentLinear.adId = adId;
			} else {
				inVendorLinear = true;
				
				if(context.prefetchMode) {
					// matchedLinear is null when no stored linear has this AdID. In that case the
					// vendor media sizes below are not applied.
					matchedLinear = findMatchingLinear(context, adId);
				}
			}
		} else if (name.equalsIgnoreCase("nonlinear") || name.equalsIgnoreCase("nonlinearads")) {
			inNonLinear = true;
		} else if (name.equalsIgnoreCase("slates")) {
			if (inVendorExtension) {
				// Starting a Slates block replaces any slate map already on the ad. Slate start
				// tags require this map.
				context.ad.slates = new SlateMap();
				
				context.prepareSlates();
				
				context.ad.isSlateAd = true;
			}
		} else if (name.equalsIgnoreCase("element")) {
			// An Element outside the vendor extension leaves no current overlay.
			currentElement = null;
			
			if (inVendorExtension) {
				currentElement = new InteractiveOverlay();
				
				currentElement.id = ++context.elementCounter;
				
				inElement = true;
			}
		} else if (name.equalsIgnoreCase("creatives")) {
			inCreatives = true;
		} else if (name.equalsIgnoreCase("creative")) { 
			inCreative = true;
		} else if (name.equalsIgnoreCase("mediafile") && !inVendorExtension && inlineSeen) {
			inInlineMediaFile = true;
		}
		
		// All attribute handling runs only for elements with at least one attribute. A Creative
		// without attributes therefore keeps the previous creative's sequence and AdID.
		if (attributes.getLength() > 0) {
			if (name.equalsIgnoreCase("vast")) {
				// extract the version attribute of vast spec being followed 
				vastVersion = attributes.getValue("version");
			} else if (name.equalsIgnoreCase("ad")) {
				// extract the id attribute of the Ad tag
				VastContext.ensureAdDetails(context.ad);
				
				adIdentifier = attributes.getValue("id");
				
				// Only the first Ad id that reaches the ad details is stored, as both current and
				// original id. adIdentifier still holds this document's id.
				if (context.ad.details.getAdId() == null) {
					context.ad.details.setAdId(adIdentifier);
					
					context.ad.details.setOriginalAdId(adIdentifier);
				}
			} else if (name.equalsIgnoreCase("tracking")) {
				if((inLinear && !skipLinear) || inVendorExtension) {
					// Outside these blocks trackingEvent stays as the previous end tag left it,
					// which is empty.
					trackingEvent = "";

					String tempAttributeValue = attributes.getValue("event");
					if(StringUtil.isNotEmpty(tempAttributeValue)) {
						trackingEvent = tempAttributeValue.toLowerCase();
					}
				}
			} else if (name.equalsIgnoreCase("mediafile")) {
				if ((inLinear && !skipLinear) || inVendorExtension) {
					if(!inVendorLinear) {
						mediaDelivery = "";
						
						mediaType = "";
						
						currentMediaFile = null;
							
						String tempAttributeValue =  attributes.getValue("delivery");
						if(StringUtil.isNotEmpty(tempAttributeValue)) {
							mediaDelivery = tempAttributeValue;
						}
						
						tempAttributeValue = attributes.getValue("type");
						if(StringUtil.isNotEmpty(tempAttributeValue)) {
							mediaType = tempAttributeValue.toLowerCase();
							
							// video3gpp is normalised to the mime form video/3gpp before the
							// support check.
							if(mediaType.equalsIgnoreCase("video3gpp")) {
								mediaType = "video/3gpp";
							}
							
	
							// Only a type the player supports with progressive delivery gets a
							// MediaInfo. A supported type with delivery streaming leaves
							// currentMediaFile null, so its end tag stores nothing.
							if (YuMeSDKInterfaceImpl.playerHandler.isMimeTypeSupported(mediaType) && mediaDelivery.equalsIgnoreCase("progressive")) {
								hasProgressive = true;
								
								currentMediaFile = new MediaInfo();
								currentMediaFile.setMimeType(mediaType);
								
								tempAttributeValue = attributes.getValue("bitrate");
								if(StringUtil.isNotEmpty(tempAttributeValue)) {
									currentMediaFile.setBitrate(StringUtil.toInt(tempAttributeValue));
								}
								
								tempAttributeValue = attributes.getValue("id");
								if(StringUtil.isNotEmpty(tempAttributeValue)) {
									currentMediaFile.setId(tempAttributeValue);
								}
								
								tempAttributeValue = attributes.getValue("size");
								if(StringUtil.isNotEmpty(tempAttributeValue)) {
									currentMediaFile.setSize(StringUtil.toInt(tempAttributeValue));
								}
								
								tempAttributeValue = attributes.getValue("width");
								if(StringUtil.isNotEmpty(tempAttributeValue)) {
									currentMediaFile.setWidth(StringUtil.toInt(tempAttributeValue));
								}
								
								tempAttributeValue = attributes.getValue("height");
								if(StringUtil.isNotEmpty(tempAttributeValue)) {
									currentMediaFile.setHeight(StringUtil.toInt(tempAttributeValue));
								}
								
								tempAttributeValue = attributes.getValue("scalable");
								if(StringUtil.isNotEmpty(tempAttributeValue)) {
									currentMediaFile.setScalable(tempAttributeValue.equalsIgnoreCase("true"));
								}
								
								tempAttributeValue = attributes.getValue("maintainAspectRatio");
								if(StringUtil.isNotEmpty(tempAttributeValue)) {
									currentMediaFile.setMaintainAspectRatio(tempAttributeValue.equalsIgnoreCase("true"));
								}
								
								// Any type containing image/ counts as an image, and every other
								// accepted type as video.
								if (mediaType.contains("image/")) {
									hasImage = true;
								} else {
									hasVideo = true;
								}
							}
						}
					} else {
						// Inside the vendor Linear, media files are not collected. In prefetch
						// mode their size updates the stored media file with the same id in the
						// matched linear. Example: id m1 with size 5000 sets size 5000 on stored
						// media m1.
						if (context.prefetchMode) {
							String tempAttributeValue = attributes.getValue("id");
							
							if (StringUtil.isNotEmpty(tempAttributeValue)) {
								matchedMediaFile = findMatchingMedia(matchedLinear, tempAttributeValue);
							}
							
							tempAttributeValue = attributes.getValue("size");
							
							if (StringUtil.isNotEmpty(tempAttributeValue) && matchedMediaFile != null) {
								matchedMediaFile.setSize(StringUtil.toInt(tempAttributeValue));
							}
						}
					}
				}
			} else if (name.equalsIgnoreCase("extension")) {
				String tempExtensionType = attributes.getValue("type");
				// Only an Extension whose type is yume, compared case-insensitively, opens the
				// vendor extension; other extensions are ignored.
				if (tempExtensionType != null && tempExtensionType.equalsIgnoreCase("yume")) {
					inVendorExtension = true;
				}
			} else if (name.equalsIgnoreCase("creative")) {
				// A creative without a sequence falls back to Integer.MAX_VALUE, and one without
				// AdID to an empty string.
				sequence = Integer.MAX_VALUE;
				
				String tempValue = attributes.getValue("sequence");
				if(StringUtil.isNotEmpty(tempValue)) {
					sequence = StringUtil.toInt(tempValue);
				}
				
				adId = "";
				
				tempValue = attributes.getValue("AdID");
				if(StringUtil.isNotEmpty(tempValue)) {
					adId = tempValue;
				}
				
			} else if (name.equalsIgnoreCase("slate")) {
				// A Slate outside the vendor extension leaves no current slate.
				currentSlate = null;
				
				if (inVendorExtension) {
					currentSlate = new Slate();
					
					// Slates and ads draw their asset ids from the same serialCounter.
					currentSlate.assetId = ++context.serialCounter;
					
					String temp = attributes.getValue("id");
					if(StringUtil.isNotEmpty(temp)) {
						currentSlate.setName(temp);
					}
					
					temp = attributes.getValue("next");
					if(StringUtil.isNotEmpty(temp)) {
						currentSlate.setNextSlateId(temp);
					}
					
					String slateIdentifier = currentSlate.getName();
					
					// Requires context.ad.slates from a preceding Slates start tag. The slate is
					// registered under getName(), which is its id attribute when present.
					context.ad.slates.addSlateId(slateIdentifier);
					
					context.ad.slates.putSlate(currentSlate, slateIdentifier);
				}
				
			} else if (name.equalsIgnoreCase("clickaction")) {
				if(inVendorExtension) {
					// slateId and transitionEffect go to the overlay element when one is open,
					// else to the current slate. phoneNumber is read only for elements.
					String temp = attributes.getValue("slateId");
					if(StringUtil.isNotEmpty(temp)) {
						if (!inElement) {
							currentSlate.setClickSlateId(temp);
						} else {
							currentElement.setTargetSlateId(temp);
						}
					}
					
					temp = attributes.getValue("transitionEffect");
					
					if(StringUtil.isNotEmpty(temp)) {
						if (!inElement) {
							currentSlate.setTransitionEffect(parseTransitionEffect(temp));
						} else {
							currentElement.setTransitionEffect(parseTransitionEffect(temp));
						}
					}
					
					if (inElement) {
						temp = attributes.getValue("phoneNumber");
						
						if(StringUtil.isNotEmpty(temp)) {
							currentElement.setPhoneNumber(temp);
						}
					}
					
				}
			
			} else if (name.equalsIgnoreCase("region")) {
				if(inVendorExtension && inElement) {
					// Placement is given as integer percentages of the view, plus a stacking order
					// and a position within the region.
					String temp = attributes.getValue("xPercentage");
					if(StringUtil.isNotEmpty(temp)) {
						currentElement.setXPercent(StringUtil.toInt(temp));
					}
					
					temp = attributes.getValue("yPercentage");
					if(StringUtil.isNotEmpty(temp)) {
						currentElement.setYPercent(StringUtil.toInt(temp));
					}
					
					temp = attributes.getValue("heightPercentage");
					if(StringUtil.isNotEmpty(temp)) {
						currentElement.setHeightPercent(StringUtil.toInt(temp));
					}
					
					temp = attributes.getValue("widthPercentage");
					if(StringUtil.isNotEmpty(temp)) {
						currentElement.setWidthPercent(StringUtil.toInt(temp));
					}
					
					temp = attributes.getValue("zIndex");
					if(StringUtil.isNotEmpty(temp)) {
						currentElement.setZIndex(StringUtil.toInt(temp));
					}
					
					temp = attributes.getValue("position");
					if(StringUtil.isNotEmpty(temp)) {
						currentElement.setPositionInRegion(StringUtil.toInt(temp));
					}
				}
			} else if (name.equalsIgnoreCase("staticresource")) {
				if(inVendorExtension && inElement) {
					String temp = attributes.getValue("creativeType");
					if(StringUtil.isNotEmpty(temp)) {
						// An unsupported creativeType leaves the mime type unset. That later drops
						// both the URL and the whole element.
						if (YuMeSDKInterfaceImpl.playerHandler.isMimeTypeSupported(temp)) {
							currentElement.setMimeType(temp);
							
							temp = attributes.getValue("size");
							if(StringUtil.isNotEmpty(temp)) {
								currentElement.setResourceSize(StringUtil.toInt(temp));
							}	
						}
					}
				}
			} else if (name.equalsIgnoreCase("macros")) {
				if (inVendorExtension) {
					if (context.primaryRequest) {
						// Only the primary request decides whether macros are supported. Macro
						// elements are ignored unless this flag is true.
						String temp = attributes.getValue("support");
						if(StringUtil.isNotEmpty(temp)) {
							context.ad.macrosSupported = temp.equalsIgnoreCase("true");
						}	
					}
				}
			} else if (name.equalsIgnoreCase("macro")) {
				if(inVendorExtension) {
					if (context.primaryRequest && context.ad.macrosSupported) {
						String temp = attributes.getValue("name");
						if(StringUtil.isNotEmpty(temp)) {
							macroName = temp;
						}
					}
				}
			} else if (name.equalsIgnoreCase("survey")) {
				
				if (inVendorExtension) {
					if (context.primaryRequest) {
						if (YuMeSDKInterfaceImpl.surveyInterface != null) {
							surveyInfo = new YuMeVastSurveyInfo();
							
							if(attributes.getValue("provider") != null) {
								// Provider yume is stored in lower case so the end-tag check
								// matches; other providers keep their own text.
								if(attributes.getValue("provider").equalsIgnoreCase("yume")) {
										surveyInfo.surveyProvider = "yume";
								} else {
									surveyInfo.surveyProvider = attributes.getValue("provider");
								}
							}
								
							if(attributes.getValue("position") != null) {
								// Positions pread and postad become pre_ad and post_ad. Other
								// values leave the position as created.
								if(attributes.getValue("position").equalsIgnoreCase("pread")) {
									surveyInfo.surveyPosition = "pre_ad";
								} else if(attributes.getValue("position").equalsIgnoreCase("postad")) {
									surveyInfo.surveyPosition = "post_ad";
								}
							}
							
							// A missing, non-numeric or non-positive timeout leaves surveyTimeout
							// as created. A parse error is only logged.
							int timeout = 0;
							if(attributes.getValue("timeout") != null) {
								try {
									timeout = Integer.parseInt(attributes.getValue("timeout"));
								} catch (NumberFormatException e) {
									e.printStackTrace();
									context.log.error(" Log :  NumberFormatException ");
								}
								
								if(timeout > 0 ) {
									surveyInfo.surveyTimeout = timeout;
								}
							}
							
						}
					}		
				}			
			}
		}
	}
	
	/*
	 * converts a hh:mm:ss timestamp to seconds, 0 if it is not in that form
	 */
	private static int parseDuration(final String timestamp) {
		// Example: 01:02:03 gives 1*3600 + 2*60 + 3 = 3723. Text such as 90 or 1:30 has fewer than
		// three parts and gives 0.
		int duration = 0;

		if (StringUtil.isNotEmpty(timestamp)) {
			final String[] parts = timestamp.split(":");
			if(parts != null) {
				if (parts.length == 3) {
					duration = 
					StringUtil.toInt(parts[0]) * 3600 + 
					StringUtil.toInt(parts[1]) * 60 +
					StringUtil.toInt(parts[2]);
				}
			}
		}

		return duration;
	}

	private static YuMeTransitionEffect parseTransitionEffect (final String transitionEffect) {
		// Only flip selects FLIP; none, empty or any other text gives NONE.
		YuMeTransitionEffect myEffect = YuMeTransitionEffect.NONE;

		if (StringUtil.isNotEmpty(transitionEffect)) {
			if (transitionEffect.equalsIgnoreCase("none")) {
				myEffect = YuMeTransitionEffect.NONE;
			} else if (transitionEffect.equalsIgnoreCase("flip")) {
				myEffect = YuMeTransitionEffect.FLIP;
			} 
		}

		return myEffect;
	}
	
	private static YuMeOrientation parseOrientation (final String orientation) {
		
		// none, empty or unknown text allows both orientations, while portrait or landscape locks
		// to one.
		YuMeOrientation myOrientation = YuMeOrientation.PORTRAIT_LANDSCAPE;
		
		if (StringUtil.isNotEmpty(orientation)) {
			if (orientation.equalsIgnoreCase("none")) {
				myOrientation = YuMeOrientation.PORTRAIT_LANDSCAPE;
			} else if (orientation.equalsIgnoreCase("portrait")) {
				myOrientation = YuMeOrientation.PORTRAIT_ONLY;
			} else if (orientation.equalsIgnoreCase("landscape")) {
				myOrientation = YuMeOrientation.LANDSCAPE_ONLY;
			}
		}
		
		return myOrientation;
	}
	
	private static VastLinear findMatchingLinear(final VastContext localContext, final String creativeId) {
		VastLinear myLinear = null;
		
		// Scans linears in the order they were first stored and returns the first whose AdID
		// equals creativeId, ignoring case, or null. A creative without AdID stored an empty
		// string, which matches an empty creativeId.
		if (localContext.sequenceOrder != null &&
				localContext.linearsBySequence != null) {
			
			final int count = localContext.sequenceOrder.size();
			
			for (int i = 0; i < count; i++) {
				final Integer key = localContext.sequenceOrder.get(i);
				myLinear = localContext.linearsBySequence.get(key);
				
				if (myLinear != null) {
					if (myLinear.adId.equalsIgnoreCase(creativeId)) {
						/*
						 * found linear, break out of the loop
						 */
						break;
					} else {
						// Reset so that a non-match on the last entry returns null rather than
						// that linear.
						myLinear = null;
					}
				}
			}
		}
		
		return myLinear;
	}
	
	private static MediaInfo findMatchingMedia(final VastLinear linear, final String mediaId) {
		MediaInfo myMediaInfo = null;
		
		// Returns the first media file of the linear whose id equals mediaId, ignoring case.
		// Returns null when the linear, its media list or a match is missing.
		if (linear != null && linear.mediaFiles != null) {
			final ArrayList<MediaInfo> mediaList = linear.mediaFiles.getMediaList();
			
			if (mediaList != null) {
				
				final int size = mediaList.size();
				
				for (int i = 0; i < size; i++) {
					final MediaInfo myMedia = mediaList.get(i);
					
					if (myMedia != null) {
						if (myMedia.getId().equalsIgnoreCase(mediaId)) {
							myMediaInfo = myMedia;
							
							break;
						}
					}
				}
			}
		}
		
		return myMediaInfo;
	}
}
