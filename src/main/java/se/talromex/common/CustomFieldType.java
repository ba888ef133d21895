/*
 * The kinds of field a custom form can hold, plus string keys for extra type info and for the
 * OK/action note field. getTypedValue turns a stored string into a Java value that matches its
 * field type.
 */
package se.talromex.common;

public enum CustomFieldType {
    STRING,
    INTEGER,
    BOOLEAN,
    CHECKBOX,
    TEXT,
    SELECT,
    DATE,
    TIME,
    DATETIME,
    SIGNATURE,
    OK_ACTION_NOTE,
    HEADER,
    OPTIONAL_HEADER,
    DESCRIPTION,
    LINK,
    BUTTON,
    IMAGE,
    EMPTY,
    REFERENCE_VALUE,
    EVALUATION;

    // Type info values:
    public static final String TYPEINFO_PERSON_NAME = "person_name";
    public static final String TYPEINFO_EMAIL_ADDRESS = "email_address";
    public static final String TYPEINFO_PHONE_NO = "phone_no";
    public static final String TYPEINFO_NUMERIC = "numeric";
    public static final String TYPEINFO_NO_SUGGESTIONS = "no_suggestions";

    // Value for OK_ACTION_NOTE:
    public static final String OK_ACTION_NONE = "";
    /**
     * Values an OK_ACTION_NOTE field can hold.
     */
    public static final String OK_ACTION_OK_ACTION = "ok_action";
    public static final String OK_ACTION_OK = "ok";
    public static final String OK_ACTION_ACTION = "action";

    /**
     * A null string gives null for any type. INTEGER uses Integer.parseInt, so "42" gives 42 and
     * "4x" throws NumberFormatException. BOOLEAN and CHECKBOX use Boolean.parseBoolean, which is
     * true only for "true" in any case, so "yes" gives false. Every other type returns the string
     * unchanged. A null type with a non-null string throws NullPointerException at the switch.
     */
    public static Object getTypedValue(String str, CustomFieldType type) {
        if (str == null) return null;
        switch (type) {
            case INTEGER:
                return Integer.parseInt(str);
            case BOOLEAN:
            case CHECKBOX:
                return Boolean.parseBoolean(str);
            default:
                return str;
        }
    }
}
