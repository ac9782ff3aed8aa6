package com.lanviza.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.LanviZa;

/**
 * A one-screen app that embeds the SDK as an app would. The server's host comes from the intent
 * (the stand-in server of stubs/ when ExampleRun starts it).
 */
public class ExampleActivity extends Activity {

    public static final String EXTRA_SERVER = "server";
    public static final String APP_TOKEN = "example-app-token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        TextView greeting = new TextView(this);
        greeting.setText("Hello from the example app");
        EditText cardNumber = new EditText(this);
        cardNumber.setText("4111 1111 1111 1111");
        layout.addView(greeting);
        layout.addView(cardNumber);
        setContentView(layout);

        LanviZa.setServerEndpoint(getIntent().getStringExtra(EXTRA_SERVER));
        LanviZa.begin(this, APP_TOKEN);
        LanviZa.setCurrentScreen("Welcome");
        LanviZa.addNamedEvent("example-opened");
        LanviZa.addLogEvent("Example", "the example app started");
        LanviZa.setUserId("user@example.com");
        LanviZa.hideView(cardNumber);
    }

    /** What a feedback button of the app would call. */
    public void sendFeedback(String text) {
        LanviZa.sendFeedback(text);
    }

    @Override
    protected void onDestroy() {
        LanviZa.stop();
        super.onDestroy();
    }
}
