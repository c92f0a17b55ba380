/*
 * The user manual screen, opened by the mission list's manual button: shows the manual text.
 */
package com.nortevo.maven;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class manualiActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manuali);
    }
}
