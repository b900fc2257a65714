package app.cache.location;

/** A parser for Boolean values. */
public final class BooleanParser implements Parser<Boolean> {
    @Override public Boolean parse(String input) {
        return Boolean.valueOf(input);
    }
}
