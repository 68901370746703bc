/*
 * Holds the parts of the weather JSON that the app reads, filled in by Gson matching field names,
 * and derives display values from them. fromJson builds the object tree. The current-condition
 * class turns its list-wrapped icon URL into a three-digit code and joins its description entries
 * into one string.
 */
package com.ixdetia.lightningbug.weather;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.common.StringUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherResult {
    public WeatherResultData data;

    /**
     * Gson throws on malformed JSON, and GetWeatherReportTask, the caller here, catches that and
     * returns null.
     */
    public static WeatherResult fromJson(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, WeatherResult.class);
    }

    public static class WeatherResultData {
        /**
         * Maps the JSON key to this plural field name; the other fields rely on names that match
         * the JSON keys exactly.
         */
        @SerializedName("current_condition")
        public List<WeatherResultCurrentCondition> current_conditions;
    }

    public static class WeatherResultCurrentCondition {
        public String temp_F;
        public String temp_C;
        public String cloudcover;
        public String humidity;
        public String weatherCode;
        public List<WeatherResultDescriptor> weatherIconUrl;
        public List<WeatherResultDescriptor> weatherDesc;

        public String getIconUrl() {
            if (weatherIconUrl == null || weatherIconUrl.size() == 0) {
                return "";
            }

            return weatherIconUrl.get(0).value;
        }

        public String getIconCode() {
            String iconUrl = getIconUrl();
            if (StringUtil.isNullOrEmpty(iconUrl) == true) {
                return "000";
            }

            String iconCode = "000";
            try {
                // Takes the first run of three or four digits and keeps its last three, so a URL
                // containing 0113 gives 113; with no such run the code stays 000.
                Pattern p = Pattern.compile("\\d{3,4}");
                Matcher matcher = p.matcher(iconUrl);
                if (matcher.find()) {
                    String iconUrlString = matcher.group();
                    iconCode = iconUrlString.substring(iconUrlString.length() - 3, iconUrlString.length());
                }
            } catch (Throwable t) {
                t.printStackTrace();
                LogUtil.e("WeatherResultCurrentCondition.getIconCode() - error paring icon code: " + t.getMessage());
            }

            return iconCode;
        }

        public String getDescription() {
            if (weatherDesc == null || weatherDesc.size() == 0) {
                return "";
            }

            // Joins non-empty values with a slash, so Rain, an empty value and Fog give Rain/Fog;
            // the trailing slash is cut below.
            StringBuilder sb = new StringBuilder();
            for (WeatherResultDescriptor desc : weatherDesc) {
                if (StringUtil.isNullOrEmpty(desc.value) == false) {
                    sb.append(desc.value);
                    sb.append("/");
                }
            }

            if (sb.length() > 0) {
                return sb.substring(0, sb.length() - 1);
            }

            return "";
        }
    }

    public static class WeatherResultDescriptor {
        public String value;
    }
}
