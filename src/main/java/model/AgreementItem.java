/*
 * Immutable link to one extra agreement, fixed at construction and rebuilt after a parcel round
 * trip through CREATOR and the Parcel constructor. getName is an alias of getTitle, so both always
 * return the same string.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An extra agreement shown on the agreement page: its title (Kotlin reads it as name) and the
 * page it links to. Parcelable, since it travels in fragment arguments and results.
 */
public class AgreementItem implements Parcelable {

    private final String title;
    private final String url;

    public AgreementItem(String title, String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * Used only by CREATOR; readString yields null where null was written, so both fields may be
     * null after a round trip.
     */
    protected AgreementItem(Parcel in) {
        title = in.readString();
        url = in.readString();
    }

    public String getTitle() {
        return title;
    }

    /** Same as {@link #getTitle()}. */
    public String getName() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /** Writes title then url; the Parcel constructor reads them in the same order. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
    }

    public static final Parcelable.Creator<AgreementItem> CREATOR = new Parcelable.Creator<AgreementItem>() {
        @Override
        public AgreementItem createFromParcel(Parcel in) {
            return new AgreementItem(in);
        }

        @Override
        public AgreementItem[] newArray(int size) {
            return new AgreementItem[size];
        }
    };
}
