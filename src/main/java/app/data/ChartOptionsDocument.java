/*
 * Keeps the chart's display options as one shared instance: three flags, the set of price
 * overlays, the indicator studies with their order, and the color generator that colors new
 * overlays. All of it is saved as one JSON object under the chart.options property and rebuilt
 * from it. Overlays read from JSON stay plain maps until loadOverlay turns them into objects,
 * while parseStudies builds every study at once. The toggle and update methods save at once and
 * publish ChartOverlaysChangedNotification. A subscription made in the constructor runs
 * validateOverlayTypes when chartOptionsNeedSetup is published.
 */
package app.data;

import android.util.Log;

import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BollingerBandsOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BookValueLineOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.EmaOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.ParabolicSarOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.SmaOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.TradeMarkersOverlayType;

import app.core.ActivityHolder;
import app.core.CollectionUtils;
import app.core.Event;
import app.core.EventBus;
import app.core.JsonConverter;
import app.core.NumberUtils;

import app.chart.ChartLayerBase;
import app.chart.MacdChart;
import app.chart.MfiIndicator;
import app.chart.ObvChart;
import app.chart.RsiChart;
import app.chart.StochasticIndicator;

import app.feed.AppProperties;

import app.overlay.OverlayType;

import app.series.SeriesFactory;
import app.series.SeriesProvider;

import app.ui.ViewUtils;

