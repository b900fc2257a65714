package app.mapbox;

/**
 * Maps a style character to the value passed to setMapStyle(); unknown characters get the same value as 'L'.
 */
public class MapboxStyleSelector extends MapboxTileSource {

    public MapboxStyleSelector(char styleIndex) {
        super("Mapbox");
        this.setStyle(styleIndex);
    }

    public final void setStyle(char style) {
        switch (style) {
            case 's':
                this.setMapStyle(3);
                break;
            case 'a':
                this.setMapStyle(1);
                break;
            case 'L':
                this.setMapStyle(2);
                break;
            default:
                this.setMapStyle(2);
                break;
        }
    }
}
