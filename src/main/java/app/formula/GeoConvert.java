/*
 * Converts between degrees and integer meters on a spherical Mercator plane, and maps a screen
 * pixel into that plane for a given zoom, center and rotation. latitudeToMeters and
 * longitudeToMeters scale by one shared constant and clamp to the int range, while
 * metersToLatitude and metersToLongitude invert them. transformPoint recentres the pixel on the
 * image, then passes it to rotatePoint, which rotates it in place using a whole-degree fixed-point
 * sine and cosine table. After that it scales by a power of two and shifts to the target center.
 * Every method is static and keeps no state.
 */
package app.formula;

public class GeoConvert {
    // Convert latitude to signed Mercator meters, clamped to the int range
    public static long latitudeToMeters(double latitude) {
        // The sign is removed here and the projection runs on the absolute latitude, so southern
        // latitudes mirror northern ones and the clamp below needs only an upper bound.
        int sign = latitude < 0 ? -1 : 1;
        // Mercator y is ln(tan(pi/4 + phi/2)) in radians; toDegrees turns it into degree units so
        // the same factor as longitude applies. Example: latitude 0 gives ln(tan(pi/4)) = ln(1) =
        // 0, so 0 meters, and the value grows steeply as latitude approaches 90.
        double answer = Math.toDegrees(Math.log(Math.tan(Math.toRadians(Math.abs(latitude)) / 2 + Math.PI / 4))) * 111194.87428468118;
        // When this limit is hit the result is sign times Integer.MAX_VALUE, so the southern limit
        // is -Integer.MAX_VALUE rather than Integer.MIN_VALUE.
        if (answer > Integer.MAX_VALUE) {
            System.out.println("Input Lat " + latitude + " exceeds limit. Using limit instead.");
            return (sign * Integer.MAX_VALUE);
        }
        return (Math.round(sign * answer));
    }

    // Convert longitude to signed meters, clamped to the int range
    public static long longitudeToMeters(double longitude) {
        // Linear scale: 1 degree gives 111194.874..., rounded to 111195, and 180 degrees gives
        // about 20 million, well inside the int range. The clamps below only apply beyond roughly
        // 19,313 degrees in either direction.
        double answer = longitude * 111194.87428468118;
        if (answer > Integer.MAX_VALUE) {
            System.out.println("Input Lon " + longitude + " exceeds limit. Using limit instead.");
            return Integer.MAX_VALUE;
        }
        if (answer < Integer.MIN_VALUE) {
            System.out.println("Input Lon " + longitude + " exceeds limit. Using limit instead.");
            return Integer.MIN_VALUE;
        }
        return (Math.round(answer));

    }

    public static double metersToLatitude(long meters) {
        // Inverse of latitudeToMeters. Dividing by the factor gives the Mercator value in degrees,
        // toRadians turns it back into radians, and atan(sinh(y)) recovers the latitude. Example:
        // 0 meters gives atan(sinh(0)) = 0 degrees. A round trip only matches up to the
        // whole-meter rounding done in latitudeToMeters.
        return Math.toDegrees(Math.atan(Math.sinh(Math.toRadians(meters / 111194.87428468118))));
    }

    public static double metersToLongitude(long meters) {
        // Inverse of longitudeToMeters apart from its rounding to whole meters; for example 111195
        // meters gives just over 1 degree.
        return meters / 111194.87428468118;
    }

    // Takes a pixel point and transforms to proper position in the plane of the map, given map properties
    public static Point2 transformPoint(int xincoming, int yincoming, int zoom, int xfinalcenter, int yfinalcenter, int imagesizex, int imagesizey, int rotation) {
        // The steps must run in this order: the point has to turn about the image center, in pixel
        // units, before zoom scaling enlarges it.
        Point2 finalPoint = new Point2(xincoming, yincoming);

        // 1) First, get the coordinates relative to the center of the rotated coordinate plane.
        //    This is just finding the distance in pixels from the center of the screen.
        finalPoint.x -= (imagesizex / 2);
        // Integer halving drops the remainder, so for an odd size such as 101 the center is taken
        // as 50.
        finalPoint.y -= (imagesizey / 2);

        // 2) Next, rotate the coordinate plane [finalPoint].
        rotatePoint(finalPoint, rotation);

        // 3) Scale up our pixel-coordinates to converted-coordinates.
        double scaleFactor = Math.pow(2, zoom);

        // 4) All that's left is to shift by (xfinalcenter, yfinalcenter), and we're done!
        finalPoint.x = (int) (finalPoint.x * scaleFactor) + (xfinalcenter);
        // y is subtracted because pixel y grows downward while map y grows upward. Example: image
        // 200x100, pixel (100,20), zoom 1, rotation 0, center (1000,2000): centring gives (0,-30),
        // scaling by 2 gives (0,-60), and the result is (1000, 2060). The (int) casts truncate
        // toward zero, and a negative zoom scales by a fraction such as 0.5.
        finalPoint.y = yfinalcenter - (int) (finalPoint.y * scaleFactor);

        return finalPoint;
    }

