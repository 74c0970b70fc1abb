/*
 * Tests GlobalOptions.copy and how an empty use-legacy-api value is loaded and printed.
 */
package com.welvitro.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Collections;

import org.junit.Test;

public class GlobalOptionsTest {

	@Test
	public void copyCopiesEveryOptionIntoANewBean() throws Exception {
		GlobalOptions source = new GlobalOptions();
		source.setUrl(new URL("http://server:8080/"));
		source.setServerLogin("legacy-user");
		source.setPassword("pw");
		source.setNoBrowserLegacy(Boolean.TRUE);
		source.setUseLegacyApi(Boolean.TRUE);

		// The copy is a separate bean: setting quiet on it leaves the source unset.
		ISettableGlobalOptions copy = GlobalOptions.copy(source);
		copy.setQuiet(Boolean.TRUE);

		assertEquals(new URL("http://server:8080/"), copy.getUrl());
		// Legacy setters feed the current getters: serverLogin is read as user, noBrowserLegacy as
		// noBrowser, and useLegacyApi true turns isUseJsonApi false.
		assertEquals("legacy-user", copy.getUser());
		assertEquals("pw", copy.getPassword());
		assertTrue(copy.isNoBrowser());
		assertFalse(copy.isUseJsonApi());
		assertFalse(source.isQuiet());
	}

	@Test
	public void emptyUseLegacyApiLeavesTheJsonApiOn() throws Exception {
		GlobalOptions options = new GlobalOptions();
		// An empty string loads as null rather than false, and with no value the JSON API stays
		// on.
		ValidateBeanUtils.loadFromMap(Collections.singletonMap("use-legacy-api", ""), options);

		assertNull(options.isUseLegacyApi());
		assertTrue(options.isUseJsonApi());
		assertTrue(options.toString(), options.toString().contains("   use-legacy-api = (Empty)\n"));
	}
}
