/*
 * Shows a screen with a single button that opens the online shop in the browser, but only after
 * the user confirms in a yes/no dialog. Confirming logs a page view and sends an ACTION_VIEW
 * intent for SHOP_URL. Each time the fragment resumes, it logs the "netshop" page.
 */
package jp.co.ralmevia.pcdepotapp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.co.ralmevia.pcdepotapp.R;

/**
 * A fragment with a button that opens the online shop in the browser.
 */
public class WebShopFragment extends BaseFragment {


    public static final String SHOP_URL = "https://shop.example/";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout parameters on the layout's root element are not applied.
        View v = inflater.inflate(R.layout.web_shop_tab_activity, null);
        final Button openShopButton = (Button) v.findViewById(R.id.shopButton);
        openShopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goToOnlineShop does not use its View argument; it only builds the dialog.
                goToOnlineShop(openShopButton);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        RalmeVia.trackPage("netshop");
        super.onResume();
    }

    /**
     * Asks the user to confirm before the online shop is opened in the browser
     *
     * @param v
     */
    public void goToOnlineShop(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.dialog_message_browser));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RalmeVia.trackPage("netshop/browser");
                // With no app able to handle the URI, startActivity throws
                // ActivityNotFoundException.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(SHOP_URL));
                startActivity(i);
            }
        });

        // The null listener means "no" just closes the dialog and nothing is logged.
        builder.setNegativeButton(getResources().getString(R.string.dialog_button_no), null);
        builder.show();
    }
}
