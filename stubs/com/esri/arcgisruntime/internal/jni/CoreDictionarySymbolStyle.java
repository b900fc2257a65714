// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): a dictionary symbol style. It keeps its name, source and portal item; building symbols from a dictionary needs the symbol engine, which is not rebuilt here, so its lists are empty and createSymbolAsync fails.
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.ArcGISRuntimeException;

public final class CoreDictionarySymbolStyle extends CoreSymbolStyle {
    private final String styleName;
    private final String sourceUrl;
    private final CorePortalItem portalItem;

    public CoreDictionarySymbolStyle(String styleName, String sourceUrl) {
        this(styleName, sourceUrl, null);
    }

    public CoreDictionarySymbolStyle(CorePortalItem portalItem) {
        this(null, null, portalItem);
    }

    private CoreDictionarySymbolStyle(String styleName, String sourceUrl, CorePortalItem portalItem) {
        this.styleName = styleName;
        this.sourceUrl = sourceUrl;
        this.portalItem = portalItem;
    }

    public static CoreDictionarySymbolStyle createFromName(String styleName) {
        return new CoreDictionarySymbolStyle(styleName, null);
    }

    public static CoreDictionarySymbolStyle createFromUrl(String url) {
        return new CoreDictionarySymbolStyle(null, url);
    }

    public CorePortalItem getPortalItem() {
        return portalItem;
    }

    public String getStyleName() {
        return styleName;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public CoreArray getTextFieldNames() {
        return new CoreArray();
    }

    public CoreArray getSymbologyFieldNames() {
        return new CoreArray();
    }

    public CoreArray getConfigurations() {
        return new CoreArray();
    }

    public CoreDictionary getConfigurationProperties() {
        return new CoreDictionary();
    }

    public CoreTask createSymbolAsync(CoreDictionary attributes) {
        return CoreTask.failed(new ArcGISRuntimeException(-1, "Dictionary symbols need an engine that this stand-in does not have", null));
    }
}
