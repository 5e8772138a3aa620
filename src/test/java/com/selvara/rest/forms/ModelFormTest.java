/*
 * Exercises ModelForm over the GasPrice entity of the essence data model, and the DateTimeField
 * parser. Values go in as strings through setValueForProperty, and isValid converts and checks
 * them field by field. After that, getCleanedData holds the typed values and
 * getReadableValidationExceptions the failures as text. The same form is validated again after
 * values change, which lets one test check two separate failures.
 */
package com.selvara.rest.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.math.BigDecimal;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.selvara.forms.fields.DateTimeField;
import com.selvara.orm.DataModelManager;

import hirondelle.date4j.DateTime;

@RunWith(RobolectricTestRunner.class)
public class ModelFormTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void missingRequiredOrUnconvertibleValueMakesTheFormInvalidWithAReadableMessage() {
        ModelForm form = new ModelForm(null, DataModelManager.getInstance().getDataModel("essence", app).getEntity("GasPrice"), null, null);
        form.setValueForProperty("101", "identifier");
        form.setValueForProperty("1.879", "price");
        form.setValueForProperty("sp95", "type");
        form.setValueForProperty("2024-05-01", "updateDate");
        form.setValueForProperty("ignored", "bannerUrl");
        assertTrue(form.isValid());
        // BigDecimal.equals also compares scale, so the parsed price must keep the three decimals
        // of 1.879; 1.8790 would not match.
        assertEquals(new BigDecimal("1.879"), form.getCleanedData().get("price"));
        assertTrue(form.getCleanedData().get("updateDate") instanceof Date);
        assertFalse(form.getCleanedData().containsKey("bannerUrl"));
        // validationCount may be blank, the price may not
        form.setValueForProperty(null, "price");
        assertFalse(form.isValid());
        // A failure reads as the property name, a colon and the message.
        assertEquals("price: this field is required", form.getReadableValidationExceptions());
        form.setValueForProperty("1.879", "price");
        form.setValueForProperty("three", "validationCount");
        assertFalse(form.isValid());
        // Once the price is restored, the unparsable count is the only failure left, so the text
        // holds a single entry.
        assertEquals("validationCount: unable to parse number: three", form.getReadableValidationExceptions());
    }

    /**
     * 1714564800000 ms is 19844 days of 86400000 ms plus 12 hours after the epoch, that is
     * 2024-05-01 12:00 UTC. forInstant turns it into wall-clock fields in the device zone, and
     * date4j compares those fields, so every parse below must land in that zone.
     */
    @Test
    public void aDateTimeWithAZoneOffsetIsReadAtItsInstant() throws Exception {
        // 2024-05-01 12:00 UTC, on the device's clock
        DateTime noonUtc = DateTime.forInstant(1714564800000L, TimeZone.getDefault());
        // 14:00 at +0200 is 12:00 UTC, whether or not seconds and milliseconds are given.
        assertEquals(noonUtc, new DateTimeField().toJava("2024-05-01 14:00:00.000+0200"));
        assertEquals(noonUtc, new DateTimeField().toJava("2024-05-01 14:00+0200"));
        // Text without an offset counts as UTC. Read as device time, it would miss noonUtc
        // whenever the device zone is not UTC.
        assertEquals(noonUtc, new DateTimeField().toJava("2024-05-01 12:00:00"));
    }
}
