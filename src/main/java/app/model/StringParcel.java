/*
 * Sends one string through an Android Parcel: writeToParcel writes text, and CREATOR rebuilds the
 * object through the Parcel constructor, which reads it back. Nothing is written or read for the
 * BaseParcel part, so both sides stay in step with a single field.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StringParcel extends BaseParcel {
    public String text;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(text);
    }

    public StringParcel() {
    }

    public StringParcel(Parcel in) {

        text = in.readString();
    }

    public static final Parcelable.Creator<StringParcel> CREATOR = new Parcelable.Creator<StringParcel>() {
        @Override
        public StringParcel createFromParcel(Parcel source) {
            return new StringParcel(source);
        }

        @Override
        public StringParcel[] newArray(int size) {
            return new StringParcel[size];
        }
    };
}
