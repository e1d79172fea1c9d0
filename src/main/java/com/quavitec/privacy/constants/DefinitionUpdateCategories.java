/*
 * Enumerates two choices, each carrying a display label string set at construction.
 */
package com.quavitec.privacy.constants;

public enum DefinitionUpdateCategories {

    SCHEDULE_FOR_LATER("Schedule For Later"),
    RUN_IT_NOW("Run it now");

    public String label;

    DefinitionUpdateCategories(String label){
        this.label = label;
    }
}
