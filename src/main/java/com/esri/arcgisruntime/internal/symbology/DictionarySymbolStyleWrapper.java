package com.esri.arcgisruntime.internal.symbology;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.concurrent.TaskFuture;
import com.esri.arcgisruntime.internal.jni.CoreDictionarySymbolStyle;
import com.esri.arcgisruntime.internal.jni.CoreElement;
import com.esri.arcgisruntime.internal.jni.CoreSymbolStyle;
import com.esri.arcgisruntime.internal.util.ArgumentChecks;
import com.esri.arcgisruntime.internal.util.CoreArrayUtils;
import com.esri.arcgisruntime.internal.util.CoreDictionaryMap;
import com.esri.arcgisruntime.internal.util.CoreDictionaryUtils;
import com.esri.arcgisruntime.internal.util.ResultKind;
import com.esri.arcgisruntime.portal.PortalItem;
import com.esri.arcgisruntime.symbology.DictionarySymbolStyleConfiguration;
import com.esri.arcgisruntime.symbology.Symbol;
import com.esri.arcgisruntime.symbology.SymbolStyle;

import java.util.List;
import java.util.Map;

/**
 * A dictionary symbol style backed by a native dictionary symbol style.
 */
public final class DictionarySymbolStyleWrapper extends SymbolStyle {

	/**
	 * The same native object handed to the superclass, kept here with its concrete type.
	 */
	private CoreDictionarySymbolStyle mCoreDictionarySymbolStyle;

	private List<String> mTextFieldNames;
	private List<String> mSymbologyFieldNames;
	private Map<String, String> mConfigurationProperties;
	private List<DictionarySymbolStyleConfiguration> mConfigurationSettings;

	/**
	 * Creates a dictionary symbol style with the given name and specification url.
	 *
	 * @param dictionaryName   the specification name
	 * @param portalItemUri    the url of the dictionary item
	 */
	public DictionarySymbolStyleWrapper(String dictionaryName, String portalItemUri){
		this(new CoreDictionarySymbolStyle(dictionaryName, portalItemUri));
	}

	/**
	 * Creates a dictionary symbol style from a portal item.
	 *
	 * @param portalItem the portal item holding the style
	 */
	public DictionarySymbolStyleWrapper(PortalItem portalItem){
		// The argument check lives in coreStyleFromPortalItem because it has to run before the
		// native style is built inside this(...).
		this(coreStyleFromPortalItem(portalItem));
		setPortalItem(portalItem);
	}

	/**
	 * Creates an DictionarySymbolStyle from a specification name.
	 * @param specName the name of the specification
	 * @return the new symbol style
	 */
	public static DictionarySymbolStyleWrapper fromName(String specName){
		return new DictionarySymbolStyleWrapper(CoreDictionarySymbolStyle.createFromName(specName));
	}

	/**
	 * Creates an DictionarySymbolStyle from a stylx file url.
	 * @param styleUrl the full path to a stylx file
	 * @return the new symbol style
	 */
	public static DictionarySymbolStyleWrapper fromUrl(String styleUrl){
		DictionarySymbolStyleWrapper symbolStyle = new DictionarySymbolStyleWrapper(CoreDictionarySymbolStyle.createFromUrl(styleUrl));
		// The portal item comes from the native style loaded from the url, not from the caller.
		symbolStyle.setPortalItem(PortalItem.createFromInternal((symbolStyle.getCoreStyle().getPortalItem())));
		return symbolStyle;
	}

	/**
	 * Returns the list of field names the style supports for adding text.
	 * @return the list of fields
	 */
	public List<String> getTextFieldNames(){
		// Fetched from the native style on the first call. The same list is returned afterwards.
		if (mTextFieldNames == null){
			mTextFieldNames = CoreArrayUtils.toList(mCoreDictionarySymbolStyle.getTextFieldNames());
		}
		return mTextFieldNames;
	}

	/**
	 * Returns the list of field names the style supports of symbology.
	 * @return the list of fields that the symbol style uses
	 */
	public List<String> getSymbologyFieldNames(){
		if (mSymbologyFieldNames == null){
			mSymbologyFieldNames = CoreArrayUtils.toList(mCoreDictionarySymbolStyle.getSymbologyFieldNames());
		}
		return mSymbologyFieldNames;
	}

