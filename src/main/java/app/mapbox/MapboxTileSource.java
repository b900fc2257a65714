package app.mapbox;

import android.content.Context;

import app.core2.SettingsManager;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * The map's online tile source. Its URL comes from the settings (the map server URL, "WmsUrl"), as
 * a template in which {style}, {z}, {x} and {y} are replaced; without one no tile is fetched and
 * the map shows its grid.
 */
public class MapboxTileSource extends OnlineTileSourceBase {

    /** Style names, by style number: 1 satellite, 2 light, 3 streets. */
    public static final String[] STYLES = {"", "satellite", "light", "streets"};

    public static String tileUrl = "";

    public int style = 2;

    public MapboxTileSource(String name) {
        super(name, ResourceProxy.string.unknown, 0, 19, 256, ".png", "");
    }

    /** Reads the tile URL template from the settings. */
    public static void retrieveTileUrl(Context context) {
        tileUrl = SettingsManager.getWmsUrl(context);
    }

    public void setMapStyle(int style) {
        this.style = style;
    }

    /** Tiles of each style are cached apart. */
    @Override
    public String pathBase() {
        return mName + STYLES[style];
    }

    @Override
    public String getTileURLString(MapTile tile) {
        if (tileUrl == null || tileUrl.equals("")) {
            return "";
        }
        return tileUrl.replace("{style}", STYLES[style]).replace("{z}", String.valueOf(tile.getZoomLevel()))
                .replace("{x}", String.valueOf(tile.getX())).replace("{y}", String.valueOf(tile.getY()));
    }
}
