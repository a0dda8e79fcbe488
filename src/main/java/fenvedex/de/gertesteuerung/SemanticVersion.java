package fenvedex.de.gertesteuerung;

/**
 * A version as major.minor.bugfix, such as the app's own version or a device's firmware.
 */
public class SemanticVersion {
    private final int major;
    private final int minor;
    private final int bugfix;

    public SemanticVersion(int major, int minor, int bugfix) {
        this.major = major;
        this.minor = minor;
        this.bugfix = bugfix;
    }

    /**
     * Reads the bytes {major, minor, bugfix} as unsigned numbers.
     */
    public static SemanticVersion parse(byte[] bytes) {
        // The & 0xFF reads a byte above 127 as positive, so the byte -1 gives 255, not -1. Needs
        // at least three bytes; any bytes after the third are ignored.
        return new SemanticVersion(bytes[0] & 0xFF, bytes[1] & 0xFF, bytes[2] & 0xFF);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getBugfix() {
        return bugfix;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + bugfix;
    }
}
