/*
 * Immutable value of one share-sheet entry: the three strings are set once in the constructor and
 * only read through the getters.
 */
package i8;

/**
 * One entry of the share sheet (despite the name): the platform ("WEIXIN", "QQ", "DYNAMIC", ...),
 * its label and the URL of its icon.
 */
public class DownloadDatabase {
    /**
     * Platform key such as "WEIXIN"; nothing here checks it against a known list.
     */
    private final String platform;
    private final String name;
    private final String iconUrl;

    public DownloadDatabase(String platform, String name, String iconUrl) {
        this.platform = platform;
        this.name = name;
        this.iconUrl = iconUrl;
    }

    public String getPlatform() {
        return platform;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
