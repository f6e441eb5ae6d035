/*
 * Holds rows of typed values for a content report. Each row keeps its three maps apart by type,
 * and the built-in reporter merges them ints first and strings last.
 */
package com.yy.platform.baseservice.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of named values; each entry is sent as one report.
 */
public class EntryList {
    public final List<ContentEntry> entries = new ArrayList<>();

    public static class ContentEntry {
        public final Map<String, Integer> intValues = new HashMap<>();
        public final Map<String, Long> longValues = new HashMap<>();
        public final Map<String, String> stringValues = new HashMap<>();
    }
}
