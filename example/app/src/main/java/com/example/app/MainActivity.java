/*
 * Fills the screen with one TextView showing what Greeter.greet returns for the app_name string
 * resource.
 */
package com.example.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.example.plain.Greeter;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(Greeter.greet(getString(R.string.app_name)));
        setContentView(text);
    }
}
