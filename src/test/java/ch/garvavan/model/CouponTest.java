/*
 * Tests how Coupon splits a description that carries $$-separated validity and push parts. It also
 * checks how the validity date is formatted and how the full id is built.
 */
package ch.garvavan.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class CouponTest {

    @Test
    public void descriptionWithThreeDollarPartsOverridesValidityAndPush() {
        // Three filled parts override the validity and push arguments. With an empty third part,
        // as in "Text$$2099-05-01$$", only the text is taken and both arguments stay.
        Coupon split = new Coupon("a", "A", "s", "Text$$2099-05-01$$Push3", null, "Push1", "2030-01-01");
        assertEquals("Text", split.description);
        assertEquals("2099-05-01", split.validity);
        assertEquals("Push3", split.push);
        Coupon two = new Coupon("a", "A", "s", "Text$$2099-05-01$$", null, "Push1", "2030-01-01");
        assertEquals("Text", two.description);
        assertEquals("2030-01-01", two.validity);
        assertEquals("Push1", two.push);
    }

    @Test
    public void formattedValidityPrefersValidToElseParsesTheValidity() {
        Coupon c = new Coupon("a", "A", "s", "d", null, "Push1", "2099-05-01");
        assertEquals("01.05.2099", c.getFormattedValidity());
        // validTo, when set, wins over the validity string. A validity that is not a date, such as
        // "bald", gives null.
        c.validTo = new GregorianCalendar(2031, Calendar.FEBRUARY, 3).getTime();
        assertEquals("03.02.2031", c.getFormattedValidity());
        assertNull(new Coupon("a", "A", "s", "d", null, "Push1", "bald").getFormattedValidity());
    }

    @Test
    public void fullIdAppendsTheSubId() {
        assertEquals("A1", new Coupon("A1", "n", "s", "d", null, "p", "v").getFullId());
        // The sub-id is appended straight to the id, so "A1" + "7" gives "A17". A null sub-id adds
        // nothing.
        assertEquals("A17", new Coupon("A1", "n", "s", "d", "7", "p", "v").getFullId());
    }
}