    // A function that rotates a point to match a rotation in degrees
    public static void rotatePoint(Point2 thePoint, int rotation) {
        // Zero returns at once. Other multiples of 360 still take the fixed-point path, where sine
        // 0 and cosine 32768 return the same point.
        if (rotation == 0) {
            return;
        }
        // Get the sine and cosine of the angle theta, in fixed point scaled by 2^15
        long sinFake, cosFake;
        // Widened to long so products with the table values, which are scaled by 2^15, cannot
        // overflow int before the shift.
        long x = thePoint.x;
        long y = thePoint.y;
        // Normalises any int, negative included, into 0..359; for example -90 becomes ((-90 % 360)
        // + 360) % 360 = 270, and 450 becomes 90.
        rotation = ((rotation % 360) + 360) % 360;
        // The table covers only 0..89 degrees, looked up by rotation % 90, with sine and cosine
        // times 32768; for example 30 degrees gives sine 16384, half of 32768. The quadrant step
        // below extends this to the full circle.
        switch (rotation % 90) {
            case 0:
                sinFake = 0;
                cosFake = 32768;
                break;
            case 1:
                sinFake = 571;
                cosFake = 32781;
                break;
            case 2:
                sinFake = 1143;
                cosFake = 32766;
                break;
            case 3:
                sinFake = 1714;
                cosFake = 32741;
                break;
            case 4:
                sinFake = 2285;
                cosFake = 32706;
                break;
            case 5:
                sinFake = 2855;
                cosFake = 32661;
                break;
            case 6:
                sinFake = 3425;
                cosFake = 32606;
                break;
            case 7:
                sinFake = 3993;
                cosFake = 32541;
                break;
            case 8:
                sinFake = 4560;
                cosFake = 32466;
                break;
            case 9:
                sinFake = 5126;
                cosFake = 32382;
                break;
            case 10:
                sinFake = 5690;
                cosFake = 32287;
                break;
            case 11:
                sinFake = 6252;
                cosFake = 32183;
                break;
            case 12:
                sinFake = 6812;
                cosFake = 32069;
                break;
            case 13:
                sinFake = 7371;
                cosFake = 31945;
                break;
            case 14:
                sinFake = 7927;
                cosFake = 31812;
                break;
            case 15:
                sinFake = 8480;
                cosFake = 31668;
                break;
            case 16:
                sinFake = 9032;
                cosFake = 31515;
                break;
            case 17:
                sinFake = 9580;
                cosFake = 31353;
                break;
            case 18:
                sinFake = 10125;
                cosFake = 31181;
                break;
            case 19:
                sinFake = 10668;
                cosFake = 30999;
                break;
            case 20:
                sinFake = 11207;
                cosFake = 30808;
                break;
            case 21:
                sinFake = 11743;
                cosFake = 30608;
                break;
            case 22:
                sinFake = 12275;
                cosFake = 30398;
                break;
            case 23:
                sinFake = 12803;
                cosFake = 30179;
                break;
            case 24:
                sinFake = 13327;
                cosFake = 29951;
                break;
            case 25:
                sinFake = 13848;
                cosFake = 29714;
                break;
            case 26:
                sinFake = 14364;
                cosFake = 29467;
                break;
            case 27:
                sinFake = 14876;
                cosFake = 29212;
                break;
            case 28:
                sinFake = 15383;
                cosFake = 28948;
                break;
            case 29:
                sinFake = 15886;
                cosFake = 28675;
                break;
            case 30:
                sinFake = 16384;
                cosFake = 28393;
                break;
            case 31:
                sinFake = 16876;
                cosFake = 28103;
                break;
            case 32:
                sinFake = 17364;
                cosFake = 27804;
                break;
            case 33:
                sinFake = 17846;
                cosFake = 27496;
                break;
            case 34:
                sinFake = 18323;
                cosFake = 27180;
                break;
            case 35:
                sinFake = 18794;
                cosFake = 26856;
                break;
            case 36:
                sinFake = 19260;
                cosFake = 26524;
                break;
            case 37:
                sinFake = 19720;
                cosFake = 26184;
                break;
            case 38:
                sinFake = 20173;
                cosFake = 25835;
                break;
            case 39:
                sinFake = 20621;
                cosFake = 25479;
                break;
            case 40:
                sinFake = 21062;
                cosFake = 25115;
                break;
            case 41:
                sinFake = 21497;
                cosFake = 24743;
                break;
            case 42:
                sinFake = 21926;
                cosFake = 24364;
                break;
            case 43:
                sinFake = 22347;
                cosFake = 23978;
                break;
            case 44:
                sinFake = 22762;
                cosFake = 23584;
                break;
            case 45:
                sinFake = 23170;
                cosFake = 23183;
                break;
            case 46:
                sinFake = 23571;
                cosFake = 22775;
                break;
            case 47:
                sinFake = 23964;
                cosFake = 22359;
                break;
            case 48:
                sinFake = 24351;
                cosFake = 21938;
                break;
            case 49:
                sinFake = 24730;
                cosFake = 21509;
                break;
            case 50:
                sinFake = 25101;
                cosFake = 21074;
                break;
            case 51:
                sinFake = 25465;
                cosFake = 20632;
                break;
            case 52:
                sinFake = 25821;
                cosFake = 20185;
                break;
            case 53:
                sinFake = 26169;
                cosFake = 19731;
                break;
            case 54:
                sinFake = 26509;
                cosFake = 19271;
                break;
            case 55:
                sinFake = 26841;
                cosFake = 18805;
                break;
            case 56:
                sinFake = 27165;
                cosFake = 18333;
                break;
            case 57:
                sinFake = 27481;
                cosFake = 17856;
                break;
            case 58:
                sinFake = 27788;
                cosFake = 17373;
                break;
            case 59:
                sinFake = 28087;
                cosFake = 16886;
                break;
            case 60:
                sinFake = 28377;
                cosFake = 16393;
                break;
            case 61:
                sinFake = 28659;
                cosFake = 15894;
                break;
            case 62:
                sinFake = 28932;
                cosFake = 15392;
                break;
            case 63:
                sinFake = 29196;
                cosFake = 14884;
                break;
            case 64:
                sinFake = 29451;
                cosFake = 14372;
                break;
            case 65:
                sinFake = 29697;
                cosFake = 13855;
                break;
            case 66:
                sinFake = 29935;
                cosFake = 13335;
                break;
            case 67:
                sinFake = 30163;
                cosFake = 12810;
                break;
            case 68:
                sinFake = 30381;
                cosFake = 12281;
                break;
            case 69:
                sinFake = 30591;
                cosFake = 11749;
                break;
            case 70:
                sinFake = 30791;
                cosFake = 11213;
                break;
            case 71:
                sinFake = 30982;
                cosFake = 10674;
                break;
            case 72:
                sinFake = 31164;
                cosFake = 10131;
                break;
            case 73:
                sinFake = 31336;
                cosFake = 9585;
                break;
            case 74:
                sinFake = 31498;
                cosFake = 9037;
                break;
            case 75:
                sinFake = 31651;
                cosFake = 8485;
                break;
            case 76:
                sinFake = 31794;
                cosFake = 7931;
                break;
            case 77:
                sinFake = 31928;
                cosFake = 7375;
                break;
            case 78:
                sinFake = 32051;
                cosFake = 6816;
                break;
            case 79:
                sinFake = 32165;
                cosFake = 6255;
                break;
            case 80:
                sinFake = 32270;
                cosFake = 5693;
                break;
            case 81:
                sinFake = 32364;
                cosFake = 5128;
                break;
            case 82:
                sinFake = 32449;
                cosFake = 4562;
                break;
            case 83:
                sinFake = 32523;
                cosFake = 3995;
                break;
            case 84:
                sinFake = 32588;
                cosFake = 3427;
                break;
            case 85:
                sinFake = 32643;
                cosFake = 2857;
                break;
            case 86:
                sinFake = 32688;
                cosFake = 2287;
                break;
            case 87:
                sinFake = 32723;
                cosFake = 1715;
                break;
            case 88:
                sinFake = 32748;
                cosFake = 1144;
                break;
            case 89:
                sinFake = 32763;
                cosFake = 572;
                break;
            default:
                sinFake = 0;
                cosFake = 32768;
        }
        // Apply the quadrant (multiples of 90 degrees)
        switch (Math.abs(rotation / 90)) {
            case 1:
                sinFake = -sinFake;
                // The swap goes through temp after sinFake is negated, so cosFake ends up as minus
                // the table sine and sinFake as the table cosine.
                long temp = cosFake;
                cosFake = sinFake;
                sinFake = temp;
                break;
            case 2:
                sinFake = -sinFake;
                cosFake = -cosFake;
                break;
            case 3:
                cosFake = -cosFake;
                temp = cosFake;
                cosFake = sinFake;
                sinFake = temp;
                break;
        }
        // Applies the rotation matrix and divides by 2^15 with an arithmetic shift, which rounds
        // toward negative infinity, so -1.5 becomes -2. Both lines use the saved x and y, so
        // writing x first does not change y. Example: (10, 0) at 90 degrees, with sine 32768 and
        // cosine 0, gives x = 0 and y = 10*32768 >> 15 = 10.
        thePoint.x = (int) ((x * (cosFake) - y * (sinFake)) >> 15);
        thePoint.y = (int) ((x * (sinFake) + y * (cosFake)) >> 15);
    }
}
