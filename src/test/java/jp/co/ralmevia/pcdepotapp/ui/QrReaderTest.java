/*
 * Robolectric tests of the QR round trip. RalmeVia starts QRReaderActivity for a result, a
 * generated QR bitmap is fed to the reader's camera view, and the decoded text comes back to
 * RalmeVia, whose dialog either offers the URL or reports an error. scan() drives one full trip;
 * startedReader() must run first, because it stores readerIntent for delivering the result. A last
 * test denies the camera permission and checks that the reader only explains and closes.
 */
package jp.co.ralmevia.pcdepotapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class QrReaderTest {

	private Application app;
	private ActivityController<RalmeVia> controller;
	private RalmeVia ralmeVia;
	/**
	 * Start intent from the last startedReader(); receiveResult needs it to match the result to
	 * RalmeVia's request.
	 */
	private Intent readerIntent;

	@Before
	public void setUp() {
		app = TestSupport.device();
		TestSupport.returningUser(app);
	}

	@After
	public void settle() {
		TestSupport.close();
	}

	private void launch() {
		// The controller is kept so scan() can pause and resume RalmeVia after a result.
		controller = TestSupport.launch();
		ralmeVia = controller.get();
	}

	/** The reader RalmeVia started last (request 1234). */
	private QRReaderActivity startedReader() {
		IntentForResult started = shadowOf(ralmeVia).getNextStartedActivityForResult();
		assertEquals(QRReaderActivity.QR_CODE_READER_REQUEST, started.requestCode);
		assertEquals(QRReaderActivity.class.getName(), started.intent.getComponent().getClassName());
		readerIntent = started.intent;
		// Builds the reader from the exact intent RalmeVia sent and runs it through setup, from
		// create to resume.
		return Robolectric.buildActivity(QRReaderActivity.class, started.intent).setup().get();
	}

	/** The camera sees a QR code of the text; the reader's answer goes back to RalmeVia. */
	private AlertDialog scan(String text) throws Exception {
		QRReaderActivity reader = startedReader();
		ViewGroup main = reader.findViewById(R.id.main_layout);
		// With the camera permission granted, the layout holds only the camera view, and it must
		// already be previewing.
		assertEquals(1, main.getChildCount());
		QRCodeReaderView camera = (QRCodeReaderView) main.getChildAt(0);
		assertTrue(camera.getCameraManager().isPreviewing());
		// Hands the bitmap straight to the decoder; the reader must then finish with RESULT_OK and
		// the text under QR_TEXT.
		camera.decodeFrame(qrFrame(text));
		assertTrue(reader.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		Intent data = shadowOf(reader).getResultIntent();
		assertEquals(text, data.getStringExtra(QRReaderActivity.QR_TEXT));

		shadowOf(ralmeVia).receiveResult(readerIntent, Activity.RESULT_OK, data);
		// RalmeVia is paused and resumed around the result, as when it returns from another
		// activity; idling then lets its dialog fragment show.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		return shownDialog(ralmeVia);
	}

	private static AlertDialog shownDialog(FragmentActivity activity) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ralmevia");
		// Dialogs tagged ralmevia in either activity must not be cancelable, so only a button
		// closes them.
		assertFalse(fragment.isCancelable());
		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap qrFrame(String text) throws Exception {
		// Encodes the text as a 240x240 QR matrix and paints it row by row, index y*240+x, with
		// set modules opaque black and the rest opaque white.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		int[] pixels = new int[240 * 240];
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 240; x++) {
				pixels[y * 240 + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		return Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void scannedUrlIsOfferedAndOpenedOutside() throws Exception {
		launch();
		TestSupport.tap(ralmeVia.findViewById(R.id.tab_qr_code_button));
		AlertDialog dialog = scan("https://shop.example/qr?item=7");

		assertEquals(ralmeVia.getString(R.string.dialog_title_qr), shadowOf(dialog).getTitle().toString());
		assertEquals("https://shop.example/qr?item=7", shadowOf(dialog).getMessage().toString());
		// The positive button opens the scanned URL in an outside activity with ACTION_VIEW.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent opened = shadowOf(ralmeVia).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("https://shop.example/qr?item=7"), opened.getData());
	}

	@Test
	public void otherTextShowsTheErrorAndDeclinedOrFailedScansScanAgain() throws Exception {
		launch();
		TestSupport.tap(ralmeVia.findViewById(R.id.tab_qr_code_button));
		// Plain text and an ftp URL both get the error message; the positive button after each
		// starts a new reader, which the next scan() picks up.
		for (String text : new String[] {"shop item 42", "ftp://shop.example/file"}) {
			AlertDialog error = scan(text);
			assertEquals(ralmeVia.getString(R.string.dialog_message_qr_error), shadowOf(error).getMessage().toString());
			press(error, DialogInterface.BUTTON_POSITIVE);
		}
		AlertDialog url = scan("http://shop.example/");
		// Declining an http URL with the negative button also starts the reader again.
		press(url, DialogInterface.BUTTON_NEGATIVE);
		startedReader();
	}

	@Test
	public void withoutCameraPermissionTheReaderOnlyExplainsAndCloses() {
		// Denied before launch, so the reader has no camera permission when it is set up.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		launch();
		TestSupport.tap(ralmeVia.findViewById(R.id.tab_qr_code_button));
		IntentForResult started = shadowOf(ralmeVia).getNextStartedActivityForResult();
		QRReaderActivity reader = Robolectric.buildActivity(QRReaderActivity.class, started.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// No camera view is added; the permission dialog is all that shows, and its positive
		// button finishes the reader.
		assertEquals(0, ((ViewGroup) reader.findViewById(R.id.main_layout)).getChildCount());
		AlertDialog dialog = shownDialog(reader);
		assertEquals(reader.getString(R.string.dialog_message_qr_permission_setting),
				shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(reader.isFinishing());
	}
}
