/*
 * Placeholder.Marker subclass that carries an inner Placeholder and prints as prefix followed by
 * the inner value. inner is transient, so Java serialization skips it, and a null inner is printed
 * as "null".
 */
package app.cache.location;

public class WrappedRequest extends Placeholder.Marker {
    public static final String prefix;

    public transient Placeholder inner;

    static {
        /* Unmask the stored text. */
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mod = i % 5;
            chars[i] = (char) (chars[i] ^ (mod == 0 ? 110 : mod == 1 ? 43
                    : mod == 2 ? 11 : mod == 3 ? 5 : 110));
        }
        prefix = new String(chars).intern();
    }

    public Placeholder getInner() {
        return inner;
    }

    @Override
    public String toString() {
        return prefix + inner + "";
    }
}
