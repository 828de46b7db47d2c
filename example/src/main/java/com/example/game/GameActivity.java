package com.example.game;

import android.app.Activity;
import android.os.Bundle;

import com.renralix.gamesdk.RenralixSdk;

import app.account.ResultCallback;

/**
 * The host's part: a game's Activity that starts the SDK as a game does, then prints what each
 * callback returns.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenralixSdk.init(this, "example_channel", (event, data) ->
                System.out.println("init callback: " + event + " " + data));
        System.out.println("init done");
        RenralixSdk.acceptAgreement(this, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                System.out.println("acceptAgreement callback: onSuccess");
            }

            @Override
            public void onError(int code, String msg) {
                System.out.println("acceptAgreement callback: onError " + code + " " + msg);
            }
        });
    }
}
