/*
 * Shows the current user's name, phone number, avatar and an add-friend QR code, and lets the user
 * scan someone else's code. onCreate reads the profile from the database, loads the avatar through
 * Glide with a gender icon passed along, and builds the QR bitmap by encoding a string holding the
 * user's pin and then painting the app icon over its centre. A scan is started from the button
 * through QrCodeUtils, and its result comes back in onActivityResult, which opens add-friend links
 * as deep links and other accepted URIs directly.
 */
package com.elvavo.elvavo.ui.qrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.utils.QrCodeUtils;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.GlideLoader;
import com.elvavo.elvavo.utils.media.image.ImageHolder;

import java.util.HashMap;
import java.util.Map;

public class UserQrCodeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = UserQrCodeActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_qr_code);
        setupToolbar();

        final DBUserProfile profile = ManagedObjectFactory.UserProfile.getUserProfile(ElvavoDatabase.User.getCurrentUser());
        final TextView tvName = (TextView)findViewById(R.id.tv_name);
        tvName.setText(profile.getName());

        final TextView tvPhone = (TextView)findViewById(R.id.tv_phone);
        tvPhone.setText(ElvavoDatabase.User.getPhoneNumber());

        final ImageView avatar = (ImageView)findViewById(R.id.iv_user_photo);
        final Gender gender = Gender.fromName(ElvavoDatabase.UserProfile.getProfile().getSex());
        ImageHolder holder = new ImageHolder(ContactUtils.getProfileImageUrl(ElvavoDatabase.User.getCurrentUser(), -1L),
                avatar, true, null, gender.getIcon());
        GlideLoader.getInstance().load(this, holder);

        final Bitmap bitmap = createUserQrCode();
        final ImageView qrCodeView = (ImageView)findViewById(R.id.iv_user_qr_code);
        qrCodeView.setImageBitmap(bitmap);

        final Button scanQrCodeBtn = (Button)findViewById(R.id.btn_scan_qr_code);
        scanQrCodeBtn.setOnClickListener(this);
    }

    private Bitmap createUserQrCode() {
        // The encoded text is the qrcode_add_friend format string filled with the user's pin, and
        // the resource size is used for both width and height.
        Bitmap qrCode = generateQrCode(getString(R.string.qrcode_add_friend, ElvavoDatabase.User.getPin()),
                getResources().getInteger(R.integer.default_qr_code_size));
        return overlayLogo(BitmapFactory.decodeResource(getResources(), R.drawable.elvavo_ico), qrCode);
    }

    private Bitmap generateQrCode(String content, int size) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // Level H recovers the largest share of damaged modules, which leaves room for the logo
        // painted over the middle.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        try {
            BitMatrix matrix = new MultiFormatWriter()
                    .encode(new String(content.getBytes("UTF-8"), "UTF-8"), BarcodeFormat.QR_CODE, size, size, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            // Each module becomes one pixel in row-major order: pixel (x, y) is at y * width + x,
            // so (3, 2) in a 400-wide code is index 803.
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            Log.e("genQRCode", e.getMessage());
            return null;
        }
    }

    private Bitmap overlayLogo(Bitmap logo, Bitmap qrCode) {
        // If either bitmap is missing, the code is returned as is, without a logo.
        if (logo != null && qrCode != null) {
            int height = qrCode.getHeight();
            Bitmap combined = Bitmap.createBitmap(qrCode.getWidth(), height, qrCode.getConfig());
            Canvas canvas = new Canvas(combined);
            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();
            // Centres the logo: for a 500-pixel code and a 96-pixel logo, left and top are both
            // (500 - 96) / 2 = 202.
            int left = (canvasWidth - logo.getWidth()) / 2;
            int top = (canvasHeight - logo.getHeight()) / 2;
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(67);
            // The code goes down first; the white square, reaching 67 pixels past each logo edge
            // (135 to 365 on both axes in the example above), and then the logo are painted over
            // it.
            canvas.drawBitmap(qrCode, new Matrix(), null);
            // white margin behind the logo in the centre of the code
            canvas.drawRect(left - 67, top - 67, logo.getWidth() + left + 67, logo.getHeight() + top + 67, paint);
            canvas.drawBitmap(logo, left, top, null);
            qrCode = combined;
        }
        return qrCode;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_scan_qr_code) {
            QrCodeUtils.startScan(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        // Replaces the default up arrow with the app's back icon; selecting it arrives in
        // onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
        actionBar.setTitle(R.string.qr_code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Uri result = QrCodeUtils.getScanResult(requestCode, resultCode, data);
        if (result != null) {
            // Add-friend links are checked first and go through the in-app deep-link handler;
            // other URIs open only when isValidScanUri accepts them, and anything else is ignored.
            if (QrCodeUtils.isAddFriendLink(this, result)) {
                final Intent intent = new Intent();
                intent.setData(result);
                NavigationHelper.launchDeepLink(this, intent);
            } else if (QrCodeUtils.isValidScanUri(result)) {
                NavigationHelper.openUri(this, result);
            }
        }
    }
}
