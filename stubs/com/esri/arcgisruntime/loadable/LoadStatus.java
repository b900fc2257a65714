// Stand-in for the ArcGIS Runtime SDK (not served by any registry): the load state of a Loadable.
package com.esri.arcgisruntime.loadable;

public enum LoadStatus { NOT_LOADED, LOADING, LOADED, FAILED_TO_LOAD }
