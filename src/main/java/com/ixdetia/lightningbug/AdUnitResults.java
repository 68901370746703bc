/*
 * Gson fills adUnits from the ad-unit JSON, and getWeightedRandom picks one unit with chance
 * proportional to its weight.
 */
package com.ixdetia.lightningbug;

import com.google.gson.Gson;
import com.ixdetia.lightningbug.common.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AdUnitResults {
	public static class AdUnitData {
		public String title;
		public String text;
		public String byline;
		public float weight;
		public String imageUrl;
		public String actionUri;
	}
	
	public List<AdUnitData> adUnits = new ArrayList<AdUnitData>();
	
	/**
	 * Returns null for an empty list. Otherwise it compares a uniform value in [0,1) against
	 * running weight totals. For example, with weights 0.2, 0.5, 0.3 and rand 0.6, the first check
	 * is 0 + 0.2 < 0.6 and the second is 0.2 + 0.5 = 0.7 >= 0.6, so the second unit is chosen.
	 */
	public AdUnitData getWeightedRandom() {
		if (adUnits.size() < 1) {
			return null;
		}
		
		float rand = new Random().nextFloat();
		int count = adUnits.size();
		float current = 0.0f;
		
		AdUnitData adUnit = null;
		for (int i = 0; i < count; i++) {
			adUnit = adUnits.get(i);
			if (current + adUnit.weight >= rand) {
				return adUnit;
			}
			
			current += adUnit.weight;
		}
		
		// whatever we have at this point is presumably our match
		return adUnits.get(count - 1);
	}
	
	public static AdUnitResults parseResult(String jsonData) {
		// Null or empty input returns null without calling Gson.
		if (StringUtil.isNullOrEmpty(jsonData)) {
			return null;
		}
		
		Gson gson = new Gson();
		return gson.fromJson(jsonData, AdUnitResults.class);
	}
}
