/*
 * Immutable description of one share request, assembled by a mutable Builder. Each content setter
 * on the builder stores its payload and overwrites the single mediaType, so earlier payloads stay
 * in their fields but only the last-set type is reported. The picture setters also replace the
 * shared image list. LocalImage and UrlImage turn a single path or a JSON-array string into
 * ImageContent entries through parse. build copies the builder's list into an unmodifiable one, so
 * later builder calls do not alter a built instance.
 */
package app.account;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the game asks to share: the app itself, a text, a link, local or remote pictures, a video
 * or a file, with an optional title and text. Built with {@link #builder()}; the last content
 * given to the builder decides the media type.
 */
public class ShareContent {
    /** Media types, as read by the share runtime (3 = local pictures, 5 = local video). */
    private static final int MEDIA_APP = 0;
    private static final int MEDIA_TEXT = 1;
    private static final int MEDIA_LINK = 2;
    private static final int MEDIA_LOCAL_IMAGE = 3;
    private static final int MEDIA_URL_IMAGE = 4;
    private static final int MEDIA_VIDEO = 5;
    private static final int MEDIA_FILE = 6;

    /**
     * Indexed by the MEDIA_* values, so the order here must stay in step with them: MEDIA_VIDEO is
     * 5 and TYPE_NAMES[5] is "video".
     */
    private static final String[] TYPE_NAMES = {
            "app", "text", "link", "local_image", "url_image", "video", "file"
    };

    private final int mediaType;
    private final String title;
    private final String text;
    private final TextContent textContent;
    private final LinkContent link;
    private final VideoContent video;
    private final FileContent file;
    private final List<ImageContent> images;

    private ShareContent(Builder builder) {
        this.mediaType = builder.mediaType;
        this.title = builder.title;
        this.text = builder.text;
        this.textContent = builder.textContent;
        this.link = builder.link;
        this.video = builder.video;
        this.file = builder.file;
        // The list is copied before it is wrapped, so a Builder reused after build, for example
        // given new pictures, leaves this instance's pictures unchanged.
        this.images = Collections.unmodifiableList(new ArrayList<>(builder.images));
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Name of the media type, e.g. "video"; used in logs. */
    public String getType() {
        // mediaType only ever holds one of the constants 0 to 6, so the index stays in range.
        return TYPE_NAMES[mediaType];
    }

    /** 0 app, 1 text, 2 link, 3 local pictures, 4 remote pictures, 5 video, 6 file. */
    public int getMediaType() {
        return mediaType;
    }

    /** The video, or null when none was given. */
    public VideoContent getVideo() {
        return video;
    }

    /** The pictures (local paths or urls, by media type); empty when none were given. */
    public List<ImageContent> getImages() {
        return images;
    }

    /**
     * Builds a ShareContent. The Unity bridge uses the set* methods, the Cocos bridge the short
     * ones; both can be mixed. Without any content the share is the app itself.
     */
    public static class Builder {
        private int mediaType = MEDIA_APP;
        private String title;
        private String text;
        private TextContent textContent;
        private LinkContent link;
        private VideoContent video;
        private FileContent file;
        private final List<ImageContent> images = new ArrayList<>();

        /** Shares the app itself. */
        public Builder setDefault() {
            mediaType = MEDIA_APP;
            return this;
        }

        /** Same as {@link #setDefault()}. */
        public Builder app() {
            return setDefault();
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /** The text that goes with the shared content. */
        public Builder text(String text) {
            this.text = text;
            return this;
        }

        /**
         * Switches the type to text but does not clear a link, video or file set earlier; those
         * fields stay in the built content while getMediaType reports only text.
         */
        public Builder setText(TextContent textContent) {
            this.textContent = textContent;
            mediaType = MEDIA_TEXT;
            return this;
        }

        public Builder setLink(LinkContent link) {
            this.link = link;
            mediaType = MEDIA_LINK;
            return this;
        }

        /** Same as {@link #setLink(LinkContent)}. */
        public Builder link(LinkContent link) {
            return setLink(link);
        }

        /** One local picture. */
        public Builder setImage(ImageContent image) {
            // Clearing first makes each picture setter replace earlier pictures rather than add to
            // them; a null image leaves the list empty but still sets the local picture type.
            images.clear();
            if (image != null) {
                images.add(image);
            }
            mediaType = MEDIA_LOCAL_IMAGE;
            return this;
        }

        /** Local pictures. */
        public Builder localImage(LocalImage localImage) {
            images.clear();
            if (localImage != null) {
                // Copies the entries that localImage holds at this moment, so a later setPaths on
                // the same LocalImage does not reach this builder.
                images.addAll(localImage.images);
            }
            mediaType = MEDIA_LOCAL_IMAGE;
            return this;
        }

        /** Remote pictures, given by url. */
        public Builder urlImage(UrlImage urlImage) {
            images.clear();
            if (urlImage != null) {
                images.addAll(urlImage.images);
            }
            // Local and remote pictures share the same list, so calling urlImage after localImage
            // drops the local paths and only the urls remain.
            mediaType = MEDIA_URL_IMAGE;
            return this;
        }

        public Builder video(VideoContent video) {
            this.video = video;
            mediaType = MEDIA_VIDEO;
            return this;
        }

        public Builder setFile(FileContent file) {
            this.file = file;
            mediaType = MEDIA_FILE;
            return this;
        }

        /**
         * Each call makes a new snapshot, so one builder can yield several contents.
         */
        public ShareContent build() {
            return new ShareContent(this);
        }
    }

    /** A plain text to share. */
    public static class TextContent {
        private String content;

        public void setContent(String content) {
            this.content = content;
        }
    }

    /** One picture: a local path, or a url for remote pictures. */
    public static class ImageContent {
        private String path;

        public void setPath(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    /** A file to share, by path. */
    public static class FileContent {
        private String path;

        public void setPath(String path) {
            this.path = path;
        }
    }

    /** A web link with an optional thumbnail. */
    public static class LinkContent {
        private String url;
        private String thumbnail;

        public void setUrl(String url) {
            this.url = url;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }
    }

    /** A local video with a description. */
    public static class VideoContent {
        private String description;
        private String path;

        public void setDescription(String description) {
            this.description = description;
        }

        public void setVideoPath(String videoPath) {
            this.path = videoPath;
        }

        /** Local path of the video. */
        public String getPath() {
            return path;
        }
    }

    /** Local pictures, given as one path or a JSON array of paths. */
    public static class LocalImage {
        private final List<ImageContent> images = new ArrayList<>();

        public void setPaths(String paths) {
            // Each call replaces the earlier paths rather than appending to them.
            images.clear();
            images.addAll(parse(paths));
        }
    }

    /** Remote pictures, given as one url or a JSON array of urls. */
    public static class UrlImage {
        private final List<ImageContent> images = new ArrayList<>();

        public void setUrls(String urls) {
            images.clear();
            images.addAll(parse(urls));
        }
    }

    /**
     * Reads "a" or ["a","b"] (the form a JSON array takes when read as a string) into pictures;
     * blank entries are skipped.
     */
    private static List<ImageContent> parse(String value) {
        // Raw entries are collected first and filtered afterwards, so both the array form and the
        // single-value form pass through the same blank check.
        List<String> entries = new ArrayList<>();
        // A null or empty value gives an empty list, so setPaths(null) clears the pictures.
        if (!TextUtils.isEmpty(value)) {
            String trimmed = value.trim();
            // Only a value that starts with a bracket is tried as JSON, so a single plain path
            // that contains commas stays one entry.
            if (trimmed.startsWith("[")) {
                try {
                    // Example: ["a.png", " ", "b.png"] yields three raw entries; the blank middle
                    // one is dropped below, which leaves two pictures.
                    JSONArray array = new JSONArray(trimmed);
                    for (int i = 0; i < array.length(); i++) {
                        entries.add(array.optString(i, ""));
                    }
                } catch (JSONException e) {
                    // Text that starts with a bracket but is not a valid array, such as "[a.png",
                    // is kept whole as one path instead of failing.
                    entries.add(trimmed);
                }
            } else {
                entries.add(trimmed);
            }
        }
        List<ImageContent> result = new ArrayList<>();
        for (String entry : entries) {
            // Entries are trimmed both for the blank check and for storage, so " a.png " is stored
            // as "a.png".
            if (!TextUtils.isEmpty(entry.trim())) {
                ImageContent image = new ImageContent();
                image.setPath(entry.trim());
                result.add(image);
            }
        }
        return result;
    }
}
