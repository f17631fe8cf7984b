package com.talvira.mfwa.structs;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

/**
 * An access control list. Nothing reads its parts: they are carried as they came, from the
 * metadata card to the new object.
 */
public class AccessControlList
{
    private Map<String, Object> parts = new LinkedHashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> getParts()
    {
        return parts;
    }

    @JsonAnySetter
    public void setPart(String name, Object value)
    {
        parts.put(name, value);
    }
}
