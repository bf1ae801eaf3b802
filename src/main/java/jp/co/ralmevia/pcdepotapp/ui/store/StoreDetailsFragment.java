/*
 * Shows the details of one store. onCreate resolves a StoreData either from a JSON string or from
 * a store id looked up through RalmeViaProxy, and keeps the JSON so the same store can be rebuilt
 * after recreation. onCreateView builds the screen from that store's fields, hiding each optional
 * section whose string is empty. Tap actions pass a ClickEventController check, record a page path
 * with trackPage, then open the in-app browser, maps, dialer, mail chooser or Skype. Two buttons
 * add the store to or remove it from the "my depot" list kept in PersistData, and onResume resets
 * their state from that list; mStore must be set in onCreate because every later method
 * dereferences it.
 */
package jp.co.ralmevia.pcdepotapp.ui.store;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fedorvlasov.lazylist.LoaderImageView;
import com.ixvabex.bootstrap.widget.view.LinkClickableTextView;
import com.google.gson.Gson;

import java.util.List;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.datamodel.Information;
import jp.co.ralmevia.pcdepotapp.datamodel.Recruitment;
import jp.co.ralmevia.pcdepotapp.datamodel.StoreData;
import jp.co.ralmevia.pcdepotapp.ui.BaseFragment;
import jp.co.ralmevia.pcdepotapp.ui.BrowserFragment;
import jp.co.ralmevia.pcdepotapp.ui.ClickEventController;
import jp.co.ralmevia.pcdepotapp.ui.RalmeVia;
import jp.co.ralmevia.pcdepotapp.ui.RalmeViaDialogFragment;
import jp.co.ralmevia.pcdepotapp.ui.RalmeViaProxy;
import jp.co.ralmevia.pcdepotapp.util.MyPreferenceManager;
import jp.co.ralmevia.pcdepotapp.util.PersistData;

/**
 * Implements the dialog callbacks so this fragment can be handed to the RalmeViaDialogFragment
 * that appears when the call permission is missing.
 */
public class StoreDetailsFragment extends BaseFragment implements RalmeViaDialogFragment.RalmeViaDialogCallbacks {

    /**
     * Key for a serialized StoreData, read from both fragment arguments and saved state; when it
     * holds a value, it takes precedence over the id.
     */
    public final static String STORE_JSON_ARG = "store_json";
    /**
     * Key for the numeric store id, read only when nothing is stored under STORE_JSON_ARG.
     */
    public final static String STORE_ID_ARG = "store_id";
    /**
     * Preference flag that the add button sets to true the first time it finds it false; this
     * class never sets it back to false.
     */
    public final static String PREF_TAG_FIRST_REGIST_MYDEPOT = "regist_mydepot";

    /**
     * Text size for the detail views built in code; TextView.setTextSize(float) treats it as
     * scaled pixels.
     */
    private static final float TEXT_SIZE = 14.0f;
    private StoreData mStore = null;
    private Button mAddToMyDepotButton;
    private Button mRemoveFromMyDepotButton;
    /**
     * JSON form of mStore, kept in step by parseJsonData, which either parses it or serializes the
     * store it fetched; this string is what goes into saved state and into my depot.
     */
    private String mStoreJson = null;
    /**
     * Assigned only on the id path; when the store comes from JSON it keeps its earlier value,
     * which is 0 for a new instance, and that value is what onSaveInstanceState writes.
     */
    private int mStoreId;
    private final boolean mShouldPopOnRemove;
    /**
     * Created in onCreateView, so setupButtons in onResume depends on the view having been created
     * first.
     */
    PersistData mPersistData = null;


    /**
     * The platform recreates fragments through this no-argument constructor, so every input must
     * come through arguments or saved state.
     */
    public StoreDetailsFragment() {
        super();
        mShouldPopOnRemove = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the fragment arguments. If the lookup still yields no
        // store, network fetching is started and parsing runs a second time with the saved id, or
        // with the arguments' id when there is no saved state.
        parseJsonData(savedInstanceState);
        if (mStore == null) {
            // A new TopFragment is created here only so startNetworkService can be called on it;
            // it is not added to any fragment manager.
            TopFragment topfragment = new TopFragment();
            topfragment.startNetworkService();
            if (savedInstanceState != null) {
                mStoreId = savedInstanceState.getInt(STORE_ID_ARG, 0);
            }
            parseJsonData(savedInstanceState);
        }
    }