	/**
	 * Returns the style name of this DictionarySymbolStyle.
	 * @return the name of the style
	 */
	public String getStyleName(){
		return mCoreDictionarySymbolStyle.getStyleName();
	}

	/**
	 * Returns the list of configuration settings.
	 * @return the list of configuration settings
	 */
	public List<DictionarySymbolStyleConfiguration> getConfigurationSettings(){
		// Unlike the other cached getters, an empty list is fetched again on every call, so an
		// empty result never sticks.
		if (mConfigurationSettings == null || mConfigurationSettings.isEmpty()){
			mConfigurationSettings = CoreArrayUtils.toList(mCoreDictionarySymbolStyle.getConfigurations());
		}
		return mConfigurationSettings;
	}

	/**
	 * Returns the name-value pair that are the the configuration properties.
	 * @return the configuration properties.
	 */
	public Map<String, String> getConfigurationProperties(){
		if (mConfigurationProperties == null) {
			// Wrapped once around the native configuration properties. The same map instance is
			// returned on every later call.
			mConfigurationProperties = new CoreDictionaryMap<>(mCoreDictionarySymbolStyle.getConfigurationProperties());
		}
		return mConfigurationProperties;
	}

	/**
	 * Returns the url of the source of this symbol style.
	 * @return the source url
	 */
	public String getSourceUrl(){
		return mCoreDictionarySymbolStyle.getSourceUrl();
	}

	/**
	 * Asynchronously creates and returns a symbol from the current dictionary style using the given attributes.
	 * @param attributes a map containing attribute key/value pairs
	 * @return a ListenableFuture containing new symbol.
	 */
	public ListenableFuture<Symbol> createSymbolAsync(Map<String, Object> attributes) {
		// attributes must not be null. Keys become String and values become Object in the native
		// dictionary.
		ArgumentChecks.checkArgument((Object) attributes, "attributes");
		return new TaskFuture<Symbol>(mCoreDictionarySymbolStyle.createSymbolAsync(CoreDictionaryUtils.toCoreDictionary(attributes, String.class, Object.class))) {
			@Override
			public Symbol convert(CoreElement coreElement) {
				// The future resolves to the managed symbol built from the element's native
				// symbol.
				return ResultKind.toSymbol(coreElement.getSymbol());
			}
		};
	}

	/**
	 * Converts a native object to a managed object.
	 *
	 * @param coreDictionarySymbolStyle the native DictionarySymbolStyle
	 * @return the managed DictionarySymbolStyle, or null if the native object was null
	 */
	public static DictionarySymbolStyleWrapper fromCoreStyle(CoreDictionarySymbolStyle coreDictionarySymbolStyle) {
		// Null in gives null out, so optional native values can be passed straight through.
		return coreDictionarySymbolStyle != null ? new DictionarySymbolStyleWrapper(coreDictionarySymbolStyle) : null;
	}

	/**
	 * Create a dictionary symbol style from its underlying Core type.
	 * @param coreDictionarySymbolStyle the underlying Core type.
	 */
	private DictionarySymbolStyleWrapper(CoreDictionarySymbolStyle coreDictionarySymbolStyle){
		super(coreDictionarySymbolStyle);
		mCoreDictionarySymbolStyle = coreDictionarySymbolStyle;
	}

	private static CoreDictionarySymbolStyle coreStyleFromPortalItem(PortalItem portalItem){
        ArgumentChecks.checkArgument(portalItem,"portalItem");
        return new CoreDictionarySymbolStyle(portalItem.getInternal());
    }

	/**
	 * Returns the underlying native object.
	 * @return the native object
	 */
	public CoreDictionarySymbolStyle getCoreStyle(){
		return mCoreDictionarySymbolStyle;
	}

	@Override
	public CoreSymbolStyle getInternal() {
		// The SymbolStyle view of the same native object that getCoreStyle returns.
		return getCoreStyle();
	}
}
