/*
 * Checks that CountriesInfo.getCountryInfo picks a country from the digits after a leading '+'.
 * Numbers that share code 7 or 1 are told apart by their following digits. Numbers without '+', or
 * with no digits at all, get the default entry. It also checks that flag drawables are found for
 * upper-case alpha-2 codes under a Turkish default locale.
 */
package com.calsatra.lib.Countries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.calsatra.lib.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CountriesInfo finds the country of a number by its code and the special prefixes. */
@RunWith(RobolectricTestRunner.class)
public class CountriesInfoTest {

	@Test
	public void countryIsFoundFromTheNumber() {
		Context context = RuntimeEnvironment.getApplication();
		// Each row holds a number, its expected getID() and its expected getAlpha2(). Spaces,
		// brackets and dashes in a number must not change the result.
		Object[][] cases = { // number, country id, alpha2
				{ "+79161234567", 183, "ru" },
				{ "+7 (701) 123-45-67", 104, "kz" },
				{ "+79401234567", 330, "ab" },
				{ "+12125550000", 214, "us" },
				{ "+14165550000", 108, "ca" },
				{ "+12645551234", 16, "ai" },
				{ "+380501234567", 230, "ua" },
				{ "+442079460958", 48, "gb" },
				{ "123456", 0, "calsatra" } };
		for (Object[] c : cases) {
			CountryInfo info = CountriesInfo.getCountryInfo(context, (String) c[0]);
			// The number is the assertion message, so a failing row names itself.
			assertEquals((String) c[0], c[1], info.getID());
			assertEquals((String) c[0], c[2], info.getAlpha2());
		}
		assertEquals(R.drawable.flag_ru, CountriesInfo.getCountryInfo(context, "+79161234567").getFlagResourceID());
		// assertSame requires the one shared default instance, both for a number without '+' and
		// for a lone '+'.
		assertSame(CountriesInfo.getDefault(), CountriesInfo.getCountryInfo(context, "79161234567"));
		assertSame(CountriesInfo.getDefault(), CountriesInfo.getCountryInfo(context, "+"));
	}

	@Test
	public void upperCaseCodesFindTheirFlagsUnderATurkishLocale() {
		Locale saved = Locale.getDefault();
		// Turkish lower-casing turns 'I' into a dotless i, so a locale-dependent toLowerCase would
		// miss flag resources named with 'i'.
		Locale.setDefault(new Locale("tr"));
		try {
			assertEquals(R.drawable.flag_it, CountryInfo.flagResIdForAlpha("IT"));
			assertEquals(R.drawable.flag_in, new CountryInfo(1, "India", "IN", "IND", "91", 12, 12).getFlagResourceID());
		} finally {
			// The saved locale is restored, so later tests do not run under Turkish rules.
			Locale.setDefault(saved);
		}
	}
}
