package app.model;

import android.os.Parcel;

import com.sina.weibo.sdk.api.MediaObject;

/**
 * The base of the share parcels: the Weibo SDK's media object, whose fields (action url, schema,
 * identify, title, description, thumb data) the subclasses write first when they write base state.
 */
public class BaseParcel extends MediaObject {

    public BaseParcel() {
    }

    protected BaseParcel(Parcel in) {
        super(in);
    }
}