    /**
     * The source bundle is saved state when present, otherwise the arguments; from it the JSON key
     * is tried first, and only if that is null is the id used. Example: arguments with store_id 12
     * and no JSON lead to getStoreDetails(12), and the result is then serialized into mStoreJson.
     * Without saved state the fragment must have arguments, because args is dereferenced
     * unchecked.
     */
    public void parseJsonData(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (savedInstanceState != null) {
            mStoreJson = savedInstanceState.getString(STORE_JSON_ARG);
        } else {
        mStoreJson = args.getString(STORE_JSON_ARG);
        }
        if (mStoreJson == null) {
            if (savedInstanceState != null) {
                mStoreId = savedInstanceState.getInt(STORE_ID_ARG);
            } else {
            mStoreId = args.getInt(STORE_ID_ARG);
            }
            // Whatever getStoreDetails returns becomes mStore; onCreate checks the result for null
            // and can run this method a second time.
            mStore = RalmeViaProxy.getStoreDetails(mStoreId);
            mStoreJson = (new Gson()).toJson(mStore);
        } else {
            // The JSON path leaves mStoreId untouched.
            mStore = (new Gson()).fromJson(mStoreJson, StoreData.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both values are saved so a recreated fragment can parse the JSON directly instead of
        // repeating the id lookup.
        outState.putInt(STORE_ID_ARG, mStoreId);
        outState.putString(STORE_JSON_ARG, mStoreJson);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {

        // Passing null as the parent means layout parameters on the layout's root element are not
        // applied.
        View view = inflater.inflate(R.layout.storedetails, null);
        mPersistData = new PersistData(getActivity());
        ((LoaderImageView)view.findViewById(R.id.storeThumb)).setImageDrawable(mStore.picture_url);

        ((TextView) view.findViewById(R.id.storeName)).setText(mStore.name);
        setupAddressView(view.findViewById(R.id.storeAddressContainer));

        View v = view.findViewById(R.id.storeHoursContainer);
        // store_hours, holidays, fax, web, catalog_info, email, address, telephone and skype must
        // be non-null, since each is checked with length(); an empty string hides its section.
        if(0 == mStore.store_hours.length()) {
            v.setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.storeHours)).setText(mStore.store_hours);
        }

        v = view.findViewById(R.id.holidayInfoContainer);
        if(0 == mStore.holidays.length()) {
            v.setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.holidayInfo)).setText(mStore.holidays);
        }

        setupTelephoneNumberContainer(view.findViewById(R.id.telephoneNumberContainer));

