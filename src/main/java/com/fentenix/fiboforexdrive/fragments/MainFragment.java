/*
 * Shows the main screen of video previews and two buttons, and routes each click either to the
 * host activity's section navigation or to video playback. The host must implement
 * SectionListener. onAttach checks this and also gets the default shared preferences, which
 * onActivityCreated later reads to restyle the profile button from stored login JSON. Views are
 * found through the activity captured in onCreateView, so the layout must be part of the host's
 * view hierarchy by the time onActivityCreated runs. Each of the ten preview pairs shares one
 * click branch. That branch opens a fixed web link in an external app when the language check
 * yields "fa", and otherwise starts YouTubeActivity with a video URL taken from resources.
 */
package com.fentenix.fiboforexdrive.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.activities.YouTubeActivity;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so the twenty previews and two buttons all go through the
 * single onClick switch.
 */
public class MainFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity cast to SectionListener in onAttach and set to null in onDetach, so it is only
     * usable while the fragment is attached.
     */
    private SectionListener listener;
    /**
     * Default shared preferences for the attached context. It is set only in onAttach, which the
     * fragment lifecycle runs before onActivityCreated reads "user_login_data".
     */
    private SharedPreferences prefs;
    /**
     * Activity captured in onCreateView; every view lookup in onActivityCreated goes through it
     * rather than through the inflated fragment view.
     */
    private FragmentActivity hostActivity;
    /**
     * Value of the "start" argument from newInstance, read in onCreate; it stays 0 when no
     * arguments are set.
     */
    private int startIndex;
    /**
     * True only when the stored login data passes the is_client flag check. It stays false when no
     * login data is stored or when parsing fails before the flag is read.
     */
    private boolean isClient = false;
    /**
     * Holds the twenty preview images: for each of ten videos, one numbered view and its "p"
     * counterpart.
     */
    private ArrayList<ImageView> previewViews = new ArrayList<>();
    private Button demoButton, profileButton;

    /**
     * Stores the start position in the arguments bundle under "start". The framework keeps that
     * bundle across fragment recreation, so onCreate can read the value back instead of relying on
     * a constructor parameter.
     */
    public static MainFragment newInstance(int startPosition) {
        MainFragment fragment = new MainFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("start", startPosition);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was created without newInstance; startIndex then
        // keeps its default.
        if (getArguments() != null) startIndex = getArguments().getInt("start");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nowhere to attach a view, so nothing is inflated and
        // hostActivity is left unset.
        if (container == null) return null;
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        hostActivity = (FragmentActivity) getActivity();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Cleared first because onActivityCreated can run again for a new view; appending
            // without clearing would keep stale views and grow the list past twenty.
            previewViews.clear();
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview1));
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview1p));
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview2));
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview2p));
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview3));
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview3p));
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview4));
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview4p));
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview5));
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview5p));
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview6));
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview6p));
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview7));
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview7p));
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview8));
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview8p));
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview9));
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview9p));
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview10));
            previewViews.add((ImageView) hostActivity.findViewById(R.id.image_main_preview10p));

            demoButton = (Button) hostActivity.findViewById(R.id.button_main_demo);
            profileButton = (Button) hostActivity.findViewById(R.id.button_main_profile);

            // Every preview gets this fragment as its listener; onClick tells them apart by view
            // id.
            for (ImageView preview : previewViews) preview.setOnClickListener(this);

            demoButton.setOnClickListener(this);
            profileButton.setOnClickListener(this);

            // Check if user has real account
            String loginData = prefs.getString("user_login_data", null);
            // Without stored login data the button keeps its layout defaults. The stored value
            // must be a JSON object with a nested "data" object. A missing key or malformed text
            // throws a JSONException, which is caught below and leaves the remaining styling
            // undone.
            if (loginData != null) {
                JSONObject object = new JSONObject(loginData);
                JSONObject data = object.getJSONObject("data");
                isClient = AppUtils.checkStatusFlag(data, "is_client");
                if (isClient) {
                    profileButton.setText(R.string.form_button_open);
                    // Both confirmation flags must pass. For example, a client with only
                    // registration confirmed gets the open text on the button, but the button
                    // keeps its default background and the hint stays visible.
                    if (AppUtils.checkStatusFlag(data, "is_confirm_personality") && AppUtils.checkStatusFlag(data, "is_confirm_registration")) {
                        ((TextView) hostActivity.findViewById(R.id.text_real_accounts_title)).setPadding(0, 0, 0, 0);
                        ((TextView) hostActivity.findViewById(R.id.text_real_accounts_title_hint)).setVisibility(View.GONE);
                        profileButton.setBackgroundResource(R.drawable.button_green_selector);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in this method is only logged, including a missing view or a view of
            // another type. The screen still shows, with whatever listeners and styling were
            // applied before the failure.
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The instanceof check guards the cast. prefs is assigned only on this branch, because a
        // host that is not a listener fails attachment outright.
        if (context instanceof SectionListener) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            listener = (SectionListener) context;
        } else
            throw new RuntimeException(context.toString() + " must implement SectionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding on to the activity after it
        // detaches.
        listener = null;
    }

    @Override
    public void onClick(View v) {
        try {
            // Built up front for the non-"fa" branches; it goes unused when a button is clicked or
            // the "fa" path is taken.
            Intent intent = new Intent(getContext(), YouTubeActivity.class);
            // The external links are used when either the device locale or AppUtils.systemLanguage
            // is "fa". For example, a device set to "en" with AppUtils.systemLanguage equal to
            // "fa" still takes the link path.
            String systemLang = Locale.getDefault().getLanguage();
            switch (v.getId()) {
                case R.id.button_main_demo:
                    // The demo and profile buttons only forward fixed section numbers to the host;
                    // what each number opens is decided by the SectionListener implementation.
                    listener.openSection(24);
                    break;
                case R.id.button_main_profile:
                    listener.openSection(46);
                    break;
                case R.id.image_main_preview1:
                case R.id.image_main_preview1p:
                    if (systemLang.equals("fa") || AppUtils.systemLanguage.equals("fa")) {
                        // The view intent is started only if resolveActivity finds an app that can
                        // handle it. Otherwise the click does nothing, rather than failing with
                        // ActivityNotFoundException.
                        Intent pIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/dEyAT?playlist=359504"));
                        if (pIntent.resolveActivity(getContext().getPackageManager()) != null)
                            AppUtils.startActivityWithIntent(getContext(), pIntent);
                    } else {
                        // YouTubeActivity receives the video location through the "video" extra.
                        // It is read from string resources, so each preview number maps to its own
                        // resource.
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview1));
                        AppUtils.startActivityWithIntent(getContext(), intent);
                    }
                    break;
                // The remaining nine cases repeat the first with a different link and resource:
                // preview N and preview Np both map to url_video_previewN and to their own fixed
                // link.
                case R.id.image_main_preview2:
                case R.id.image_main_preview2p:
                    if (systemLang.equals("fa") || AppUtils.systemLanguage.equals("fa")) {
                        Intent pIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/gci68?playlist=359504"));
                        if (pIntent.resolveActivity(getContext().getPackageManager()) != null)
                            AppUtils.startActivityWithIntent(getContext(), pIntent);
                    } else {
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview2));
                        AppUtils.startActivityWithIntent(getContext(), intent);
                    }
                    break;
                case R.id.image_main_preview3:
                case R.id.image_main_preview3p:
                    if (systemLang.equals("fa") || AppUtils.systemLanguage.equals("fa")) {
                        Intent pIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/VwJ0S?playlist=359504"));
                        if (pIntent.resolveActivity(getContext().getPackageManager()) != null)
                            AppUtils.startActivityWithIntent(getContext(), pIntent);
                    } else {
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview3));
                        AppUtils.startActivityWithIntent(getContext(), intent);
                    }
                    break;
                case R.id.image_main_preview4:
                case R.id.image_main_preview4p:
                    if (systemLang.equals("fa") || AppUtils.systemLanguage.equals("fa")) {
                        Intent pIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/C7KUe?playlist=359504"));
                        if (pIntent.resolveActivity(getContext().getPackageManager()) != null)
                            AppUtils.startActivityWithIntent(getContext(), pIntent);
                    } else {
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview4));
                        AppUtils.startActivityWithIntent(getContext(), intent);
                    }
                    break;
                case R.id.image_main_preview5:
                case R.id.image_main_preview5p:
                    if (systemLang.equals("fa") || AppUtils.systemLanguage.equals("fa")) {
                        Intent pIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/AxPV0?playlist=359504"));
                        if (pIntent.resolveActivity(getContext().getPackageManager()) != null)
                            AppUtils.startActivityWithIntent(getContext(), pIntent);
                    } else {
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview5));
                        AppUtils.startActivityWithIntent(getContext(), intent);
                    }
                    break;
                case R.id.image_main_preview6:
                case R.id.image_main_preview6p:
                    if (systemLang.equals("fa") || AppUtils.systemLanguage.equals("fa")) {
                        Intent pIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/bAJj8?playlist=359504"));
                        if (pIntent.resolveActivity(getContext().getPackageManager()) != null)
                            AppUtils.startActivityWithIntent(getContext(), pIntent);
                    } else {
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview6));
                        AppUtils.startActivityWithIntent(getContext(), intent);
                    }
                    break;
                case R.id.image_main_preview7:
                case R.id.image_main_preview7p:
                    if (systemLang.equals("fa") || AppUtils.systemLanguage.equals("fa")) {
                        Intent pIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/QO9cl?playlist=359504"));
                        if (pIntent.resolveActivity(getContext().getPackageManager()) != null)
                            AppUtils.startActivityWithIntent(getContext(), pIntent);
                    } else {
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview7));
                        AppUtils.startActivityWithIntent(getContext(), intent);
                    }
                    break;
                case R.id.image_main_preview8:
                case R.id.image_main_preview8p:
                    if (systemLang.equals("fa") || AppUtils.systemLanguage.equals("fa")) {
                        Intent pIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/xkYow?playlist=359504"));
                        if (pIntent.resolveActivity(getContext().getPackageManager()) != null)
                            AppUtils.startActivityWithIntent(getContext(), pIntent);
                    } else {
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview8));
                        AppUtils.startActivityWithIntent(getContext(), intent);
                    }
                    break;
                case R.id.image_main_preview9:
                case R.id.image_main_preview9p:
                    if (systemLang.equals("fa") || AppUtils.systemLanguage.equals("fa")) {
                        Intent pIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/ukbLR?playlist=359504"));
                        if (pIntent.resolveActivity(getContext().getPackageManager()) != null)
                            AppUtils.startActivityWithIntent(getContext(), pIntent);
                    } else {
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview9));
                        AppUtils.startActivityWithIntent(getContext(), intent);
                    }
                    break;
                case R.id.image_main_preview10:
                case R.id.image_main_preview10p:
                    if (systemLang.equals("fa") || AppUtils.systemLanguage.equals("fa")) {
                        Intent pIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/XfjQM?playlist=359504"));
                        if (pIntent.resolveActivity(getContext().getPackageManager()) != null)
                            AppUtils.startActivityWithIntent(getContext(), pIntent);
                    } else {
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview10));
                        AppUtils.startActivityWithIntent(getContext(), intent);
                    }
                    break;
            }
        } catch (Exception e) {
            // Errors from starting an activity or reading resources are logged, and the click is
            // otherwise ignored.
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the host activity, as onAttach enforces; openSection receives the section
     * number chosen by a button click.
     */
    public interface SectionListener {
        void openSection(int section);
    }
}
