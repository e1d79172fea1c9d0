/*
 * Pairs a categoryName with its domain list; toString expands the array, or prints "null" when it
 * is unset.
 */
package com.quavitec.privacy.models.containers;

import java.util.Arrays;

public class DomainCategory {
    public String[] categoryDomainList;
    public String categoryName;

    @Override
    public String toString() {
        return "DomainCategory{categoryName='" + this.categoryName + '\'' + ", categoryDomainList=" + Arrays.toString(this.categoryDomainList) + '}';
    }
}
