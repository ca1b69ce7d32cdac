/*
 * Table-driven checks that PhoneNumber assigns each source string the expected type code and
 * formatted form. Validity is expected for every type except 4. Further asserts cover suffix
 * stripping, equality and hashing of differently written equal numbers, a null source,
 * canSendViaCalsatra and joining empty collections.
 */
package com.calsatra.lib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;

/** How PhoneNumber classifies a number and PhoneFormatter normalises it. */
public class PhoneNumberTest {

	@Test
	public void numbersAreClassifiedAndNormalised() {
		// Examples from the table: a leading 8 becomes +7, the "00" and "+00" prefixes become "+",
		// "+78…" drops the 8 after +7, and a ",123" suffix is kept.
		String[][] cases = { // source, type, formatted
				{ "8 (912) 345-67-89", "2", "+79123456789" },
				{ "+7 916 123-45-67", "2", "+79161234567" },
				{ "00441234567890", "2", "+441234567890" },
				{ "+0044 20 7946 0958", "2", "+442079460958" },
				{ "+789161234567", "2", "+79161234567" },
				{ "+7 495 123-45-67,123", "2", "+74951234567,123" },
				{ "123456", "1", "123456" },
				{ "sip:bob@example.org", "3", "sip:bob@example.org" },
				{ "12345", "4", "12345" },
				{ "hello", "4", "hello" } };
		for (String[] c : cases) {
			PhoneNumber number = new PhoneNumber(c[0]);
			assertEquals(c[0], Integer.parseInt(c[1]), number.getType());
			assertEquals(c[0], c[2], number.getFormattedNumber());
			assertEquals(c[0], !c[1].equals("4"), number.isValid());
		}
		// A 'p' suffix and everything after it are cut off.
		assertEquals("+74951234567", new PhoneNumber("+7 495 123-45-67p45").getFormattedNumberWithoutSuffix());
		assertEquals(new PhoneNumber("+79123456789"), new PhoneNumber("8 912 345 67 89"));
		assertEquals(new PhoneNumber("+79123456789").hashCode(), new PhoneNumber("8 912 345 67 89").hashCode());
		// A null source formats to an empty string rather than failing.
		assertEquals("", new PhoneNumber(null).getFormattedNumber());
		assertTrue(new PhoneNumber("+79123456789").canSendViaCalsatra());
		assertFalse(new PhoneNumber("12345").canSendViaCalsatra());
	}

	@Test
	public void anEmptyCollectionJoinsToAnEmptyString() {
		assertEquals("", PhoneNumber.collectionToString(new ArrayList<PhoneNumber>()));
		assertEquals("", PhoneNumber.collectionToStringTruncatingSuffix(new ArrayList<PhoneNumber>()));
	}
}
