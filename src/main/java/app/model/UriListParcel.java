/*
 * Sends a list of Uris through an Android Parcel after the BaseParcel data; CREATOR rebuilds the
 * object through the Parcel constructor.
 */
package app.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class UriListParcel extends BaseParcel {
    public ArrayList<Uri> uris;

    public ArrayList<Uri> getUris() {
        return uris;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base part is written first and read first in the Parcel constructor; the typed list
        // follows it, so the two orders must match.
        super.writeToParcel(dest, flags);
        dest.writeTypedList(uris);
    }

    public UriListParcel() {
    }

    public UriListParcel(Parcel in) {
        super(in);
        uris = in.createTypedArrayList(Uri.CREATOR);
    }

    public static final Parcelable.Creator<UriListParcel> CREATOR = new Parcelable.Creator<UriListParcel>() {
        @Override
        public UriListParcel createFromParcel(Parcel source) {
            return new UriListParcel(source);
        }

        @Override
        public UriListParcel[] newArray(int size) {
            return new UriListParcel[size];
        }
    };
}
