/*
 * Shows weather images in five tabs: radar, satellite and yellow-dust image series, a typhoon
 * report and an earthquake list. For every tab except typhoon, a click starts a WeatherImageTask,
 * which calls back onDataReady; that method copies WeatherImageTask.latestImages into the static
 * weatherData and lets showContent set up the seek bar, the first image and the item spinner. The
 * typhoon tab instead runs ReportFetchTask, which reads the report page with Jsoup and fills the
 * static forecast text, image path and typhoon lists. SlideshowTask plays the series on a
 * background thread, and the buttons and seek bar steer it through the volatile playing,
 * seekPending and imageIndex fields. Network use needs Wi-Fi unless mobileAllowed is set, and both
 * that flag and the current tab are saved in preferences.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import app.weather.LocationInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

// 첫 탭은 레이다 영상, 두번째 탭은 위성 영상 , 세번째 탭은 황사영상
public class WeatherPictureFragment extends Fragment implements View.OnClickListener, WeatherCallback {
    /**
     * Static weak references to the picture and caption views, so the AsyncTasks can reach the
     * views of the current layout without holding them; onCreateView replaces them each time the
     * view is inflated.
     */
    private static WeakReference<PhotoView> weatherPictureRef ;
    private static WeakReference<TextView> pubDateRef;
    private ProgressBar progressBar;
    private TextView radarTab, satelliteTab,yellowDustTab, typhoonTab, earthquakeTab;
    private TextView dayText;
    private Spinner spinner;
    private LinearLayout imageLayout;
    private SharedPreferences prefs;
    private View rootView;
    ImageView playButton;
    SeekBar seekBar;

    /**
     * Filled in step with spinnerIds, so index i of both lists describes the same typhoon. Both
     * are static and are only filled while empty, so the typhoon list is read once per process
     * unless a parse error clears it.
     */
    static ArrayList<String> spinnerLabels = new ArrayList<>();
    static ArrayList<String> spinnerIds = new ArrayList<>();
    private LinearLayout seekbarLayout;
    /**
     * Read by SlideshowTask's background loop; clearing it is how the running slideshow is
     * stopped.
     */
    volatile boolean playing;
    /**
     * Set by the previous and next buttons and by releasing the seek bar; the slideshow loop then
     * jumps to imageIndex and clears the flag.
     */
    volatile boolean seekPending;
    /**
     * Written from the UI thread (buttons, seek bar listener) and from the slideshow thread, which
     * stores where playback stopped.
     */
    volatile int imageIndex;
    int imageCount;
    /**
     * 0 radar, 1 satellite, 2 yellow dust, 3 typhoon, 4 earthquake; 5 means no tab is selected
     * after a Wi-Fi refusal, and it blocks loading until a tab button is pressed.
     */
    static int currentTab;
    /**
     * True lets images load over mobile data as well; it is read from and saved to the
     * "wifiOuMobile" preference, default true.
     */
    Boolean mobileAllowed;
    /**
     * Makes the item spinner swallow its next selection event once; showContent sets it for the
     * earthquake tab, where the first item is already on screen.
     */
    static boolean skipSpinnerSelection;
    /**
     * Relative image path of the typhoon track; onPostExecute prefixes the host and treats a path
     * of 10 characters or fewer as missing.
     */
    static String imageSrc;
    static String forecastText;
    /**
     * Last image set delivered by WeatherImageTask; being static, it survives view re-creation,
     * and onCreateView reuses it instead of downloading again.
     */
    private static WeatherImageTask.ImageSet weatherData;


    /**
     * True only when Wi-Fi is switched on and the current connection has a network id other than
     * -1, which is the value for no joined network; if the WifiManager is missing the result is
     * false.
     */
    public static Boolean isWifiConnected(Context context) {
        boolean wifi = false;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (wifiManager.isWifiEnabled()) {
                wifi = wifiManager.getConnectionInfo().getNetworkId() != -1;
            }
        }

        return wifi;
    }

    // 태풍 정보 페이지에서 요약 정보와 경로 영상 주소를 가져옴
    private class ReportFetchTask extends AsyncTask<Boolean, Void, Boolean> {
        /**
         * A field, not a local, so each task instance appends the "?tIdx=" query at most once; a
         * new task is created for every fetch.
         */
        String reportUrl = "https://www.weather.go.kr/plus/typ/report.jsp";
        String typhoonIndex;

        ReportFetchTask(String typhoonIndex) {
            this.typhoonIndex = typhoonIndex;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            Document doc;
            try {
                // A null index loads the default report page; a non-null one, taken from
                // spinnerIds, asks for that typhoon.
                if (typhoonIndex != null) reportUrl += "?tIdx=" + typhoonIndex;
                doc = Jsoup.connect(reportUrl).get();

                // Up to two list items become bullet lines, for example items "A" and "B" give " *
                // A\n * B". With no items the static forecastText keeps whatever an earlier fetch
                // left in it.
                Elements forecast = doc.select("ul.ul_arrow_T10").select("li");
                if (forecast.size() > 1) {
                    forecastText = " * " + forecast.get(0).text();
                    forecastText += "\n * " + forecast.get(1).text();

                } else {
                    if (forecast.size() > 0) forecastText = " * " + forecast.get(0).text();
                }
                imageSrc = doc.select("p.p_T20").select("img").attr("src");

                try {
                    // The first entry repeats the first option's value under a prompt label, so
                    // the spinner opens on the prompt and choosing it reloads the first typhoon;
                    // the real options follow from index 1.
                    if (spinnerLabels.isEmpty()) {
                        Element select = doc.getElementById("tIdx");
                        Elements options = select.select("option");
                        if (!options.isEmpty()) {
                            spinnerIds.add(options.get(0).attr("value"));
                            spinnerLabels.add("다른 태풍정보");
                        }
                        for (Element op : options) {
                            spinnerIds.add(op.attr("value"));
                            spinnerLabels.add(op.text());
                        }
                    }
                } catch (Exception e) {
                    // A page without the "tIdx" select makes the lookup above fail; clearing both
                    // lists keeps them the same length and hides the spinner later.
                    spinnerIds.clear();
                    spinnerLabels.clear();
                    Log.d("weatherlife", "다른 태풍경로 파싱에러(현재 태풍은 한 개임) >> " + e.getMessage());
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any network or parse failure returns false, and onPostExecute then shows the
                // no-information view.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            try {
                // Shows the track image and forecast text only on success with a usable path;
                // otherwise the image area is hidden and the no-information text shown.
                if (result && imageSrc != null && imageSrc.length() > 10) {
                    imageLayout.setVisibility(View.VISIBLE);
                    Picasso.get().load("http://www.weather.go.kr" + imageSrc).into(weatherPictureRef.get());
                    pubDateRef.get().setText(forecastText);
                } else {
                    rootView.findViewById(R.id.no_inform).setVisibility(View.VISIBLE);
                    imageLayout.setVisibility(View.INVISIBLE);
                }

                // The typhoon spinner is only installed after the default page load (null index),
                // so choosing a typhoon does not rebuild its own adapter; with no other typhoons
                // it is hidden.
                if (typhoonIndex == null && !spinnerLabels.isEmpty()) {
                    spinner.setVisibility(View.VISIBLE);
                    setupLabelSpinner(MainActivity.getAppContext());

                } else if (spinnerLabels.isEmpty()){
                    spinner.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs even when the block above threw, so the loading indicator always goes away.
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Binds the spinner to at most the first 13 item labels; shorter lists are used as they are,
     * without a copy.
     */
    private void setupTimeSpinner(final Context context) {
        ArrayList<String> labels = new ArrayList<>();
        if (weatherData.itemLabels.size() > 13) {
            for(int i=0; i<13 ; i++)
                labels.add(weatherData.itemLabels.get(i));
        } else {
            labels = weatherData.itemLabels;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.earthquake_spinner, labels);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Boolean wifiConnected = isWifiConnected(context);
                // Ignores choices while no tab is selected (currentTab 5) and asks the user to
                // pick a tab instead.
                if (currentTab < 5) {
                    if (mobileAllowed || wifiConnected) {
                        if(!skipSpinnerSelection) {
                            showImageAt(position);
                            // The caption is taken from itemDetails at the same position, so
                            // itemDetails must be at least as long as the shown labels.
                            pubDateRef.get().setText(weatherData.itemDetails.get(position));
                        } else {
                            skipSpinnerSelection = false;
                        }

                    }
                    else {
                        Toast.makeText(context, "와이파이 지역이 아닙니다", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "위의 버튼 중 하나를 선택하세요~", Toast.LENGTH_SHORT).show();
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Binds the spinner to the static typhoon labels; each choice shows a fresh loading indicator
     * and fetches that typhoon's report with the id at the same index.
     */
    private void setupLabelSpinner(final Context context) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.earthquake_spinner, spinnerLabels);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showProgress(context);
                 if (position < spinnerIds.size()) {
                    new WeatherPictureFragment.ReportFetchTask(spinnerIds.get(position)).execute();
                } else {
                    new WeatherPictureFragment.ReportFetchTask(null).execute();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Steps through weatherData.imageUrls, publishing one index every 400 ms; all view work
     * happens in onProgressUpdate on the UI thread.
     */
    private class SlideshowTask extends AsyncTask<String, Integer, Boolean> {
        Context context;

        @Override
        protected Boolean doInBackground(String... params) {

            // Moves one frame past the shown image unless it is within the last two. With
            // imageCount 10: index 0 starts at 1, index 8 starts again at 8.
            if (imageIndex < imageCount - 2) imageIndex = imageIndex + 1;
            // The bound is inclusive of imageCount on purpose: publishing imageCount tells
            // onProgressUpdate the end has been reached, and it rewinds to the first image and
            // stops. With 10 images, indexes 1 to 9 are shown, then 10 triggers the rewind.
            for (int i = imageIndex; i < imageCount + 1; i++) {
                try {
                    // On stop, imageIndex keeps the last frame already published (i - 1, never
                    // below 0), so a new start or a manual step resumes from there.
                    if (!playing) {
                        if (i > 0 ) {
                            imageIndex = i - 1;
                        } else {
                            imageIndex = i;
                        }
                        break;
                    }
                    // A seek or button press moved imageIndex; the loop continues from that frame.
                    // Not done on the end marker, so the rewind still happens.
                    if (seekPending && i < imageCount) {
                        i = imageIndex;
                        seekPending = false;
                    }
                    publishProgress(i);
                    // Fixes the frame rate; an interrupt is caught and the loop goes on to the
                    // next frame.
                    Thread.sleep(400);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                context = MainActivity.getAppContext();
                // Shows the starting frame at once, before the first 400 ms wait.
                Picasso.get().load(weatherData.imageUrls.get(imageIndex)).into(weatherPictureRef.get());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            try {
                // Separate try so that a missing day label, such as for the end marker, does not
                // prevent the image update below.
                dayText.setText(weatherData.dayLabels.get(values[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (values[0] < imageCount) {
                    Picasso.get().load(weatherData.imageUrls.get(values[0])).into(weatherPictureRef.get());
                    // Setting the seek bar also updates imageIndex through its change listener.
                    seekBar.setProgress(values[0]);
                } else {
                    Picasso.get().load(weatherData.imageUrls.get(0)).into(weatherPictureRef.get());
                    dayText.setText(weatherData.dayLabels.get(0));
                    seekBar.setProgress(0);
                    playButton.setSelected(false);
                    // Ending playback here also ends the background loop on its next check.
                    playing = false;

                }

                // 다음 영상을 미리 받아 둠
                if (values[0] < imageCount - 1)
                    Picasso.get().load(weatherData.imageUrls.get(values[0]+1)).fetch();
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Loads the image at a spinner position without touching imageIndex, the seek bar or the day
     * label; out-of-range positions are ignored.
     */
    private void showImageAt(int position) {
        if (weatherData != null && weatherData.imageUrls!=null) {
            if (weatherData.imageUrls.size() > position) {
                String src = weatherData.imageUrls.get(position);
                 Picasso.get().load(src).into(weatherPictureRef.get());
            }
        }
    }

    /**
     * Shows one image and the day label for the current imageIndex, so callers set imageIndex
     * first. A load error shows a toast. Afterwards every image of the set is requested for the
     * cache.
     */
    private void showImage(Context context, String src) {
        try {
            Picasso.get().load(src).into(weatherPictureRef.get());
            if (weatherData != null && weatherData.dayLabels != null) {
                if (weatherData.dayLabels.size() > imageIndex) {
                    dayText.setText(weatherData.dayLabels.get(imageIndex));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "영상 수신 에러", Toast.LENGTH_LONG).show();
        }

        prefetchImages(context);
    }

    /**
     * Shows or hides the panels for the selected tab and, for every tab except typhoon, resets
     * playback state to the first image of weatherData. The typhoon path never reads weatherData,
     * so it works before any image set has been loaded.
     */
    private void showContent(Context context) {
        ScrollView earthScroll = rootView.findViewById(R.id.earthQuakeExplain);
        spinner = rootView.findViewById(R.id.spinner);
        TextView pubTextView = rootView.findViewById(R.id.picPubDate);
        imageLayout.setVisibility(View.VISIBLE);

        if (currentTab == 4) {
            dayText.setVisibility(View.GONE);
            seekbarLayout.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
            earthScroll.setVisibility(View.VISIBLE);
            pubTextView.setVisibility(View.GONE);
            // Setting the adapter below can report a selection of item 0, which is already
            // displayed by this method; the flag makes the spinner skip that one event.
            skipSpinnerSelection = true;

        } else if (currentTab == 3) {
            spinner.setVisibility(View.GONE);
            earthScroll.setVisibility(View.VISIBLE);
            dayText.setVisibility(View.GONE);
            seekbarLayout.setVisibility(View.GONE);
            pubTextView.setVisibility(View.GONE);

        // 태풍 탭 눌렸을 때 
            new ReportFetchTask(null).execute();

        } else {
            dayText.setVisibility(View.VISIBLE);
            seekbarLayout.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            earthScroll.setVisibility(View.GONE);
            pubTextView.setVisibility(View.VISIBLE);

            showPublishDate(context, pubTextView);
        }

        // Resets the seek bar range to the image count, for example 10 images give a maximum of 9,
        // and puts playback back at index 0.
        if (currentTab != 3 && !weatherData.imageUrls.isEmpty()) {
            imageCount = weatherData.imageUrls.size();

            if (seekBar == null)
                seekBar = rootView.findViewById(R.id.seekbar_image);
            seekBar.setMax(imageCount-1);
            imageIndex = 0;
            seekBar.setProgress(0);
            showImage(context, weatherData.imageUrls.get(0));

            // Only sets with item labels get captions and the item spinner; the spinner is visible
            // on the earthquake tab only.
            if (!weatherData.itemLabels.isEmpty()) {
                pubDateRef.get().setText(weatherData.itemDetails.get(0));
                setupTimeSpinner(context);
            }
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }

        Log.d("weatherlife","날씨 영상 update 부분 실행!");

    }


    private void onPlayClicked(Context context, View view) {
        // The flag flips, and drops back when the Wi-Fi check below refuses playback or there is
        // too little to play.
        playing = !playing;

        // The Wi-Fi check runs even when mobileAllowed makes it unnecessary.
        Boolean wifiConnected = isWifiConnected(context);
        // mobileAllowed skips the Wi-Fi requirement.
        if (mobileAllowed || wifiConnected) {
            if (playing) {
                playButton.setSelected(true);
                // A set with fewer than 8 images is not played; instead the current tab's data is
                // requested again, which ends in onDataReady.
                if (weatherData != null && weatherData.imageUrls!= null && weatherData.imageUrls.size() >= 8) {
                    // The frame count comes from the day labels, not the image list, so the
                    // slideshow never asks for a day label beyond that list except for the end
                    // marker.
                    imageCount = weatherData.dayLabels.size();      // 이름 리스트의 사이즈
                    if (seekBar !=null && imageCount > 0 )
                        seekBar.setMax(imageCount-1);
                    new SlideshowTask().execute();
                } else {
                    playing = false;
                    playButton.setSelected(false);
                    new WeatherImageTask(this, context, false).execute(currentTab);
                }
            }
            else {
                // Turning playback off only changes the button; the running SlideshowTask notices
                // playing is false and stops by itself.
                playButton.setSelected(false);
            }
        }
        else {
            playing = false;
            Toast.makeText(context, "와이파이 지역이 아닙니다", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Steps back one image, never below 0. While playing, the slideshow is told to jump; otherwise
     * the image is shown directly.
     */
    private void onPreviousClicked(Context context, View view) {
        if (imageIndex > 0) imageIndex--;
        seekBar.setProgress(imageIndex);
        if (playing) {
            seekPending = true;
        } else if (weatherData != null && weatherData.imageUrls!= null) {
            if (weatherData.imageUrls.size() > imageIndex)
                showImage(context, weatherData.imageUrls.get(imageIndex));
        }
    }

    /**
     * Steps forward while the index is below the number of images; the image is only shown when
     * the new index is still inside the list.
     */
    private void onNextClicked(Context context, View view) {
        int lastImage = (weatherData != null && weatherData.imageUrls!= null) ? weatherData.imageUrls.size() : 0;
        if (imageIndex < lastImage) {
            imageIndex++;
            seekBar.setProgress(imageIndex);
        }

        if (playing) {
            seekPending = true;
        } else if (weatherData != null && weatherData.imageUrls!= null) {
            if (imageIndex < lastImage)
                showImage(context, weatherData.imageUrls.get(imageIndex));
        }
    }

    // 배너 광고 로드
    private void loadBannerAd(Context context, int screenWidth, FrameLayout adContainer) {
        // The adaptive anchored size is computed from the screen width in dp for the current
        // orientation before the request is loaded.
        AdView adView= new AdView(context);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, screenWidth));
        adView.loadAd(adRequest);
    }

    // 광고 달아주는 부분
    private void loadAdLayout(Context context, View rootView) {
        FrameLayout adContainer = rootView.findViewById(R.id.adCon0);
        loadBannerAd(context, MainActivity.screenWidthDp, adContainer);
    }

    /**
     * Requests every image of the set into Picasso's cache without showing it, so later steps show
     * at once; failures are only logged.
     */
    private void prefetchImages(Context context) {
        try {
            for (String url : weatherData.imageUrls) {
                Picasso.get().load(url).fetch();
            }
        } catch (Exception e) {
            Log.d("weatherlife","이미지 캐시 에러 !!" );
        }
    }

    /**
     * The icon shows the current mode: phone-link when mobile data is allowed, Wi-Fi otherwise.
     * Each tap switches the mode, updates the icon, shows a toast and saves the flag.
     */
    private void setupWifiToggle(ImageView wifiMobileIcon, Context context ) {
        if (mobileAllowed) wifiMobileIcon.setImageResource(R.mipmap.ic_phonelink);
        else wifiMobileIcon.setImageResource(R.mipmap.ic_wifi);

        wifiMobileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileAllowed = !mobileAllowed;
                if (mobileAllowed) {
                    Toast.makeText(context, "와이파이 + 모바일 이용", Toast.LENGTH_SHORT).show();
                    wifiMobileIcon.setImageResource(R.mipmap.ic_phonelink);
                } else {
                    Toast.makeText(context, "와이파이만 이용", Toast.LENGTH_SHORT).show();
                    wifiMobileIcon.setImageResource(R.mipmap.ic_wifi);
                }
                prefs.edit().putBoolean("wifiOuMobile", mobileAllowed).apply();
            }
        });
    }

    /**
     * Shows the publish time with everything from the first "(" removed and "기준" appended, for
     * example "T (note)" becomes "T 기준". Also shows the first day label; nothing happens without a
     * publish date.
     */
    private void showPublishDate(Context context, TextView pubTextView) {
        if(weatherData!=null && weatherData.publishDate!=null && !weatherData.publishDate.isEmpty()) {
            if (!weatherData.dayLabels.isEmpty()) {
                dayText.setText(weatherData.dayLabels.get(0));
            }
            String pubDate = weatherData.publishDate;
            if (pubDate.contains("(")) {
                String[] confirmBy = pubDate.split("\\(");
                pubDate = confirmBy[0];
            }
            pubTextView.setText(pubDate+"기준");

        }
    }

    /**
     * Hides any earlier bar and adds a new large, tinted indicator of 250 by 250 pixels centred in
     * the progress layout; earlier bars stay in the layout, only hidden.
     */
    public void showProgress(Context context) {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        RelativeLayout progress = rootView.findViewById(R.id.progress);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#90A4AE"), android.graphics.PorterDuff.Mode.SRC_IN);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(250,250);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progress.addView(progressBar, params);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated views are looked up again on every creation, and the static weak references are
        // pointed at the new ones.
        rootView = inflater.inflate(R.layout.fragment_picture_weather, container, false);
        Context context = MainActivity.getAppContext();
        loadAdLayout(context, rootView);

        int currPosition = MainActivity.currentPage;

        prefs = MainActivity.prefs;
        // Restores the last tab and the Wi-Fi-only setting saved by onPause and by the Wi-Fi
        // toggle.
        currentTab = prefs.getInt("currBtnPosition",0);
        mobileAllowed = prefs.getBoolean("wifiOuMobile",true);

        radarTab = rootView.findViewById(R.id.radarBtn);
        satelliteTab = rootView.findViewById(R.id.satelliteBtn);
        yellowDustTab = rootView.findViewById(R.id.yellowDustBtn);
        typhoonTab = rootView.findViewById(R.id.typhoonBtn);
        earthquakeTab = rootView.findViewById(R.id.earthquakeBtn);
        weatherPictureRef = new WeakReference<>(rootView.findViewById(R.id.weatherPictureBtn));
        pubDateRef = new WeakReference<>(rootView.findViewById(R.id.pubDateBtn));
        imageLayout = rootView.findViewById(R.id.image_layout);
        dayText = rootView.findViewById(R.id.picDayBtn);
        seekbarLayout = rootView.findViewById(R.id.seekbar_layout);
        seekBar = rootView.findViewById(R.id.seekbar_image);
        // Temporary range; showContent and onPlayClicked set the real maximum once the image count
        // is known.
        seekBar.setMax(15);

        ImageView refreshTab = rootView.findViewById(R.id.refreshBtn);
        ImageView wifiMobileIcon = rootView.findViewById(R.id.wifiMobile);
        setupWifiToggle(wifiMobileIcon, context);

        radarTab.setOnClickListener(this);
        satelliteTab.setOnClickListener(this);
        yellowDustTab.setOnClickListener(this);
        typhoonTab.setOnClickListener(this);
        earthquakeTab.setOnClickListener(this);
        refreshTab.setOnClickListener(this);

        // 로딩 프로그래스바 보이기
        showProgress(context);

        // Typhoon goes straight to the scrape, a cached image set is shown at once through
        // onDataReady, and otherwise a download is started that calls onDataReady later.
        selectTab(currentTab);
        if (currentTab == 3) {
            showContent(context);
        } else if (weatherData != null) {
            onDataReady();
        } else
            new WeatherImageTask(this, getContext(), false).execute(currentTab);

        playButton = rootView.findViewById(R.id.play_image_btn);
        ImageView previousButton = rootView.findViewById(R.id.avant_image);
        ImageView nextButton = rootView.findViewById(R.id.next_image);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for programmatic setProgress calls as well, so the slideshow and the
                // buttons keep imageIndex in step with the bar.
                imageIndex = progress;
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb asks a running slideshow to jump to this frame; when
                // stopped, the frame is shown directly.
                seekPending = true;
                if (!playing) {
                    if (weatherData != null && weatherData.imageUrls!= null) {
                        if (weatherData.imageUrls.size() > imageIndex) {
                            showImage(context, weatherData.imageUrls.get(imageIndex));
                        }
                    }
                }
            }
        });

        playButton.setOnClickListener(view -> onPlayClicked(context, view));

        previousButton.setOnClickListener(view -> onPreviousClicked(context, view));

        nextButton.setOnClickListener(view -> onNextClicked(context, view));

        return rootView;
    }

    /**
     * Clears every tab highlight, then highlights the given one; 5 or any other value leaves none
     * selected.
     */
    public void selectTab(int tabIndex) {
        radarTab.setSelected(false);
        satelliteTab.setSelected(false);
        yellowDustTab.setSelected(false);
        typhoonTab.setSelected(false);
        earthquakeTab.setSelected(false);

        switch (tabIndex) {
            case 0: radarTab.setSelected (true);  break;
            case 1: satelliteTab.setSelected(true); break;
            case 2: yellowDustTab.setSelected(true); break;
            case 3: typhoonTab.setSelected(true); break;
            case 4: earthquakeTab.setSelected(true); break;
        }
    }

    /**
     * Callback from WeatherImageTask after a load. Picks up the newest image set, hides the
     * loading indicator and shows it if network use is allowed and the load succeeded with at
     * least one image.
     */
    @Override
    public void onDataReady() {
        weatherData = WeatherImageTask.latestImages;

        Context context = MainActivity.getAppContext();
        Boolean wifiConnected = false;
        // Wi-Fi is only checked when mobile data is not allowed; otherwise the check below passes
        // on mobileAllowed alone.
        if (!mobileAllowed) wifiConnected = isWifiConnected(context);

        TextView noInform = rootView.findViewById(R.id.no_inform);

        if(progressBar!=null)progressBar.setVisibility(View.GONE);      // 로딩 프로그래스바 중단

        if (mobileAllowed || wifiConnected) {

            if(WeatherImageTask.loadSucceeded && !weatherData.imageUrls.isEmpty()) {
                noInform.setVisibility(View.GONE);
                showContent(context);
            } else {
                noInform.setVisibility(View.VISIBLE);
                imageLayout.setVisibility(View.GONE);
            }

        } else {
            noInform.setVisibility(View.VISIBLE);
            imageLayout.setVisibility(View.GONE);
            noInform.setTextSize(14);

            String wifiRequire = "날씨영상은 현재 와이파이 지역에서만 수신 가능.\n\n해제를 원하면 왼쪽 아래의 '와이파이 버튼'을 터치하세요~\n\n터치할 때마다 '와이파이' <-> '모바일 포함' 반복됨";
            noInform.setText(wifiRequire);

            // Clearing the tab means later spinner choices and the refresh button only ask for a
            // tab, until the user presses a tab button.
            currentTab = 5;
            selectTab(currentTab);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the tab so onCreateView can restore it; a saved 5 restores with no tab
        // highlighted.
        prefs.edit().putInt("currBtnPosition", currentTab).apply();
    }


    @Override
    public void onClick(View v) {

        // Only the refresh button forces a new download; it keeps the current tab, while tab
        // buttons change it.
        boolean forceRefresh = false;

        switch (v.getId()) {
            case R.id.refreshBtn : forceRefresh = true; break;
            case R.id.radarBtn:
                currentTab = 0;
                selectTab(currentTab);
                break;
            case R.id.satelliteBtn:
                currentTab = 1;
                selectTab(currentTab);
                break;
            case R.id.yellowDustBtn:
                currentTab = 2;
                selectTab(currentTab);
                break;
            case R.id.typhoonBtn:
                currentTab = 3;
                selectTab(currentTab);
                break;
            case R.id.earthquakeBtn:
                currentTab = 4;
                selectTab(currentTab);
                break;
        }

        Context context = MainActivity.getAppContext();
        Boolean wifiConnected = isWifiConnected(context);

        if (currentTab < 5) {
            if (mobileAllowed || wifiConnected) {
                showProgress(context);
                // Typhoon data is not loaded through WeatherImageTask; showContent starts the
                // report scrape instead.
                if (currentTab == 3)    // 태풍 탭으로 갈 때는 WeatherImageTask Class 로 가지 않고 여기서 JSOUP 사용해서 가져옴
                    showContent(context);
                else
                    new WeatherImageTask(this, context, forceRefresh).execute(currentTab);
            } else {
                // Without an allowed network the tab is cleared so no tab looks active with stale
                // content.
                currentTab = 5;
                selectTab(currentTab);
                Toast.makeText(context, "와이파이 지역이 아닙니다", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Reached when refresh is pressed while no tab is selected.
            Toast.makeText(context, "위의 버튼 중 하나를 선택하세요~", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Callback of WeatherCallback that has no effect in this fragment.
     */
    @Override
    public void onWeatherDataLoaded(WeatherFetchTask.CurrentWeather weather, WeatherFetchTask.ForecastData forecast) {
    }

    /**
     * Also a WeatherCallback method with no effect here.
     */
    @Override
    public void onLocationChanged(int index, LocationInfo location) {

    }
}
