/*
 * Stand-in for the Aviary photo editor SDK (com.aviary.android.feather.sdk), which no registry
 * here serves.
 * The editor screen. It edits nothing: the picture named by the intent data is copied unchanged
 * to the "output" Uri, and the activity finishes with RESULT_OK and the output Uri as data, or
 * with RESULT_CANCELED when the copy fails. (The activity must be declared in the app's
 * manifest.)
 */
package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FeatherActivity extends Activity {
    private static final String TAG = "FeatherActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri input = getIntent().getData();
        Uri output = getIntent().getParcelableExtra("output");
        try {
            copy(input, output);
            setResult(RESULT_OK, new Intent().setData(output));
        } catch (IOException e) {
            Log.w(TAG, "could not copy " + input + " to " + output, e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void copy(Uri input, Uri output) throws IOException {
        InputStream in = getContentResolver().openInputStream(input);
        if (in == null) {
            throw new IOException("cannot open " + input);
        }
        try {
            OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                    : getContentResolver().openOutputStream(output);
            if (out == null) {
                throw new IOException("cannot open " + output);
            }
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
