package fenvedex.de.gertesteuerung.activities;

/**
 * This is a simple MyObject class with two string members representing
 * title and subtitle of each list item.
 */
public class MyObject {
    /**
     * Fields are public and mutable; changes show up only after the adapter is notified.
     */
    public String title;
    public String subTitle;

    public MyObject(String title, String subTitle) {
        this.title = title;
        this.subTitle = subTitle;
    }
}
