/*
 * Stores enum fields as strings holding the constant name, through AbstractStringTranscriber.
 * represent writes name(), or an empty string for null. convert turns an empty or null string back
 * into null and otherwise calls Enum.valueOf on the stored type. A stored name that is not a
 * constant of that type, such as one from a renamed constant, makes valueOf throw
 * IllegalArgumentException.
 */
package com.bralevo.odbms.model.transcriber;

final class EnumTranscriber extends AbstractStringTranscriber {

    private Class type;

    public EnumTranscriber(Class type, boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, useDefaultAsNull, Enum.class);
        this.type = type;
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    String represent(Object value) {
        return value != null ? ((Enum) value).name() : "";
    }

    Object convert(String str) {
        return (str != null && str.length() > 0) ? Enum.valueOf(type, str) : null;  
    }

}