import app.util.ColorGenerator;
import app.util.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChartOptionsDocument implements Document {
	/**
	 * Study keys in display order; getStudies walks this list, and toggleStudy, addStudy and
	 * removeStudy edit it together with studyInstances.
	 */
	private ArrayList studiesOrder; // list of names
	/**
	 * Values start as maps from the saved JSON and are swapped for OverlayType objects by
	 * loadOverlay, so readers go through loadOverlay rather than casting.
	 */
	private HashMap overlays; // dictionary from key to overlay type or its saved settings
	/**
	 * Looked up with an overlay map's "type" value; a type missing here makes loadOverlay return
	 * null.
	 */
	private HashMap overlayClasses; // dictionary from name to Class object
	/**
	 * Filled by parseStudies or the toggle methods; loadStudy also accepts map values that hold
	 * "type" and "dict".
	 */
	private Map studyInstances; // dictionary from key to study or its saved settings
	/**
	 * Hands out the next color for each overlay that toggleOverlay adds; its current color is
	 * saved as lastOverlayColor and set again by parseOptions.
	 */
	private ColorGenerator overlaySettings;
	/**
	 * Fixed in the constructor to the five built-in study type names and only read back through
	 * getStudyKeys.
	 */
	private ArrayList studyKeys;
	private boolean combineVolumeAndPrice;
	private boolean displayNews;
	private boolean compactPriceInfo;

	/**
	 * Built-in study types by name; each entry has a label, a "dict" list of setting descriptors
	 * (key, label, property key, default value, type) and a factory that builds the chart layer.
	 */
	private Map studyTypes;
	/**
	 * Created on the first getInstance call.
	 */
	private static ChartOptionsDocument instance; 

	/**
	 * Stores under the overlay's own key, replacing any entry already there, map or object,
	 * without saving.
	 */
	public void putOverlay(OverlayType overlay) {
		getOverlays2().put(overlay.getKey(), overlay);
	}
	/**
	 * Copies the order first and resolves each key with loadStudy; keys with no study instance are
	 * left out, so the result can be shorter than studiesOrder.
	 */
	public ArrayList getStudies() {
		ArrayList allStudies = new ArrayList();
		ArrayList order_ = new ArrayList(getStudiesOrder());
		for(Iterator it = order_.iterator(); it.hasNext();) {
			String key = (String)it.next();
			SeriesProvider study = loadStudy(key);
			if (study != null)
				allStudies.add(study);
		}
		return allStudies;
	}

	/**
	 * Resolves each stored entry through loadOverlay and drops those that can't be built; the
	 * result follows HashMap order, not the order overlays were added in.
	 */
	public ArrayList getOverlays() {
		ArrayList retval = new ArrayList();
		for (Iterator<String> it = getOverlays2().keySet().iterator();
		    it.hasNext();) {
			OverlayType type = loadOverlay((String)it.next());
			if (type != null) {
				retval.add(type);
			}
		}
		return retval;
	}
	
	/**
	 * Returns the cached study for the key, or builds one from a map holding "type" and "dict" and
	 * stores it back, so later calls get the same object; an absent key gives null.
	 */
	private SeriesProvider loadStudy(String key) {
		// Study already loaded?
		Object overlay_ = getStudyInstances().get(key);
		if (overlay_ instanceof Map) {
			Map study_ = (Map)overlay_; // partially loaded
			String studyType = (String)study_.get("type");
			Map typeDict = (Map)getStudyTypes().get(studyType);
			SeriesProvider sp = buildStudy(typeDict, studyType);
			// The saved dict replaces the defaults that buildStudy read from properties.
			sp.setSettings((HashMap)study_.get("dict")); // load settings
			getStudyInstances().put(key, sp); // put back
			return sp;
		}
		else if (overlay_ != null) {
			return (SeriesProvider) overlay_; // return object
		}
		return null;
	}

	public ChartOptionsDocument() {
		setDisplayNews(true);
		// Build ordered list of study keys
    	setStudyKeys(new ArrayList<String>(Arrays.asList("rsi", "stochastic", "macd", "mfi", "obv")));
	    setCombineVolumeAndPrice(defaultCombineVolumeAndPrice());
	    setDisplayNews(defaultDisplayNews());
	    // Keys are the names stored as an overlay's "type"; mapFromPairs takes each value before
	    // its key.
	    setOverlayClasses(CollectionUtils.mapFromPairs(
	                                                SmaOverlayType.class, "sma",
	                                                EmaOverlayType.class, "ema",
	                                                BollingerBandsOverlayType.class, "bbands",
													ParabolicSarOverlayType.class, "psar",
													BookValueLineOverlayType.class, "bookvalueline",
													TradeMarkersOverlayType.class, "trademarkers"
	                                    ));
	    // Each descriptor's default is used by buildStudy only when its property is unset; for
	    // example RSI's p reads rsiPeriod.setting and otherwise falls back to "14".
	    setStudyTypes(CollectionUtils.mapFromPairs(
	      
	    		CollectionUtils.mapFromPairs("RSI: Relative Strength Index", "label",
                  new ArrayList<HashMap>(Arrays.asList(
                                                   CollectionUtils.mapFromPairs("p", "key", "Period", "label", "rsiPeriod.setting", "propKey", "14", "propVal", "unsigned", "type")
                                                   )), "dict",
                  (SeriesFactory)(provider) -> ChartOptionsDocument.createRsi(provider), "factory"
          ), "rsi",
	    		
	    		CollectionUtils.mapFromPairs("Stochastic", "label",
                  new ArrayList<HashMap>(Arrays.asList(
                                                   CollectionUtils.mapFromPairs("fkp", "key", "K Fast", "label", "stoch.inFastKPeriod.setting", "propKey", "14", "propVal", "unsigned", "type"),
                                                   CollectionUtils.mapFromPairs("skp", "key", "K Slow", "label", "stoch.inSlowKPeriod.setting", "propKey", "3", "propVal", "unsigned", "type"),
                                                   CollectionUtils.mapFromPairs("sdp", "key", "D Slow", "label", "stoch.inSlowDPeriod.setting", "propKey", "3", "propVal", "unsigned", "type")
                                                   )), "dict",
                  (SeriesFactory)(provider) -> ChartOptionsDocument.createStochastic(provider), "factory"
          ), "stochastic",
	    		  
	    		  		CollectionUtils.mapFromPairs("MFI: Money Flow Index", "label",
	                  new ArrayList<HashMap>(Arrays.asList(
	                                                   CollectionUtils.mapFromPairs("p", "key", "Period", "label", "mfiTimePeriod.setting", "propKey", "14", "propVal", "unsigned", "type")
	                                                   )), "dict",
	                  (SeriesFactory)(provider) -> ChartOptionsDocument.createMfi(provider), "factory"
	          ), "mfi",
	          CollectionUtils.mapFromPairs("OBV: On Balance Volume", "label",
	                  new ArrayList<Object>(Arrays.asList(
	                                                   )), "dict",
	                  (SeriesFactory)(provider) -> ChartOptionsDocument.createObv(provider), "factory"
	          ), "obv",
	          CollectionUtils.mapFromPairs("MACD: Moving Average Convergence Divergence", "label",
	                  new ArrayList<HashMap>(Arrays.asList(
	                                                   CollectionUtils.mapFromPairs("slow", "key", "Slow", "label", "macdSlow.setting", "propKey", "26", "propVal", "unsigned", "type"),
	                                                   CollectionUtils.mapFromPairs("fast", "key", "Fast", "label", "macdFast.setting", "propKey", "12", "propVal", "unsigned", "type"),
	                                                   CollectionUtils.mapFromPairs("signalPeriod", "key", "Signal Period", "label", "macdSignalPeriod.setting", "propKey", "9", "propVal", "unsigned", "type")
	                                                                       )), "dict",
                  (SeriesFactory)(provider) -> ChartOptionsDocument.createMacd(provider), "factory"
          ), "macd"
	            ));
	    // load all defaults and options here - overlay definitions, previous settings
	    setOverlaySettings(new ColorGenerator());
	    // The generator is created and tuned before resetToDefaults, because parseOptions sets its
	    // color and addDefaultOverlays draws colors from it.
	    getOverlaySettings().setSaturationRange(0.2f);
	    getOverlaySettings().setSaturationMin(0.8f);
	    getOverlaySettings().setBrightnessRange(0.2f);
	    getOverlaySettings().setBrightnessMin(0.8f);
	    // Loads saved options and adds missing default overlays; adding one saves and publishes
	    // while the constructor is still running.
	    resetToDefaults();
	    EventBus.getInstance().subscribe("chartOptionsNeedSetup", null, null, (event) -> {
	    			onSetupNeeded(event);
	    		});
	}

    private void onSetupNeeded(Event event) {
    		// Validate all the overlay types
    		validateOverlayTypes();
    }
    
	/**
	 * Each factory parses its periods from the provider's params under the descriptor keys of its
	 * study type; for RSI that key is p.
	 */
	private static ChartLayerBase createRsi(SeriesProvider sp) {
	 	RsiChart rsiIndicator = new RsiChart(ActivityHolder.getActivity());
	 	rsiIndicator.setTimePeriod(NumberUtils.parseInt((String)sp.getParams().get("p")));
	 	rsiIndicator.updateTitle();
	 	return rsiIndicator;
	}

	/**
	 * Reads the three periods under fkp, skp and sdp, matching the Stochastic descriptors
	 * (defaults 14, 3 and 3), and refreshes the label only after all are set.
	 */
	private static ChartLayerBase createStochastic(SeriesProvider sp) {
        StochasticIndicator stochasticIndicator = new StochasticIndicator(ActivityHolder.getActivity());
        stochasticIndicator.setFastKPeriod(NumberUtils.parseInt((String)sp.getParams().get("fkp")));
        stochasticIndicator.setSlowKPeriod(NumberUtils.parseInt((String)sp.getParams().get("skp")));
        stochasticIndicator.setSlowDPeriod(NumberUtils.parseInt((String)sp.getParams().get("sdp")));
        stochasticIndicator.updateChartLabel();
        return stochasticIndicator;
	}
	
	private static ChartLayerBase createMfi(SeriesProvider sp) {
        MfiIndicator mfiIndicator = new MfiIndicator(ActivityHolder.getActivity());
        mfiIndicator.setTimePeriod(NumberUtils.parseInt((String)sp.getParams().get("p")));
        mfiIndicator.updateChartLabel();
        return mfiIndicator;
	}

 	/**
 	 * OBV has no settings, so the provider is not read.
 	 */
 	private static ChartLayerBase createObv(SeriesProvider sp) {
        ObvChart obvIndicator = new ObvChart(ActivityHolder.getActivity());
        obvIndicator.applyObvLabel();
 	return obvIndicator;
	}

	/**
	 * Sets slow, fast and signal periods (descriptor defaults 26, 12 and 9) before updating the
	 * label.
	 */
	private static ChartLayerBase createMacd(SeriesProvider sp) {
        MacdChart macdIndicator = new MacdChart(ActivityHolder.getActivity());
        macdIndicator.setSlow(NumberUtils.parseInt((String)sp.getParams().get("slow")));
        macdIndicator.setFast(NumberUtils.parseInt((String)sp.getParams().get("fast")));
        macdIndicator.setSignalPeriod(NumberUtils.parseInt((String)sp.getParams().get("signalPeriod")));
        macdIndicator.updateMacdLabel();
        return macdIndicator;
	}
	
	/* ensure any default overlays are loaded */
	private void addDefaultOverlays() {
		// Runs only when neither chart options nor movingAveragePeriods has ever been saved;
		// overlays is empty here after resetToDefaults, so each toggle below adds.
		if (AppProperties.getString("chart.options") == null && (AppProperties.getString("movingAveragePeriods") == null)) {
			// There are no current overlays specified (no options saved yet; a saved empty list
			// is the user's choice and stays)
			// Add a 20-day Simple Moving Average overlay, a Book Value line overlay and a trade markers overlay
			SmaOverlayType smaOverlay = new SmaOverlayType();
			smaOverlay.setPeriod(20);
			// Each toggleOverlay call saves, so chart.options exists after this first call.
			toggleOverlay(smaOverlay);
			toggleOverlay(new BookValueLineOverlayType());
			toggleOverlay(new TradeMarkersOverlayType());
			// Note the new overlay list version:
			AppProperties.setString("ChartOptionsDoc.version", "2");
		}
		// Options saved before version 2 get the newer overlays added
		if (AppProperties.getInt("ChartOptionsDoc.version", 1) < 2) {
			// Add a Book Value line overlay and a trade markers overlay
			toggleOverlay(new BookValueLineOverlayType());
			// A missing version reads as 1, so options saved without one get this block; since
			// toggleOverlay removes an overlay whose key is already present, only absent keys end
			// up added.
			toggleOverlay(new TradeMarkersOverlayType());
			// Note the new overlay list version:
			AppProperties.setString("ChartOptionsDoc.version", "2");
		}
	}
	
	private void setCombineVolumeAndPrice(boolean b) {
		combineVolumeAndPrice = b;
	}

	public static ChartOptionsDocument getInstance() {
		// The check and creation both run under the class lock, so only one instance is ever
		// built.
		synchronized(ChartOptionsDocument.class){
			if (instance == null) {
				instance = new ChartOptionsDocument();
			}
		}
		return instance;
	}
	
	public ArrayList getStudiesOrder() {
		return studiesOrder;
	}
	public Map getStudyTypes() {
		return studyTypes;
	}

	/**
	 * Checks only the key, so a saved map not yet resolved by loadOverlay counts as present.
	 */
	public boolean hasOverlay(OverlayType t) {
		return getOverlays2().get(t.getKey()) != null;
	}

	/**
	 * Matches by study type, not by instance key.
	 */
	public boolean hasStudy(String name) {
		return findStudyByName(name) != null;
	}
	
	public boolean isCompactPriceInfo() {
		return compactPriceInfo;
	}
	
	/**
	 * Nothing changes when no options have been saved.
	 */
	public void loadSavedOptions() {
		String optionsJson = AppProperties.getString("chart.options");
		parseOptions(optionsJson);
	}

	// parse the option settings from a json string
	public void parseOptions(String optionsJson) {
		// Leaves state untouched when the string is null, doesn't parse, or isn't a JSON object.
		if (optionsJson == null) return;
		Object parsedOptions = JsonConverter.deserialize(optionsJson);
		if (parsedOptions == null) return;
		// load into docs object
		if (!(parsedOptions instanceof Map)) return;
		Map dict_ = (Map)parsedOptions;
		// Each flag falls back to its default when missing or not a boolean.
		setCombineVolumeAndPrice(dict_.get("combineVolAndPrice") instanceof Boolean ? 
	                            (Boolean)dict_.get("combineVolAndPrice") : defaultCombineVolumeAndPrice());
		setDisplayNews(dict_.get("displayNews") instanceof Boolean ? 
                (Boolean)dict_.get("displayNews") : defaultDisplayNews());
		setCompactPriceInfo(dict_.get("compactPriceInfo") instanceof Boolean ? 
                (Boolean)dict_.get("compactPriceInfo") : defaultCompactPriceInfo());
		// Unlike the flags, lastOverlayColor, overlay and studies are read without a fallback, so
		// the object is expected to hold all three.
		getOverlaySettings().setColor(ColorUtils.fromNumber(((Number)dict_.get("lastOverlayColor")).intValue()));
		// get overlays here
		setOverlays(new HashMap<Object, Object>((Map<Object, Object>)dict_.get("overlay"))); // shallowcopy
		// Studies, by contrast, are all built now through parseStudies.
		setStudyInstances(parseStudies(new HashMap<Object, Object>((Map<Object, Object>)dict_.get("studies"))));
		List<String> _studiesOrder = (List<String>)dict_.get("studiesOrder");
		// A missing studiesOrder becomes an empty list, and getStudies then returns nothing even
		// if studyInstances holds studies.
		setStudiesOrder(_studiesOrder == null ? new ArrayList<String>() : new ArrayList<String>(_studiesOrder));
	}

	/**
	 * Builds one provider per saved entry from its "type", then replaces the default settings with
	 * a copy of the whole saved entry, "type" included; each type is expected to name an entry of
	 * studyTypes.
	 */
	public HashMap parseStudies(Map studiesMap) {
		HashMap retval = new HashMap();
		for (Iterator<Object> it = studiesMap.keySet().iterator(); it.hasNext();) {
			String keyName = (String)it.next();
			// Map name onto type, and build the study from its type
			Map study = (Map)studiesMap.get(keyName);
			String studyType = (String)study.get("type");
			Map typeDict = (Map)getStudyTypes().get(studyType);
			SeriesProvider sp = buildStudy(typeDict, studyType);
			sp.setSettings(new HashMap(study));
			retval.put(keyName, sp);
		}
		return retval;
	}

  /**
   * Turns a study type entry into a provider with defaults: dictKeys keeps the descriptor order,
   * and each setting is the property named by propKey or else propVal. For MACD with nothing
   * saved, settings become slow "26", fast "12", signalPeriod "9"; OBV's empty dict gives empty
   * settings. The provider is not stored in studyInstances.
   */
  public SeriesProvider buildStudy(Map typeDict, String studyType) {
		SeriesProvider sp = new SeriesProvider();
		sp.setType(studyType);
		sp.setLabel((String)typeDict.get("label"));
		List dictList = (List)typeDict.get("dict");
		ArrayList dictKeys = new ArrayList();
		HashMap settings = new HashMap();
			// populate the settings from AppProperties with defaults
		for (Iterator it = dictList.iterator(); it.hasNext();) {
			Map dictItem = (Map)it.next();
			dictKeys.add(dictItem.get("key"));
				// Load setting now if present
			settings.put(dictItem.get("key"), AppProperties.getStringOrDefault((String)dictItem.get("propKey"), (String)dictItem.get("propVal")));
		}
		sp.setDictKeys(dictKeys);
		sp.setSettings(settings);
		sp.setDictList(dictList);
		sp.setFactory((SeriesFactory)typeDict.get("factory"));
		return sp;
	}

	/**
	 * Drops by key without saving.
	 */
	public void removeOverlay(OverlayType ov) {
		getOverlays2().remove(ov.getKey());
	}

	/**
	 * Neither this nor addStudy saves; ArrayList.remove takes out only the first matching key from
	 * the order.
	 */
	public void removeStudy(SeriesProvider sp) {
		// remove from the list of keys
		getStudiesOrder().remove(sp.getKey());
		getStudyInstances().remove(sp.getKey());
	}

	/**
	 * Clears overlays, studies and order, then reloads whatever chart.options holds before adding
	 * default overlays, so saved options come back; resetOptions goes through here as well.
	 */
	public void resetToDefaults() {
	    	setOverlays(new HashMap(10)); // keyed by type
	    	setStudyInstances(new HashMap(10));
	    	setStudiesOrder(new ArrayList(Arrays.asList()));
	    	loadSavedOptions();
		addDefaultOverlays();
	}

	/**
	 * Writes all in-memory state to chart.options, including overlays still held as maps, then
	 * publishes the change with this document passed along.
	 */
	public void saveOptions() {
		// save current settings to prefs
		Integer lastOverlayColor = ColorUtils.toRgba(getOverlaySettings().toColor());
		HashMap options = CollectionUtils.mapFromPairs(
				                  isCombineVolumeAndPrice(), "combineVolAndPrice",
				                  isDisplayNews(), "displayNews",
				                  isCompactPriceInfo(), "compactPriceInfo",
				                  getOverlays2(), "overlay",
				                  lastOverlayColor, "lastOverlayColor",
				                  getStudyInstances(), "studies",
				                  getStudiesOrder(), "studiesOrder"
     			              );
		// write to preferences
		AppProperties.setString("chart.options", JsonConverter.serialize(options));
		// Notify
		EventBus.getInstance().publish("ChartOverlaysChangedNotification", this);
	}
	
	/**
	 * Each update method is its setter plus a save; the bare setters don't persist or notify.
	 */
	public void updateCombineVolumeAndPrice(boolean newValue) {
		setCombineVolumeAndPrice(newValue);
		saveOptions();
	}
	
	public void setCompactPriceInfo(boolean newValue) {
		compactPriceInfo = newValue;
	}
	
	public void updateCompactPriceInfo(boolean newValue) {
		setCompactPriceInfo(newValue);
		saveOptions();
	}

	public void setDisplayNews(boolean b) {
		displayNews = b;
	}

	@Override
	public String getContents(String s) {
		return AppProperties.getStringOrDefault("chart.options", "");  // get the document contents
	}

	public void updateDisplayNews(boolean b) {
		setDisplayNews(b);
		saveOptions();
	}
	
	@Override
	public boolean loadContents(String contents, String identifier) {
		// replace document contents
		parseOptions(contents.toString());
		// save document
		saveOptions();
		return true;
	}

	public void setOverlays(HashMap overlays) {
		this.overlays = overlays;
	}

	@Override
	public boolean handleChange(HashMap change) {
		return false;
	}

	public void setOverlaySettings(ColorGenerator overlaySettings) {
		this.overlaySettings = overlaySettings;
	}

	public void setOverlayClasses(HashMap overlayClasses) {
		this.overlayClasses = overlayClasses;
	}

	public void setStudyInstances(Map studyInstances) {
		this.studyInstances = studyInstances;
	}

	public void setStudyKeys(ArrayList studyKeys) {
		this.studyKeys = studyKeys;
	}

	public void setStudiesOrder(ArrayList studiesOrder) {
		this.studiesOrder = studiesOrder;
	}

	public void setStudyTypes(Map studyTypes) {
		this.studyTypes = studyTypes;
	}

	/**
	 * Appends the key even if the order list already holds it.
	 */
	public void addStudy(SeriesProvider sp) {
		getStudiesOrder().add(sp.getKey());
		getStudyInstances().put(sp.getKey(), sp);
	}
	
	/**
	 * Presence is decided by key alone: an existing entry, map or object, is removed; otherwise
	 * the new overlay takes the generator's next color and is added. Either way options are saved
	 * and the change published.
	 */
	public void toggleOverlay(OverlayType newObj) {
		// find the current overlay for this key, if any
		String key = newObj.getKey();
		Object obj = getOverlays2().get(key);
		if (obj != null) {
			getOverlays2().remove(key);
		}
		else {
			// not in map - give it the next color and add it
			newObj.setColor(getOverlaySettings().next());
			getOverlays2().put(key, newObj);
		}
		saveOptions();
	}


	public void resetOptions() {
		resetToDefaults();
	}

	/**
	 * Same pattern for studies, keeping studiesOrder and studyInstances in step; an added study
	 * goes to the end of the order.
	 */
	public void toggleStudy(SeriesProvider dataProvider) {
		String key = dataProvider.getKey();
		Object provider = getStudyInstances().get(key);
		if (provider != null) {
			getStudiesOrder().remove(key);
			getStudyInstances().remove(key);
		}
		else { 
			getStudiesOrder().add(key);
			getStudyInstances().put(key, dataProvider);
		}
		saveOptions();
	}
	
	/**
	 * The property wins when set; without it, volume is combined only when the activity has no
	 * secondary pane.
	 */
	public boolean defaultCombineVolumeAndPrice() {
		// Combine by default if there is no secondary pane
		return AppProperties.getBoolean("ChartOptionsDocument.defaultCombineVolumeAndPrice", !ViewUtils.hasSecondaryPane(ActivityHolder.getActivity()));
	}

	/**
	 * Finds a study of this type or builds a fresh one with defaults, then lets toggleStudy add or
	 * remove it by its key.
	 */
	public void toggleStudyByName(String indicatorName) {
		SeriesProvider study = getOrCreateStudy(indicatorName);
		toggleStudy(study);
	}
	
  public boolean defaultCompactPriceInfo() {
  		return AppProperties.getBoolean("ChartOptionsDocument.defaultCompactPriceInfo", true);
  }

	
    /**
     * Walks a copy of the keys because entries are removed and re-added in the loop. Entries that
     * can't be built are logged and kept, invalid overlays are removed, and an overlay whose key
     * differs from the one it was stored under moves to its own key. Ends with a save and
     * notification.
     */
    public void validateOverlayTypes() {
    		// Remove any that are invalid
		for (String key : new ArrayList<String>(getOverlays2().keySet())) {
			OverlayType type = loadOverlay(key);
			if (type == null) {
				Log.i("ChrtOptDoc", "validateOverlayTypes: Couldn't get or create overlay type for key " + key);
				continue;
			}
			if (!type.isValid()) {
				removeOverlay(type);
				getOverlays2().remove(key);
				continue;
			}
			if (!type.getKey().equals(key)) {
				getOverlays2().remove(key);
				putOverlay(type);
			}
		}
		// Save and notify
      saveOptions();
    }

	public boolean defaultDisplayNews() {
		return AppProperties.getBoolean("ChartOptionsDocument.defaultDisplayNews", true);
	}

	/**
	 * Returns the first study whose type equals the name, in HashMap order; every value is
	 * expected to be a SeriesProvider already.
	 */
	public SeriesProvider findStudyByName(String name) {
		for (Iterator<SeriesProvider> it = getStudyInstances().values().iterator(); it.hasNext();) {
			SeriesProvider study = it.next();
			if (study.getType().equals(name)) {
		      return study;
			}
		}
		return null;
	}

	public boolean isCombineVolumeAndPrice() {
		return combineVolumeAndPrice;
	}

	public boolean isDisplayNews() {
		return displayNews;
	}

	/**
	 * A map entry is resolved through its "type" in overlayClasses, built with the public
	 * no-argument constructor, given its settings and stored in place of the map. An unknown type
	 * or a failing constructor or loadSettings ends in the catch, which logs and returns null and
	 * leaves the map stored.
	 */
	public OverlayType loadOverlay(String key) {
        Object overlay_ = getOverlays2().get(key);
        if (overlay_ instanceof Map) {
            Map overlaySettings_ = (Map)overlay_; // not yet fully loaded
            Class overlayType = (Class)getOverlayClasses().get(overlaySettings_.get("type"));
            try {
                OverlayType overlayInst = (OverlayType)overlayType.getConstructor().newInstance();
                overlayInst.loadSettings(overlaySettings_); // load settings
                getOverlays2().put(key, overlayInst); // put back
                return overlayInst;
            }
            catch (Exception ex) {
            		Log.e("ChrtOptDoc", "Couldn't create overlay type", ex);
            		return null;
            }
        }
        else if (overlay_ != null) {
            return (OverlayType) overlay_; // return object
        }
        else {
            	return null;
        }
	}
	
  /**
   * A newly built study is returned without being stored; toggleStudy or addStudy adds it.
   */
  public SeriesProvider getOrCreateStudy(String indicatorName) {
		SeriesProvider existing = findStudyByName(indicatorName);
		return existing == null ? buildStudy((Map)getStudyTypes().get(indicatorName), indicatorName) : existing;
	}

	/**
	 * Returns the live map with mixed map and OverlayType values; getOverlays gives resolved
	 * objects instead.
	 */
	public HashMap getOverlays2() {
		return overlays;
	}
	public ColorGenerator getOverlaySettings() {
		return overlaySettings;
	}
	public HashMap getOverlayClasses() {
		return overlayClasses;
	}
	public Map getStudyInstances() {
		return studyInstances;
	}
	public ArrayList getStudyKeys() {
		return studyKeys;
	}


}
