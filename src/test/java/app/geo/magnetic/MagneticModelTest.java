package app.geo.magnetic;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class MagneticModelTest {

    /*
     * Expected figures come from a separate synthesis of the model's own WMM-2010 coefficients
     * (Schmidt semi-normalised Legendre functions, WGS-84 geodetic to geocentric conversion,
     * reference radius 6371.2 km, coefficients moved on from 2010.0 by their yearly change),
     * written apart from MagneticModel. At 80N 0E on 2010.0 it gives -6.1335 degrees, the
     * declination that the WMM-2010 report lists for that test point (-6.13).
     */
    @Test
    public void declinationMatchesTheModelWorkedOutIndependently() {
        MagneticModel model = new MagneticModel();
        assertEquals(-6.1335, model.getDeclination(80, 0, 2010.0, 0), 0.01);

        // Ottawa, 1 July 2012 (decimal year 2012 + 181/365): -13.5888 degrees (west).
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(2012, Calendar.JULY, 1);
        double year = model.toDecimalYear(date.getTimeInMillis());
        assertEquals(2012.4959, year, 0.0001);
        assertEquals(-13.5888, model.getDeclination(45.4215, -75.6972, year, 0), 0.01);
    }
}
