package com.zenvitec.buzzscreen.example;

import android.app.Application;

import com.zenvitec.buzzscreen.sdk.BuzzScreen;
import com.zenvitec.buzzscreen.sdk.R;

/**
 * The app's part: sets the SDK up, launches it and turns the lock screen on.
 */
public class ExampleApplication extends Application {
    static final String APP_KEY = "example-app-key";

    @Override
    public void onCreate() {
        super.onCreate();

        // init has to come first: getInstance() throws while the SDK is not set up, and launch and
        // activate both go through it.
        BuzzScreen.init(APP_KEY, this, ExampleLockerActivity.class, R.drawable.example_empty, false);
        BuzzScreen.getInstance().launch();
        BuzzScreen.getInstance().activate();
    }
}
