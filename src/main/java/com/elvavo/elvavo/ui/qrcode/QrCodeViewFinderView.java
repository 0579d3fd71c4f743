/*
 * Camera viewfinder overlay that only darkens the area outside the scanning frame, drawing no
 * scanning line or result points.
 */
package com.elvavo.elvavo.ui.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.ViewfinderView;

public class QrCodeViewFinderView extends ViewfinderView {

    public QrCodeViewFinderView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Updates framingRect and previewFramingRect from the current preview before they are
        // read.
        refreshSizes();
        Rect rect = this.framingRect;
        // Nothing is drawn while framingRect or previewFramingRect is null.
        if (rect == null || previewFramingRect == null) {
            return;
        }
        int frameLeft = rect.left;
        int frameTop = rect.top;
        int frameRight = rect.right;
        int frameBottom = rect.bottom;
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // only the mask outside the frame is drawn
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // Four bands cover the canvas around the frame; for a 600x900 canvas and a frame from
        // 100,200 to 400,500 they span rows 0-200, columns 0-100 and 401-600 beside rows 200-501,
        // and rows 501-900.
        canvas.drawRect(0, 0, width, frameTop, paint);
        canvas.drawRect(0, frameTop, frameLeft, frameBottom + 1, paint);
        canvas.drawRect(frameRight + 1, frameTop, width, frameBottom + 1, paint);
        canvas.drawRect(0, frameBottom + 1, width, height, paint);
    }
}
