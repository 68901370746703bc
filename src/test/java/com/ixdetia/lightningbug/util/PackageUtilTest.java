/*
 * Checks PackageUtil. For "x.y.weather" and for "weather" alike, getValidPluginPackageNames must
 * give the last dotted name under the two prefixes shown. equalsPluginPackageName must match a
 * package under the second prefix written in mixed case, but not one under another prefix. ".."
 * must be rejected with IllegalArgumentException.
 */
package com.ixdetia.lightningbug.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import org.junit.Test;

/** The names of the key package that activates a plugin. */
public class PackageUtilTest {

	@Test
	public void pluginKeyPackageIsMatchedByItsLastNameUnderEitherPrefix() {
		String[] names = { "com.ixdetia.lightningbug.plugins.weather", "com.lightningbug.plugins.weather" };
		assertArrayEquals(names, PackageUtil.getValidPluginPackageNames("x.y.weather"));
		assertArrayEquals(names, PackageUtil.getValidPluginPackageNames("weather"));

		PackageInfo info = new PackageInfo();
		info.packageName = "COM.LightningBug.Plugins.Weather";
		assertTrue(PackageUtil.equalsPluginPackageName(info, "a.weather"));
		info.packageName = "com.other.plugins.weather";
		assertFalse(PackageUtil.equalsPluginPackageName(info, "a.weather"));
		// Reaching the AssertionError means no exception came, which fails the test.
		try {
			PackageUtil.getValidPluginPackageNames("..");
			throw new AssertionError("no exception");
		} catch (IllegalArgumentException expected) {
		}
	}
}
