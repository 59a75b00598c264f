package com.cyririo.android.missions.model.beacon;

/**
 * The essential internal model for a bluetooth beacon, modeled off
 * what is available across all manufacturers.
 *
 */
public abstract class AbstractBeacon {

    public abstract String getUuid();

    public abstract int getMajor();

    public abstract int getMinor();

    public abstract int getRssi();

    public abstract int getTxpower();

    public abstract double getDistance();

    /**
     * Answers whether this beacon is nearer than the argument beacon. On equal
     * distances the stronger RSSI wins; a null argument counts as farther.
     */
    public boolean isNearerDistance(final AbstractBeacon that) {
        if (that == null) {
            return true;
        } else if (this.getDistance() == that.getDistance()) {
            return this.getRssi() > that.getRssi();
        } else {
            return this.getDistance() < that.getDistance();
        }
    }

    /**
     * Identity is uuid, major and minor only; rssi, txpower and distance are ignored. A null uuid
     * on this beacon throws NullPointerException.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null || !(o instanceof AbstractBeacon)) {
            return false;
        }

        final AbstractBeacon beacon = (AbstractBeacon) o;
        return (beacon.getMinor() == this.getMinor()
                && beacon.getMajor() == this.getMajor()
                && beacon.getUuid().equals(this.getUuid()));
    }

    @Override
    public int hashCode() {
        return hashKey().hashCode();
    }

    @Override
    public String toString() {
        return this.getClass().getName() + " (uuid: " + this.getUuid() + ", major: " + this.getMajor()
                + ", minor: " + this.getMinor() + ", rssi: " + this.getRssi() + ", txpower: " + this.getTxpower()
                + ", distance: " + this.getDistance() + ")";
    }

    /**
     * Uses the same fields as equals, so equal beacons share a key. For example, minor 7, major 3
     * and uuid "U" give "7_3_U".
     */
    public String hashKey()
    {
        return getMinor() + "_" + getMajor() + "_" + getUuid();
    }
}
