/*
 * Plain data holder for one livestream entry, filled by Gson from JSON keys that match its field
 * names.
 */
package com.ixdetia.lightningbug.remoteConfig;

public class Livestream
{
    public String id;
    public String name;
    public String location;
    public String url;
    public boolean enabled;
}
