/*
 * Reads the "livestream_preview" string from Firebase Remote Config and turns it into an object.
 * Gson fills the enabled flag and the streams list from JSON keys with the same names. current()
 * gets the string from the shared FirebaseRemoteConfig instance and hands it to fromJson(), which
 * can also be called directly with any JSON text.
 */
package com.ixdetia.lightningbug.remoteConfig;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class LivestreamPreview
{
    public boolean enabled;

    public List<Livestream> streams;

    public static LivestreamPreview current()
    {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String json = remoteConfig.getString("livestream_preview");

        return fromJson(json);
    }

    public static LivestreamPreview fromJson(String json)
    {
        Gson gson = new GsonBuilder().create();
        Type objectType = new TypeToken<LivestreamPreview>() {}.getType();
        // Gson returns null for empty input, and throws on malformed JSON, so callers of current()
        // and fromJson() must handle both cases.
        return gson.fromJson(json, objectType);
    }
}
