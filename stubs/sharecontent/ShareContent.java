/*
 * Stand-in for the content class of the Bilibili following-share SDK, a vendor library that is
 * not served by Maven Central. Written from the calls in this project only.
 */
package sharecontent;

/**
 * What to post as a Bilibili dynamic: text, local image paths, source, extension data and the
 * business id and type.
 */
public class ShareContent {
    private final String description;
    private final String[] images;
    private final String from;
    private final String extension;
    private final long bizId;
    private final int bizType;

    public ShareContent(String description, String[] images, String from, String extension,
                        long bizId, int bizType) {
        this.description = description;
        this.images = images;
        this.from = from;
        this.extension = extension;
        this.bizId = bizId;
        this.bizType = bizType;
    }

    public String getDescription() {
        return description;
    }

    public String[] getImages() {
        return images;
    }

    public String getFrom() {
        return from;
    }

    public String getExtension() {
        return extension;
    }

    public long getBizId() {
        return bizId;
    }

    public int getBizType() {
        return bizType;
    }
}
