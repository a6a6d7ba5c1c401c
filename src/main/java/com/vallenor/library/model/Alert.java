package com.vallenor.library.model;

import androidx.annotation.Nullable;

/**
 * An entry of the church's alerts feed. The read flag comes from the local read-alerts table.
 */
public class Alert extends RecentEntry {

    private boolean read;

    public Alert(@Nullable Church church) {
        super(church);
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
