package com.valrinix.deviceinfo;

import java.util.HashMap;
import java.util.Map;

/**
 * One group of facts for the page; callers merge the maps of several groups and may add to them.
 */
public class BaseInfo {
    private final Map<String, Object> map = new HashMap<>();

    public Map<String, Object> getMap() {
        return map;
    }
}
