/*
 * Sends two Uris and a time in milliseconds through an Android Parcel, after the BaseParcel data,
 * and rebuilds them through CREATOR.
 */
package app.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class UriPairParcel extends BaseParcel {
    public Uri primaryUri;
    public Uri secondaryUri;
    public long timeMillis;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeParcelable records the Uri's class with its data, and readParcelable resolves that
        // class with Uri's class loader; a null Uri is allowed and reads back as null.
        dest.writeParcelable(primaryUri, flags);
        dest.writeParcelable(secondaryUri, flags);
        dest.writeLong(timeMillis);
    }

    public UriPairParcel() {
    }

    public UriPairParcel(Parcel in) {
        super(in);
        primaryUri = in.readParcelable(Uri.class.getClassLoader());
        secondaryUri = in.readParcelable(Uri.class.getClassLoader());
        // timeMillis is last on both sides; the read order must match the write order exactly.
        timeMillis = in.readLong();
    }

    public static final Parcelable.Creator<UriPairParcel> CREATOR = new Parcelable.Creator<UriPairParcel>() {
        @Override
        public UriPairParcel createFromParcel(Parcel source) {
            return new UriPairParcel(source);
        }

        @Override
        public UriPairParcel[] newArray(int size) {
            return new UriPairParcel[size];
        }
    };
}
