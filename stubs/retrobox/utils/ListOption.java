/*
 * Stand-in for the maker's retrobox.utils library (not served by any registry): only the members this
 * project calls, written from its callers.
 */
package retrobox.utils;

import lorrevel.core.content.KeyValue;

/**
 * One choice of a list dialog: its key, its label and an optional value shown beside the label.
 */
public class ListOption extends KeyValue {
    private final String label;

    public ListOption(String key, String label) {
        this(key, label, null);
    }

    public ListOption(String key, String label, String value) {
        super(key, value);
        this.label = label;
    }

    @Override
    public String toString() {
        return getValue() == null ? label : label + ": " + getValue();
    }
}
