package com.elmeza.radiolight;

/**
 * A phone number or email address of a station, with the label shown on its button.
 */
public class Contact {

    private String label;
    private String value;

    public Contact(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
