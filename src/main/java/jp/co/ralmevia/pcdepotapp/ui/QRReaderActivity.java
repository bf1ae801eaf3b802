/*
 * Reads a QR code with the camera and returns its text to the caller, stored as a string extra
 * under QR_TEXT with RESULT_OK, then closes at once. The reader view is inflated only when camera
 * permission is already granted. Otherwise a dialog that cannot be cancelled is shown, and
 * pressing its button closes the activity. The camera preview is stopped in onPause and started
 * again in onResume, but only once the reader view exists.
 */
package jp.co.ralmevia.pcdepotapp.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import jp.co.ralmevia.pcdepotapp.R;

public class QRReaderActivity extends FragmentActivity implements
        QRCodeReaderView.OnQRCodeReadListener,
        RalmeViaDialogFragment.RalmeViaDialogCallbacks {

    public static final String QR_TEXT = "QR_TEXT";
    public static final int QR_CODE_READER_REQUEST = 1234;
    /**
     * Stays null when camera permission was missing in onCreate, because then initQRCodeReaderView
     * never runs; the lifecycle methods test for null before touching the camera.
     */
    private QRCodeReaderView mMydecoderview;
    private ViewGroup mainLayout;


    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_decoder);
        mainLayout = (ViewGroup) findViewById(R.id.main_layout);

        // Permission is only checked here, never requested; without it the user gets an
        // explanatory dialog instead of a prompt.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initQRCodeReaderView();
        } else {
            RalmeViaDialogFragment ralmeViaDialogFragment = RalmeViaDialogFragment.newInstance("", getResources().getString(R.string.dialog_message_qr_permission_setting));
            // Not cancellable, so Back or an outside tap cannot dismiss it; a button press is the
            // only way out, and it reaches onClickCallbacks.
            ralmeViaDialogFragment.setCancelable(false);
            ralmeViaDialogFragment.setRalmeViaDialogCallbacks(this);
            ralmeViaDialogFragment.show(getSupportFragmentManager(), "ralmevia");
        }
    }

    @Override
    public void QRCodeNotFoundOnCamImage() {

    }

    @Override
    public void cameraNotFound() {

    }


    @Override
    public void onQRCodeRead(String text, PointF[] points) {

        // The first decoded code ends the activity, so the caller receives exactly one text per
        // launch.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(QR_TEXT, text);
        setResult(RESULT_OK, returnIntent);
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        RalmeVia.trackPage("qr");
        if (mMydecoderview != null) {
            mMydecoderview.getCameraManager().startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMydecoderview != null) {
            mMydecoderview.getCameraManager().stopPreview();
        }
    }

    private void initQRCodeReaderView() {
        // With attachToRoot true, inflate returns mainLayout itself, so the next lookup searches
        // the whole main layout for the reader view.
        View content = getLayoutInflater().inflate(R.layout.content_decoder, mainLayout, true);
        mMydecoderview = (QRCodeReaderView) content.findViewById(R.id.qrdecoderview);
        mMydecoderview.setOnQRCodeReadListener(this);
        mMydecoderview.getCameraManager().startPreview();
    }


    @Override
    public void onClickCallbacks(DialogInterface dialog, int which) {
        // No setResult is called on this path, so the caller gets Android's default
        // RESULT_CANCELED with no data.
        finish();
    }
}
