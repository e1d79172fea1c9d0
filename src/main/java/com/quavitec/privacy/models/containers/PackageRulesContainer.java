/*
 * Groups three concurrent skip-list sets; each element type orders by packageName, so every set
 * holds at most one entry per package.
 */
package com.quavitec.privacy.models.containers;

import java.util.concurrent.ConcurrentSkipListSet;

public class PackageRulesContainer {
    public ConcurrentSkipListSet<PackageBlockDefinition> blockerSettings;
    public ConcurrentSkipListSet<MarkedAsNonSystem> markedAsNonSystem;
    public ConcurrentSkipListSet<PackageRelation> relations;
}
