package app.mapbox;

/**
 * Maps a style character to the value passed to x(); unknown characters get the same value as 'L'.
 */
public class MapboxStyleSelector extends k.e.i.n.h.a_2 {

    public MapboxStyleSelector(char styleIndex) {
        super("Mapbox");
        this.setStyle(styleIndex);
    }

    public final void setStyle(char style) {
        switch (style) {
            case 's':
                this.x(3);
                break;
            case 'a':
                this.x(1);
                break;
            case 'L':
                this.x(2);
                break;
            default:
                this.x(2);
                break;
        }
    }
}
