/*
 * Turns a raw BLE advertisement record into a beacon value holding proximity UUID, major, minor
 * and transmit power, together with the RSSI it was received at. fromScanData finds the 4-byte
 * pattern, then reads the fields at fixed offsets after it. getProximity turns RSSI into a
 * distance estimate with a power curve. It then buckets that estimate into a Proximity using the
 * SBCalibrator default thresholds. Two beacons are equal when UUID (ignoring case), major and
 * minor match, whatever their RSSI.
 */
package eu.pellavio.sdk.core;

import eu.pellavio.sdk.calibrator.SBCalibrator;
import eu.pellavio.sdk.utils.SBLogger;

import java.io.Serializable;

public class SBBeacon implements Serializable {

    private static final long serialVersionUID = 6152752216844361541L;

    //	getters setters public methods
    public String getProximityUuid() {
        return proximityUuid;
    }

    public void setProximityUuid(String proximityUuid) {
        this.proximityUuid = proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    //	static methods
    public static SBBeacon fromScanData(byte[] scanData, int rssi) {
        // A null record and a record without the pattern both give null, so callers read null as
        // "not a beacon".
        if (scanData == null) {
            return null;
        }

        final SBBeacon beacon = new SBBeacon();

        // The pattern may start at offsets 2 to 5. The second bound keeps startByte+24, the
        // txPower byte and the last one read, inside the array, so a record shorter than
        // startByte+25 bytes is rejected rather than read past its end.
        int startByte = 2;
        boolean patternFound = false;
        while (startByte <= 5 && startByte + 24 < scanData.length) {
            if (((int) scanData[startByte] & 0xff) == 0x4c
                    && ((int) scanData[startByte + 1] & 0xff) == 0x00
                    && //Identifies an iBeacon
                    ((int) scanData[startByte + 2] & 0xff) == 0x02
                    && //Identifies correct data length
                    ((int) scanData[startByte + 3] & 0xff) == 0x15) {
                patternFound = true;
                break;
            }
            startByte++;
        }

        if (!patternFound) {
            return null;
        }

        //Convert to hex String
        byte[] uuidBytes = new byte[16];
        // The UUID is the 16 bytes right after the 4 pattern bytes, from startByte+4 to
        // startByte+19.
        System.arraycopy(scanData, startByte + 4, uuidBytes, 0, 16);
        String hexString = SBBeacon.bytesToHex(uuidBytes);

        //Here is your Proximity Uuid:
        final String uuid =
                hexString.substring(0, 8)
                        + "-"
                        + hexString.substring(8, 12)
                        + "-"
                        + hexString.substring(12, 16)
                        + "-"
                        + hexString.substring(16, 20)
                        + "-"
                        + hexString.substring(20, 32);

        // Major and minor are big-endian unsigned 16-bit values in the range 0..65535: bytes 0x01
        // 0x02 give 1*256+2 = 258.
        final int major = (scanData[startByte + 20] & 0xff) * 0x100 + (scanData[startByte + 21] & 0xff);
        final int minor = (scanData[startByte + 22] & 0xff) * 0x100 + (scanData[startByte + 23] & 0xff);
        // No mask is applied, so txPower keeps the byte's sign: 0xC5 becomes -59, not 197.
        final int txPower = (int) scanData[startByte + 24];

        beacon.major = major;
        beacon.minor = minor;
        beacon.txPower = txPower;
        beacon.rssi = rssi;
        beacon.proximityUuid = uuid;

        return beacon;
    }

    /**
     * rssi 0 returns -1.0. Otherwise ratio = rssi / -58 and accuracy = ratio^7.7095 * 0.89976 +
     * 0.111, narrowed to float. For example, rssi -58 gives ratio 1 and about 1.011, and rssi -116
     * gives ratio 2 and about 188.4.
     */
    protected static double calculateAccuracy(int txPower, double rssi) {
        if (rssi == 0) {
            return -1.0;
        }

        SBLogger.d("calculating accuracy based on rssi of " + rssi);

        final double ratio = rssi * 1.0 / -58.000;
        float accuracy = (float) (Math.pow(ratio, 7.7095f) * 0.89976f + 0.111f);

        SBLogger.d(" avg rssi: " + rssi + " accuracy: " + accuracy);
        return accuracy;
    }

    /**
     * The checks run in order against the calibrator's default bounds, and the first match wins.
     * The unknown and immediate bounds are strict, the near bound is inclusive, and anything above
     * it is FAR.
     */
    protected static Proximity calculateProximity(double accuracy) {
        if (accuracy < SBCalibrator.getDefaultUnknwonMaxAccuracy()) {
            SBLogger.d("Proximity.UNKNOWN");
            return Proximity.UNKNOWN;
        } else if (accuracy < SBCalibrator.getDefaultImmediateMaxAccuracy()) {
            SBLogger.d("Proximity.IMMEDIATE");
            return Proximity.IMMEDIATE;
        } else if (accuracy <= SBCalibrator.getDefaultNearMaxAccuracy()) {
            SBLogger.d("Proximity.NEAR");
            return Proximity.NEAR;
        } else {
            SBLogger.d("Proximity.FAR");
            return Proximity.FAR;
        }
    }

    /**
     * Lower-case digits, so UUIDs built by fromScanData are lower case, while the equality checks
     * compare them ignoring case.
     */
    private static final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two characters, high nibble first, so 0xA7 gives "a7" and 16 bytes give 32
     * characters.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    //	public methods
    @Override
    public boolean equals(Object o) {
        // Ignores rssi and txPower, so two sightings of one beacon at different strengths compare
        // equal.
        if (o instanceof SBBeacon) {
            final SBBeacon other = (SBBeacon) o;
            final boolean isEqual = other.proximityUuid.equalsIgnoreCase(this.proximityUuid);
            return isEqual && this.major == other.major && this.minor == other.minor;
        }
        return false;
    }

    @Override
    public String toString() {
        return "proximityUuid= " + proximityUuid + " | major= " + major + " | minor= " + minor + " | rssi= " + rssi + " | txPower= " + txPower;
    }

    /**
     * Uses one raw reading with no smoothing; SBLocationManager passes this result through
     * SBProximityFilter before reporting it.
     */
    public Proximity getProximity() {
        return calculateProximity(calculateAccuracy(txPower, rssi));
    }

    /**
     * The int values are what SBProximityFilter and SBLocationManager store; fromValue maps any
     * int other than 1, 2 or 3 to UNKNOWN.
     */
    public enum Proximity {

        IMMEDIATE(1), NEAR(2), FAR(3), UNKNOWN(0);

        private final int value;

        private Proximity(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static Proximity fromValue(int value) {
            if (value == IMMEDIATE.value) {
                return IMMEDIATE;
            } else if (value == NEAR.value) {
                return NEAR;
            } else if (value == FAR.value) {
                return FAR;
            } else {
                return UNKNOWN;
            }
        }
    }

    //	private variables
    private String proximityUuid;

    private int major;

    private int minor;

    private int rssi;

    private int txPower;

}
