/*
 * Full-screen camera scanning screen: a CaptureManager from the zxing embedded library runs
 * decoding in the barcode view and receives each activity lifecycle call in turn, while a button
 * opens the user's own code in UserQrCodeActivity. The window is laid out behind a transparent
 * status bar, and the toolbar is padded down by that bar's height to stay below it.
 */
package com.elvavo.elvavo.ui.qrcode;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.UiUtils;

public class QrCodeReaderActivity extends AppCompatActivity {
    private Button showQrButton;
    private DecoratedBarcodeView barcodeView;
    /**
     * Null when the layout has no barcode view; every lifecycle forward checks for that.
     */
    private CaptureManager captureManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags are set before super.onCreate and setContentView, so the first layout
        // already extends under the status bar.
        makeFullscreen();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_reader);
        setupToolbar();

        barcodeView = (DecoratedBarcodeView)findViewById(R.id.zxing_barcode_scanner);
        if (barcodeView != null) {
            captureManager = new CaptureManager(this, barcodeView);
            // Reads scan options from the launching intent and restores state from
            // savedInstanceState, then decode starts looking for a code.
            captureManager.initializeFromIntent(getIntent(), savedInstanceState);
            captureManager.decode();
        }

        showQrButton = (Button) findViewById(R.id.btn_show_qr_code);
        if (showQrButton != null) {
            showQrButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUserQrCode();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (captureManager != null) {
            captureManager.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (captureManager != null) {
            captureManager.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (captureManager != null) {
            captureManager.onDestroy();
        }
    }

    /**
     * Lets CaptureManager keep its state across recreation; onCreate hands it back through
     * initializeFromIntent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (captureManager != null) {
            captureManager.onSaveInstanceState(outState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void makeFullscreen() {
        Window window = this.getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Padding equal to the status bar height keeps toolbar content clear of the bar the window
        // now draws under.
        toolbar.setPadding(0, UiUtils.getStatusBarHeight(this), 0, 0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.scan_qr_code);
    }

    private void openUserQrCode() {
        final Intent intent = new Intent(this, UserQrCodeActivity.class);
        startActivity(intent);
    }
}
