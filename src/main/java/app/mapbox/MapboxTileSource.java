package app.mapbox;

import android.content.Context;

import app.core2.SettingsManager;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * The map's online tile source. Its URL comes from the settings (the map server URL, "WmsUrl"): a
 * template in which {style}, {z}, {x} and {y} are replaced, or else a WMS address to which the
 * GetMap request of each tile (EPSG:3857) is added. Without one no tile is fetched and the map shows
 * its grid.
 */
public class MapboxTileSource extends OnlineTileSourceBase {

    /** Style names, by style number: 1 satellite, 2 light, 3 streets. */
    public static final String[] STYLES = {"", "satellite", "light", "streets"};

    public static String tileUrl = "";

    /** Half the width of the spherical Mercator world, in metres. */
    public static final double HALF_WORLD = 20037508.342789244;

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
        if (tileUrl.contains("{z}")) {
            return tileUrl.replace("{style}", STYLES[style]).replace("{z}", String.valueOf(tile.getZoomLevel()))
                    .replace("{x}", String.valueOf(tile.getX())).replace("{y}", String.valueOf(tile.getY()));
        }
        double size = 2 * HALF_WORLD / (1 << tile.getZoomLevel());
        double west = -HALF_WORLD + tile.getX() * size;
        double north = HALF_WORLD - tile.getY() * size;
        return tileUrl + (tileUrl.contains("?") ? "&" : "?") + "SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&SRS=EPSG:3857&FORMAT=image/png"
                + "&WIDTH=256&HEIGHT=256&BBOX=" + west + "," + (north - size) + "," + (west + size) + "," + north;
    }
}
