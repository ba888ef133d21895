/*
 * Models one named custom field, keeping its value and type as strings, with flags for search,
 * internal use and requirement, plus a weight, a view permission and a dependency string. Labels
 * and choice lines can hold several languages in one string: a default text, then pipe-separated
 * parts that each begin with a language code, such as "Yes | sv Ja". translate picks the part for
 * a language, and getLabelForLanguage, getChoicesForLanguage and getValueForLanguage build on it.
 * getValueFromTranslation maps a translated SELECT choice back to its stored value. valid checks
 * the value against the type through CustomFieldType.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

import se.talromex.common.CustomFieldType;
import se.talromex.common.Formatting;

@SuppressWarnings("serial")
public class CustomField implements Serializable {

    /**
     * The default name is a random UUID with its hyphens stripped, 32 hex characters, so each
     * field starts with a distinct name.
     */
    private String name = UUID.randomUUID().toString().replaceAll("\\-", "");
    private String label;
    private String value;
    private String referenceValue;
    private String type; // See enum CustomFieldType
    /**
     * For SELECT fields, one choice per line separated by \n, each line in the pipe format that
     * translate reads.
     */
    private String typeInfo;
    private boolean searchable;
    private boolean internal;
    private boolean required;
    private Integer weight;
    private String viewPermission;
    private String depends;

    public CustomField() {
    }

    /**
     * Copies through the getters of other, which must not be null.
     */
    public CustomField(CustomField other) {
        name = other.getName();
        label = other.getLabel();
        value = other.getValue();
        type = other.getType();
        typeInfo = other.getTypeInfo();
        searchable = other.isSearchable();
        internal = other.isInternal();
        required = other.isRequired();
        viewPermission = other.getViewPermission();
        depends = other.getDepends();
        weight = other.getWeight();
    }

    public CustomField(String name, String value) {
        // this() runs first, so the random default name is generated and then overwritten by the
        // given name.
        this();
        this.value = value;
        this.name = name;
    }

    public CustomField(String label, CustomFieldType type) {
        this();
        this.label = label;
        // Derives the name from the label: "Start Date" becomes "start date" and then
        // "start_date". A null label or type throws NullPointerException.
        this.name = this.label.toLowerCase().replaceAll(" ", "_");
        this.type = type.toString();
    }

    public boolean valid() {
        // Returns true only when getTypedValue returns without throwing; a null or unknown type
        // name makes valueOf throw, which also gives false.
        try {
            CustomFieldType.getTypedValue(value, CustomFieldType.valueOf(type));
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getReferenceValue() {
        return referenceValue;
    }

    public void setReferenceValue(String referenceValue) {
        this.referenceValue = referenceValue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeInfo() {
        return typeInfo;
    }

    public void setTypeInfo(String typeInfo) {
        this.typeInfo = typeInfo;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public String getViewPermission() {
        return viewPermission;
    }

    public void setViewPermission(String viewPermission) {
        this.viewPermission = viewPermission;
    }

    public String getDepends() {
        return depends;
    }

    public void setDepends(String depends) {
        this.depends = depends;
    }

    public String getLabelForLanguage(String language) {
        return translate(label, language);
    }

    public static String translate(String combined, String language) {
        // Splits on pipes with any surrounding whitespace, and the first part is the default. For
        // "Yes | sv Ja | de Ja" and "sv" the parts are Yes, sv Ja and de Ja; the first later part
        // starting with "sv" wins and loses that prefix, giving "Ja". No match or a null language
        // gives "Yes", and text without a pipe, or null, comes back unchanged.
        if (combined != null && combined.contains("|")) {
            String[] parts = combined.split("\\s*\\|\\s*");
            String r = parts[0].trim();
            if (language != null) {
                for (int i = 1; i < parts.length; i++) {
                    if (parts[i].startsWith(language)) {
                        r = parts[i].substring(language.length()).trim();
                        break;
                    }
                }
            }

            return r;
        }

        return combined;
    }

    public String[] getChoicesForLanguage(String language) {
        // With no choices it returns an empty array rather than null; an empty typeInfo still
        // splits into one empty line.
        if (typeInfo == null) {
            return new String[0];
        }

        final String[] original = typeInfo.split("\n");
        final String[] r = new String[original.length];
        for (int i = 0; i < original.length; i++) {
            r[i] = translate(original[i], language);
        }

        return r;
    }

    /**
     * SELECT values are shown as the translation of the first choice line whose text before the
     * first pipe is the value. SIGNATURE always gives null. DATE, TIME and DATETIME expect epoch milliseconds as
     * text and give null when the value is missing or not a number. All other types are returned
     * unchanged.
     */
    public String getValueForLanguage(String language) {
        String r = value;

        if (CustomFieldType.SELECT.name().equals(type)) {
            if (value != null && typeInfo != null && typeInfo.contains("|")) {
                final String[] sourceItems = typeInfo.split("\n");
                for (String item : sourceItems) {
                    // The value must be the whole text before the pipe, so value "Ye" does not
                    // match "Yes | sv Ja" because "s" follows it. With no match, or no pipe
                    // anywhere in typeInfo, the stored value is returned.
                    if (item.startsWith(value) && (item.substring(value.length()).trim().isEmpty() || item.substring(value.length()).trim().startsWith("|"))) {
                        r = translate(item, language);
                        break;
                    }
                }
            }
        } else if (CustomFieldType.SIGNATURE.name().equals(type)) {
            r = null;
        } else if (CustomFieldType.DATE.name().equals(type)) {
            if (value != null) {
                try {
                    r = Formatting.datePart(new Date(Long.parseLong(value)), null);
                } catch (NumberFormatException e) {
                    // A value that is not a whole number of milliseconds gives null instead of an
                    // exception.
                    r = null;
                }
            } else {
                r = null;
            }
        } else if (CustomFieldType.TIME.name().equals(type)) {
            if (value != null) {
                try {
                    String timeOnlyPlusDate = Formatting.date(new Date(Long.parseLong(value)), null, false);
                    // Keep only the part after the first space.
                    int timeIndex = timeOnlyPlusDate.indexOf(" ") + 1;
                    // If there is no space, indexOf gives -1, the index becomes 0, and the whole
                    // formatted text is kept.
                    r = timeOnlyPlusDate.substring(timeIndex);
                } catch (NumberFormatException e) {
                    r = null;
                }
            } else {
                r = null;
            }
        } else if (CustomFieldType.DATETIME.name().equals(type)) {
            if (value != null) {
                try {
                    r = Formatting.date(new Date(Long.parseLong(value)), null, false);
                } catch (NumberFormatException e) {
                    r = null;
                }
            } else {
                r = null;
            }
        }

        return r;
    }

    public String getValueFromTranslation(String translation, String language) {
        String r = translation;

        // Only SELECT fields are mapped; any other type returns the translation as given.
        if (CustomFieldType.SELECT.name().equals(type)) {
            if (typeInfo != null && typeInfo.contains("|")) {
                final String[] sourceItems = typeInfo.split("\n");
                for (String item : sourceItems) {
                    // Pattern.quote makes regex characters in the inputs match literally.
                    // String.valueOf turns null into the text "null". The translation must be
                    // followed by the end of the line or by another pipe.
                    if (item.matches(".*\\|\\s*" + Pattern.quote(String.valueOf(language)) + "\\s+" + Pattern.quote(String.valueOf(translation)) + "\\s*(\\|.*)?")) {
                        // The matched line is known to contain a pipe, so indexOf finds one.
                        // Example: "Ja" with "sv" against "Yes | sv Ja" returns "Yes". With no
                        // matching line, the translation itself is returned.
                        r = item.substring(0, item.indexOf('|')).trim();
                        break;
                    }
                }
            }
        }

        return r;
    }
}