        v = view.findViewById(R.id.faxNumberContainer);
        if(0 == mStore.fax.length()) {
            v.setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.faxNumber)).setText(mStore.fax);
        }
        v = view.findViewById(R.id.webAddressContainer);
        if(0 == mStore.web.length()) {
            v.setVisibility(View.GONE);
        } else {
            TextView webAddress = (TextView) view.findViewById(R.id.webAddress);
            webAddress.setText(mStore.web);
            webAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!ClickEventController.isClickEvent()) {
                        return;
                    }
                    // The page is recorded before the browser opens, keyed by store_id; the
                    // browser gets the same web string that is shown.
                    RalmeVia.trackPage("store_info/web_link/"+mStore.store_id);
                    BrowserFragment.launchWebViewForUrl(getActivity(), mStore.web);
                }
            });
        }

        List<Information> information = mStore.getInformation();
        // The section is made visible only when the first entry carries text or links; after that,
        // every entry is rendered, and entries whose builder returns null are left out.
        if (information != null
                && (information.get(0).getPlainText().length() != 0 || information.get(0).getLinks() != null)) {
            view.findViewById(R.id.informationContainer).setVisibility(View.VISIBLE);
            LinearLayout container = (LinearLayout) view.findViewById(R.id.informationDetail);
            for (Information e : information) {
                final LinkClickableTextView informationDetailView = createNotificationDetailView(e);
                if (informationDetailView != null) {
                    container.addView(informationDetailView);
                }
            }
        }

        List<Recruitment> recruitment = mStore.getRecruitment();
        // Same rule as the information section, but it uses the Recruitment overload of
        // createNotificationDetailView, which joins text and links into a single view.
        if (recruitment != null
                && (recruitment.get(0).getPlainText().length() != 0 || recruitment.get(0).getLinks() != null)) {
            view.findViewById(R.id.recruitmentContainer).setVisibility(View.VISIBLE);
            LinearLayout container = (LinearLayout) view.findViewById(R.id.recruitmentDetail);
            for (Recruitment e : recruitment) {
                final LinkClickableTextView recruitmentDetailView = createNotificationDetailView(e);
                if (recruitmentDetailView != null) {
                    container.addView(recruitmentDetailView);
                }
            }

        }

        // Icons
        LinearLayout layoutContainer = (LinearLayout) view.findViewById(R.id.layoutContainer);
        // Each icon gets its own inflated row; mShouldResizeOnLoad is set before setImageDrawable
        // so the load that starts with that call uses it.
        if(mStore.icons != null) {
            for(int iIndex = 0; iIndex < mStore.icons.size(); iIndex++) {
                View newlayout = inflater.inflate(R.layout.icons_row, null);
                LoaderImageView iconImage = (LoaderImageView)newlayout.findViewById(R.id.icon_image);
                iconImage.mShouldResizeOnLoad = true;
                iconImage.setImageDrawable(mStore.icons.get(iIndex).url);
                ((TextView)newlayout.findViewById(R.id.icon_text)).setText(mStore.icons.get(iIndex).description);
                layoutContainer.addView(newlayout);
            }
        }

        v = view.findViewById(R.id.catalogInfoContainer);
        if(0 == mStore.catalog_info.length()) {
            v.setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.catalogInfo)).setText(mStore.catalog_info);
            // Opens catalog_url rather than the catalog_info text shown above it, passing an extra
            // true flag to the browser launcher.
            view.findViewById(R.id.openCatalog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!ClickEventController.isClickEvent()) {
                        return;
                    }
                    RalmeVia.trackPage("store_info/flier_btn/"+mStore.store_id);
                    BrowserFragment.launchWebViewForUrl(getActivity(), mStore.catalog_url, true);

                }
            });
        }
        if(0 == mStore.email.length()) {
            view.findViewById(R.id.sendMail).setVisibility(View.GONE);
        } else {
            // The chooser lets the user pick the mail app; the recipient is passed as a
            // one-element array under EXTRA_EMAIL.
            view.findViewById(R.id.sendMail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!ClickEventController.isClickEvent()) {
                        return;
                    }
                    RalmeVia.trackPage("store_info/email_btn/"+mStore.store_id);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL,new String[]{mStore.email});
                    intent.putExtra(Intent.EXTRA_SUBJECT,new String[]{""});
                    intent.setType("text/html");
                    startActivity(Intent.createChooser(intent,"Send Mail Using ..."));
                }
            });
        }

        // Runs after the section setup; only the store-type badge views are touched here.
        setStoreTypeIcon(view);

        // The listener uses mRemoveFromMyDepotButton, which is assigned below; that works because
        // clicks arrive only after onCreateView has returned.
        mAddToMyDepotButton = (Button) view.findViewById(R.id.addToMyDepot);
        mAddToMyDepotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!ClickEventController.isClickEvent()) {
                    return;
                }
                RalmeVia.trackPage("store_info/mydepot_add_btn/"+mStore.store_id);
                // The full JSON is stored together with the id, so my depot holds the store data
                // along with its key.
                mPersistData.addStoreToMyDepot(mStoreJson, mStore.store_id);
                if (MyPreferenceManager.getInstance().getBooleanValue(getActivity(), PREF_TAG_FIRST_REGIST_MYDEPOT) == false) {
                    MyPreferenceManager.getInstance().setValue(getActivity(), PREF_TAG_FIRST_REGIST_MYDEPOT, true);}
                    // The if closes right after setValue, so disabling the add button and showing
                    // the remove button happen on every add, not only the first.
                    view.setEnabled(false);
                    mRemoveFromMyDepotButton.setVisibility(View.VISIBLE);
                }
        });
        mRemoveFromMyDepotButton = (Button) view.findViewById(R.id.removeFromMyDepot);
        // Removal runs only after the user confirms in a dialog; choosing no does nothing.
        mRemoveFromMyDepotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!ClickEventController.isClickEvent()) {
                    return;
                }
                AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                builder.setMessage(getActivity().getResources().getString(R.string.dialog_message_delete_mydepot));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(getActivity().getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RalmeVia.trackPage("store_info/mydepot_remove_btn/"+mStore.store_id);
                        // Along with removing the store, the "run_count" preference is reset to 0.
                        MyPreferenceManager.getInstance().setValue(getActivity(), "run_count", 0);
                        mPersistData.removeStoreFromMyDepot(mStore.store_id);
                        // These two lines undo the add listener's button changes, so a single view
                        // can switch between the two states without being rebuilt.
                        mRemoveFromMyDepotButton.setVisibility(View.GONE);
                        mAddToMyDepotButton.setEnabled(true);
                    }

                });

                builder.setNegativeButton(getActivity().getResources().getString(R.string.dialog_button_no),null);
                builder.show();
            }
        });

        return view;
    }

    /**
     * Badge rules in order: type_store shows shop and clinic; clinic or ks without type_store
     * shows clinic only; smartlife then hides shop and clinic and shows SmartLife and DrSmart.
     * Example: type_store and type_smartlife both true leaves only SmartLife and DrSmart visible.
     * Badges not covered by a rule keep their layout visibility.
     */
    private void setStoreTypeIcon(View view) {
        if( mStore.type_store ) {
            view.findViewById(R.id.typeShop).setVisibility(View.VISIBLE);
            view.findViewById(R.id.typeClinic).setVisibility(View.VISIBLE);
        }
        if( !mStore.type_store && ( mStore.type_clinic || mStore.type_ks ) ) {
            view.findViewById(R.id.typeClinic).setVisibility(View.VISIBLE);
        }
        if( mStore.type_smartlife ) {
            view.findViewById(R.id.typeShop).setVisibility(View.GONE);
            view.findViewById(R.id.typeClinic).setVisibility(View.GONE);
            view.findViewById(R.id.typeSmartLife).setVisibility(View.VISIBLE);
            view.findViewById(R.id.typeDrSmart).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume so the buttons match my depot even if it changed while this
        // screen was away.
        setupButtons();
        RalmeVia.trackPage("store_info/"+ mStore.store_id+"/"+mStore.name);
    }

    /**
     * With an address, both map buttons use the coordinates, not the address text: map uses a q=
     * query and route uses daddr=, so latitude 35.1 and longitude 139.2 become "35.1,139.2".
     * Without an address the whole container is hidden.
     */
    private void setupAddressView(View view) {
        if (mStore.address.length() > 0){
            ((TextView) view.findViewById(R.id.storeAddress)).setText(mStore.address);
            view.findViewById(R.id.showMap).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!ClickEventController.isClickEvent()) {
                        return;
                    }
                    RalmeVia.trackPage("store_info/map_btn/"+mStore.store_id);
                    Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?q=" + mStore.latitude + "," + mStore.longitude);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity(mapIntent);
                }
            });
            view.findViewById(R.id.showRoute).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!ClickEventController.isClickEvent()) {
                        return;
                    }
                    RalmeVia.trackPage("store_info/route_btn/"+mStore.store_id);
                    Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr=" + mStore.latitude + "," + mStore.longitude);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity(mapIntent);
                }
            });
        } else {
            view.setVisibility(View.GONE);
        }

    }

    /**
     * The number is shown whenever it is non-empty, but the call button appears only on devices
     * with the telephony feature. The CALL_PHONE permission is checked at confirmation time, not
     * at setup. If it is granted, ACTION_CALL dials directly. If not, a non-cancelable dialog with
     * this fragment as its callback replaces the call.
     */
    private void setupTelephoneNumberContainer(View view) {
        if(0 == mStore.telephone.length()) {
            view.setVisibility(View.GONE);
            return;
        }
        ((TextView) view.findViewById(R.id.telephoneNumber)).setText(mStore.telephone);
        PackageManager packageManager = view.getContext().getPackageManager();
        if(packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {

            view.findViewById(R.id.phoneCall).setVisibility(View.VISIBLE);
            view.findViewById(R.id.phoneCall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!ClickEventController.isClickEvent()) {
                        return;
                    }
                    AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
                    // The confirmation message includes the number itself, so the user sees what
                    // will be dialed.
                    builder.setMessage(mStore.telephone + "に電話かけますが、よろしいでしょうか。");
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton(getActivity().getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(PackageManager.PERMISSION_GRANTED ==
                                    getActivity().checkSelfPermission(
                                            Manifest.permission.CALL_PHONE)) {
                                RalmeVia.trackPage("store_info/call_btn/"+mStore.store_id);
                                String uri = "tel:" + mStore.telephone;
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                                getActivity().startActivity(intent);
                            } else {
                                RalmeViaDialogFragment alert = RalmeViaDialogFragment.newInstance("",
                                        getResources().getString(R.string.dialog_message_call_phone_permission_setting));
                                alert.setCancelable(false);
                                alert.setRalmeViaDialogCallbacks(StoreDetailsFragment.this);
                                // Shown through the fragment manager under the tag "ralmevia";
                                // onClickCallbacks receives its result.
                                alert.show(getFragmentManager(), "ralmevia");
                            }
                        }

                    });
                    builder.setNegativeButton(getActivity().getResources().getString(R.string.dialog_button_no), null);
                    builder.show();
                }
            });
        } else {
            view.findViewById(R.id.phoneCall).setVisibility(View.GONE);
        }
        View btn_skype = view.findViewById(R.id.skypeCall);
        // With no Skype id, the Skype button is hidden and the phone button gets the wide
        // background so it fills the row; this happens even if the phone button was hidden above.
        if(0 == mStore.skype.length()) {
            btn_skype.setVisibility(View.GONE);
            view.findViewById(R.id.phoneCall).setBackgroundResource(R.drawable.phone_call_button_big);
        } else {
            btn_skype.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!ClickEventController.isClickEvent()) {
                        return;
                    }
                    // The app counts as installed when the package lookup succeeds;
                    // NameNotFoundException means it is missing.
                    PackageManager pm = getActivity().getPackageManager();
                    boolean app_installed;
                    try{
                        PackageInfo info = pm.getPackageInfo("com.skype.raider", 0);
                        app_installed = info != null;
                    } catch(PackageManager.NameNotFoundException e) {
                        app_installed = false;
                    }
                    if(app_installed) {
                        AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
                        builder.setMessage("【" + mStore.skype + "】にスカイプ通話しますが、よろしいでしょうか。");
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setPositiveButton(getActivity().getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RalmeVia.trackPage("store_info/skype/"+mStore.store_id);
                                // A VIEW intent with a "skype:" URI hands the id to the installed
                                // app, after the user has confirmed.
                                Intent sky = new Intent("android.intent.action.VIEW");
                                sky.setData(Uri.parse("skype:" + mStore.skype));
                                getActivity().startActivity(sky);
                            }

                        });
                        builder.setNegativeButton(getActivity().getResources().getString(R.string.dialog_button_no), null);
                        builder.show();

                    } else {
                        // When the app is missing, the user is offered its store page instead of a
                        // call.
                        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                        b.setMessage("スカイプ連携機能はスカイプ アプリをインストールしないと利用できません。インストールしますか?");
                        b.setIcon(android.R.drawable.ic_dialog_alert);
                        b.setPositiveButton(getActivity().getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.skype.raider")));
                            }

                        });
                        b.setNegativeButton(getActivity().getResources().getString(R.string.dialog_button_no), null);
                        b.show();
                    }
                }
            });
        }
    }

    /**
     * A store already in my depot gets a disabled add button and the remove button is left as it
     * is. Otherwise add is enabled and remove is hidden. The two buttons therefore never offer the
     * same action.
     */
    private void setupButtons() {
        if(mPersistData.isStoreInMyDepot(mStore.store_id)) {
            mAddToMyDepotButton.setEnabled(false);
        } else {
            mAddToMyDepotButton.setEnabled(true);
            mRemoveFromMyDepotButton.setVisibility(View.GONE);
        }
    }

    /**
     * Closing the permission dialog causes no further action.
     */
    @Override
    public void onClickCallbacks(DialogInterface dialog, int which) {
    }

    /**
     * Without plain text, the first link's URL becomes the whole text and opens that URL; the view
     * is null when there are no links or the first URL is empty. With text, each link's specified
     * string inside the text becomes clickable. Example: text "See the sale page" with specified
     * string "sale page" makes only those words open the link's URL.
     */
    private LinkClickableTextView createNotificationDetailView(Information notice) {
        if (notice.getPlainText() == null || notice.getPlainText().length() == 0) {
            if (notice.getLinks() != null) {
                List<Information.Links> links = notice.getLinks();
                if (links.get(0).getLinkUrl().length() != 0) {
                    LinkClickableTextView detailView = new LinkClickableTextView(getActivity(), null);
                    detailView.setText(links.get(0).getLinkUrl());
                    detailView.setTextSize(TEXT_SIZE);

                    detailView.setLink(links.get(0).getLinkUrl(),
                            new LinkClickableTextView.OnLinkClickListener() {
                                @Override
                                public void onLinkClick(LinkClickableTextView linkView) {
                                    if(!ClickEventController.isClickEvent()) {
                                        return;
                                    }
                                    // This URL-only link opens the browser without recording a
                                    // page, unlike the links inside text below.
                                    BrowserFragment.launchWebViewForUrl(getActivity(), links.get(0).getLinkUrl());
                                }
                            });
                    return detailView;
                }
            }
            return null;
        }

        LinkClickableTextView detailView = new LinkClickableTextView(getActivity(), null);
        detailView.setText(notice.getPlainText());
        detailView.setTextSize(TEXT_SIZE);

        if (notice.getLinks() != null) {
            // Every link is registered on the same view, so several phrases within one text can
            // point to different URLs.
            for (final Information.Links linkItem : notice.getLinks()) {
                detailView.setLink(linkItem.getSpecifiedString(),
                        new LinkClickableTextView.OnLinkClickListener() {
                            @Override
                            public void onLinkClick(LinkClickableTextView linkView) {
                                if(!ClickEventController.isClickEvent()) {
                                    return;
                                }
                                RalmeVia.trackPage("store_info/information_link/"+mStore.store_id);
                                BrowserFragment.launchWebViewForUrl(getActivity(), linkItem.getLinkUrl());
                            }
                        });
            }
        }

        return detailView;
    }

    /**
     * Plain text comes first, then each link's specified string, separated by a blank line.
     * Strings with an empty URL stay plain text. Example: "Staff wanted" plus links "Apply" (with
     * a URL) and "Details" (without) give "Staff wanted\n\nApply\n\nDetails", and only "Apply" is
     * tappable. A non-null recruitment always yields a view, even an empty one.
     */
    private LinkClickableTextView createNotificationDetailView(Recruitment recruitment) {
        if (recruitment == null) {
            return null;
        }

        LinkClickableTextView detailView = new LinkClickableTextView(getActivity(), null);
        detailView.setTextSize(TEXT_SIZE);
        if (recruitment.getPlainText() != null && recruitment.getPlainText().length() > 0 ) {
            detailView.append(recruitment.getPlainText());
        }

        if (recruitment.getLinks() != null) {
            for (final Recruitment.RecruitLinks link : recruitment.getLinks()) {
                // The separator is added only when text already exists, so the view never begins
                // with blank lines.
                if (detailView.getText().length() > 0) {
                    detailView.append("\n\n");
                }
                detailView.append(link.getSpecifiedString());
                if (link.getLinkUrl() == null || link.getLinkUrl().length() == 0) {
                    continue;
                }
                // setLink runs after the string has been appended, so the text it links to is
                // already present in the view.
                detailView.setLink(link.getSpecifiedString(),
                        new LinkClickableTextView.OnLinkClickListener() {
                            @Override
                            public void onLinkClick(LinkClickableTextView linkView) {
                                if(!ClickEventController.isClickEvent()) {
                                    return;
                                }
                                RalmeVia.trackPage("store_info/career_link/"+mStore.store_id);
                                BrowserFragment.launchWebViewForUrl(getActivity(), link.getLinkUrl());
                            }
                        });
            }
        }

        return detailView;
    }
}
