/*
 * Holds one typed value as a plain data record: the raw Value, single and multiple Lookup
 * references, a flag for whether a value is present, display and serialized text forms, and an
 * integer DataType. The public fields and the getter/setter pairs read and write the same members,
 * with no checks or conversion between them.
 */
package com.talvira.mfwa.structs;

import org.codehaus.jackson.annotate.JsonIgnore;

public class TypedValue {

	public Object     			Value;
	public Lookup Lookup;
	public Lookup[]	Lookups;
	public boolean		HasValue;
	public String			DisplayValue;
	public String			SerializedValue;
	public int					DataType;

	@JsonIgnore
	public Object getValue() {
		return Value;
	}

	public void setValue(Object value) {
		Value = value;
	}

	@JsonIgnore
	public Lookup getLookup() {
		return Lookup;
	}

	public void setLookup(Lookup lookup) {
		Lookup = lookup;
	}

	@JsonIgnore
	public Lookup[] getLookups() {
		return Lookups;
	}

	public void setLookups(Lookup[] lookups) {
		Lookups = lookups;
	}

	@JsonIgnore
	public boolean isHasValue() {
		return HasValue;
	}

	public void setHasValue(boolean hasValue) {
		HasValue = hasValue;
	}

	@JsonIgnore
	public String getDisplayValue() {
		return DisplayValue;
	}

	public void setDisplayValue(String displayValue) {
		DisplayValue = displayValue;
	}

	@JsonIgnore
	public String getSerializedValue() {
		return SerializedValue;
	}

	public void setSerializedValue(String serializedValue) {
		SerializedValue = serializedValue;
	}

	@JsonIgnore
	public int getDataType() {
		return DataType;
	}

	public void setDataType(int dataType) {
		DataType = dataType;
	}
	
	
}
