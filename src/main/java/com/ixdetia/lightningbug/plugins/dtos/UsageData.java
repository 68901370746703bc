package com.ixdetia.lightningbug.plugins.dtos;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain usage records: one PresetData per preset run, holding the per-sample settings used during
 * it.
 */
public class UsageData {
	//preset usage data
	public static final class PresetData {
		public String presetId;
		/**
		 * Both times stay 0 until the preset starts or stops.
		 */
		public long startTime;				// preset start time, set after preset started
		public long endTime;					// preset end time, set after preset stopped
		public List<SampleData> samples = new ArrayList<>();	// preset sample settings
	}
	//sample usage data
	public static final class SampleData {
		public String sampleId;
		public boolean enabled;
		public int volume;
		public int frequency;
	}

}
