package app.cache.location;

public interface Combiner {
	double combine(double os, double qs);
}
