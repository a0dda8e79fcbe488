/*
 * Holds constant release data: the app's semantic version, text and list forms of compatible
 * versions, and a release date.
 */
package fenvedex.de.gertesteuerung;

public class ApplicationVersion {

    public static final SemanticVersion version = new SemanticVersion(6,0,1);
    public static final String compatibleVerisons = "3.2.6 - 3.4.7, 4.0.0";
    public static final String[] compatibleVersionsList = {"3.2.6 -","3.4.7"};
    public static final String releaseDate = "12th of October 2022";
}
