package com.quavitec.privacy.abstracts;

import com.quavitec.privacy.models.containers.RMAppBasedGraphFilter;

/**
 * Told which filter was picked in the graph filter lists: an app, or a time range by its index.
 */
public interface OnGraphViewItemClickListener {
    void onItemClick(RMAppBasedGraphFilter item);

    void onItemClick(int position);
}
