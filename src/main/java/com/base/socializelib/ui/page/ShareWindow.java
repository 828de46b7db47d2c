/*
 * Shows a share panel as an activity whose data (item list, config, panel texts, share parameters
 * and listener) comes only from static fields that setShareWindow must fill before launch.
 * onCreate and onConfigurationChanged pick a landscape or portrait layout, then initView binds
 * views and applies panel texts, and initData wires the first "DYNAMIC" entry into its own row,
 * sets the cancel handlers and builds one tappable item per other platform. Each icon is fetched
 * through the config's image downloader into a per-platform cache folder, with a bundled drawable
 * used on failure. A tap records a tracking event, finishes the activity and passes the share
 * parameters and listener to a handler chosen by the platform string. isFinish lets onDestroy
 * report a cancel with code 201 when no click handler has already closed the window.
 */
package com.base.socializelib.ui.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.base.socializelib.config.SocializeConfig;
import com.base.socializelib.data.SocializeData;
import com.base.socializelib.download.IImageDownloader;
import com.base.socializelib.handler.taptap.TapTapShareHandler;
import com.base.socializelib.interfcace.ShareLisener;
import com.base.socializelib.share.SharePanel;
import com.base.socializelib.share.shareparam.BaseShareParam;

import h8.FileInspector;

import i8.DownloadDatabase;

import j8.ShareHandler;
import j8.PlatformShareHandler;

import k8.DynamicShareHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import o8.ResourceUtil;

public class ShareWindow extends Activity {
    private View bg;
    private Button cancle_bt;
    /**
     * These five static fields are shared by every instance and are only assigned in
     * setShareWindow; initView dereferences msharePanel and the click handlers and onDestroy
     * dereference mlistener, so setShareWindow must run before the activity starts.
     */
    private static SocializeConfig socializeConfig;
    /**
     * Starts as an empty list, so without setShareWindow the item loops in initData and
     * initHorizontalScrollView add nothing.
     */
    private static List<DownloadDatabase> mshareItemList = new ArrayList<>();
    private static SharePanel msharePanel;
    private static ShareLisener mlistener;
    private static BaseShareParam mBaseShareParam;
    /**
     * Stays true until one of the click handlers clears it; onDestroy reads it to decide whether
     * to report a cancel.
     */
    private boolean isFinish = true;
    /**
     * Despite its name this is the LinearLayout that holds the inflated platform items; the scroll
     * view around it is share_horizontalScrollView.
     */
    private LinearLayout horizontalScrollView;
    private TextView share_title;
    private LinearLayout socialize_content_ll;
    private View line;
    private LinearLayout dynmicLayout;
    private HorizontalScrollView share_horizontalScrollView;

    /**
     * Does nothing when config or context is null, leaving the image as the layout set it;
     * filePath may be null when getDefaultImageCacheFile found no external directory, and it is
     * passed on unchanged.
     */
    private void downLoadIconImage(final String platform, SocializeConfig config, Context context, String iconuri, String filePath, final ImageView image) {
        if (config != null) {
            if (context != null) {
                config.getImageDownloader().download(context, iconuri, filePath, new IImageDownloader.OnImageDownloadListener() {
                    @Override
                    public void onDownloadSuccess(String imagePath) {
                    }

                    // On a failed download the image gets the bundled icon for the platform;
                    // platforms unknown to setDefaultImage keep whatever the layout shows.
                    @Override
                    public void onDownloadFailure(String url, String errorMsg) {
                        // Fall back to the bundled platform icon
                        setDefaultImage(platform, image);
                    }

                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts are looked up by name through ResourceUtil against
        // FileInspector.getCurrentActivity() rather than this activity; the "_l" variant is for
        // landscape and "_p" for any other orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(ResourceUtil.getLayout(FileInspector.getCurrentActivity(), "socialize_share_layout_l"));
        } else {
            setContentView(ResourceUtil.getLayout(FileInspector.getCurrentActivity(), "socialize_share_layout_p"));
        }
        // initView must run first because initData uses the views it binds and reads nothing else
        // to find them.
        initView();
        initData();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the whole content for the new orientation; the old views are dropped, so
        // initView rebinds every field and initData reattaches all listeners and starts the icon
        // downloads again.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(ResourceUtil.getLayout(FileInspector.getCurrentActivity(), "socialize_share_layout_l"));
        } else {
            setContentView(ResourceUtil.getLayout(FileInspector.getCurrentActivity(), "socialize_share_layout_p"));
        }
        initView();
        initData();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds "<dir>/<platform>/" with a trailing separator, e.g. external cache "/x/cache" and
     * platform "QQ" give "/x/cache/QQ/"; falls back to the external Pictures directory, and
     * returns null when neither exists.
     */
    private String getDefaultImageCacheFile(Context context,String platform) {
        StringBuilder path = null;
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        if (cacheDir != null) {
            path = new StringBuilder();
            path.append(cacheDir.getAbsolutePath());
            path.append(File.separator);
            path.append(platform);
            path.append(File.separator);
            File destDirectory = new File(path.toString());
            // The result of mkdirs is ignored, so the path is returned even if the folder could
            // not be created.
            destDirectory.mkdirs();
        }
        return path == null ? null : path.toString();
    }
    /**
     * Only the first "DYNAMIC" item is shown, in the separate dynamic row with a divider line; the
     * break stops the search there.
     */
    private void initData() {
        if (!mshareItemList.isEmpty()) {
            for (int i = 0; i < mshareItemList.size(); i++) {
                if (mshareItemList.get(i).getPlatform().equals("DYNAMIC")) {
                    dynmicLayout.setVisibility(View.VISIBLE);
                    line.setVisibility(View.VISIBLE);
                    final ImageView image = (ImageView) dynmicLayout.findViewById(ResourceUtil.getId(FileInspector.getCurrentActivity(), "socialize_shareboard_image"));
                    TextView textView = dynmicLayout.findViewById(ResourceUtil.getId(FileInspector.getCurrentActivity(), "socialize_shareboard_pltform_name"));
                    String filePath = getDefaultImageCacheFile(this,mshareItemList.get(i).getPlatform());
                    downLoadIconImage(mshareItemList.get(i).getPlatform(),socializeConfig, ShareWindow.this, mshareItemList.get(i).getIconUrl(), filePath, image);
                    textView.setText(mshareItemList.get(i).getName());
                    // With a list of just [DYNAMIC] the platform row and divider are hidden; with
                    // [DYNAMIC, QQ] both stay visible because the size is 2.
                    if (mshareItemList.size() == 1) {
                        share_horizontalScrollView.setVisibility(View.GONE);
                        line.setVisibility(View.GONE);
                    }
                    break;
                }
            }
        }
        // Clearing isFinish before finish() keeps onDestroy from sending a second cancel after
        // this one, which also records a cancel tracking event.
        cancle_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFinish = false;
                SocializeData.trackData("click","cancel","share",null);
                mlistener.onCancel("", 201);
                finish();
            }
        });
        // A tap on the background cancels with the same code 201 as the cancel button but records
        // no tracking event.
        bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFinish = false;
                mlistener.onCancel("", 201);
                finish();
            }
        });

        // Registered whether or not a "DYNAMIC" item exists; it tracks share type "6", finishes
        // this activity and then shares through the current activity taken from FileInspector.
        dynmicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String,String> map = new HashMap<>();
                map.put("type","6");
                SocializeData.trackData("click","share","share",map);
                isFinish = false;
                finish();
                DynamicShareHandler dynamicShareHandler = new DynamicShareHandler((Activity) FileInspector.getCurrentActivity(), socializeConfig);
                dynamicShareHandler.share((Activity) FileInspector.getCurrentActivity(), mBaseShareParam, mlistener);
            }
        });

        initHorizontalScrollView();

    }


    /**
     * Removing all children first keeps items from doubling when initData runs again after a
     * configuration change.
     */
    private void initHorizontalScrollView(){
        horizontalScrollView.removeAllViews();

        for (final DownloadDatabase item : mshareItemList) {
            // "DYNAMIC" entries are left out here because initData gives the first one its own
            // row.
            if (item.getPlatform().equals("DYNAMIC")) {
                continue;
            }
            // Inflated with a null parent, so the item gets its layout parameters from addView on
            // the container.
            View view = LayoutInflater.from(ShareWindow.this).inflate(ResourceUtil.getLayout(FileInspector.getCurrentActivity(), "socialize_share_item"), null);
            final ImageView image = (ImageView) view.findViewById(ResourceUtil.getId(FileInspector.getCurrentActivity(), "socialize_shareboard_image"));
            TextView textView = view.findViewById(ResourceUtil.getId(FileInspector.getCurrentActivity(), "socialize_shareboard_pltform_name"));
            String filePath = getDefaultImageCacheFile(this,item.getPlatform());
            downLoadIconImage(item.getPlatform(),socializeConfig, ShareWindow.this, item.getIconUrl(), filePath, image);
            textView.setText(item.getName());

            horizontalScrollView.addView(view);

            // Each click finishes the window before sharing and sends a tracking map whose "type"
            // follows the platform: WEIXIN 1, WEIXIN_CIRCL 2, QQ 3, QZONE 4, SINA 5, DYNAMIC 6,
            // TAPTAP 7.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String,String> map = new HashMap<>();
                    isFinish = false;
                    finish();
                    // With an empty platform string the window still closes, isFinish is already
                    // false, and nothing is shared or reported to the listener.
                    if (!TextUtils.isEmpty(item.getPlatform())) {
                        switch (item.getPlatform()) {
                            case "QQ":

                                map.put("type","3");
                                SocializeData.trackData("click","share","share",map);
                                // PlatformShareHandler takes the current activity, the application
                                // context and the platform name, and its share call receives the
                                // handler itself as the first argument; a null share parameter
                                // skips sharing, and any exception is swallowed without notifying
                                // the listener.
                                PlatformShareHandler QQShareHandler = new PlatformShareHandler((Activity) FileInspector.getCurrentActivity(), FileInspector.appContext, item.getPlatform());
                                try {
                                    if (mBaseShareParam != null) {
                                        QQShareHandler.share(QQShareHandler, mBaseShareParam, mlistener);
                                    }
                                } catch (Exception e) {

                                }
                                break;
                            case "QZONE":
                                map.put("type","4");
                                SocializeData.trackData("click","share","share",map);
                                PlatformShareHandler QzoneShareHandler = new PlatformShareHandler((Activity) FileInspector.getCurrentActivity(), FileInspector.appContext, item.getPlatform());

                                try {
                                    if (mBaseShareParam != null) {
                                        QzoneShareHandler.share(QzoneShareHandler, mBaseShareParam, mlistener);
                                    }
                                } catch (Exception e) {

                                }
                                break;
                            case "WEIXIN":
                                map.put("type","1");
                                SocializeData.trackData("click","share","share",map);
                                PlatformShareHandler WxShareHandler = new PlatformShareHandler((Activity) FileInspector.getCurrentActivity(), FileInspector.appContext, item.getPlatform());
                                // Same flow as QQ, except the null check sits outside the try
                                // block.
                                if (mBaseShareParam != null) {
                                    try {
                                        WxShareHandler.share(WxShareHandler, mBaseShareParam, mlistener);
                                    } catch (Exception e) {

                                    }
                                }
                                break;
                            case "WEIXIN_CIRCL":
                                map.put("type","2");
                                SocializeData.trackData("click","share","share",map);
                                PlatformShareHandler WxcircleShareHandler = new PlatformShareHandler((Activity) FileInspector.getCurrentActivity(), FileInspector.appContext, item.getPlatform());

                                try {
                                    if (mBaseShareParam != null) {
                                        WxcircleShareHandler.share(WxcircleShareHandler, mBaseShareParam, mlistener);
                                    }
                                } catch (Exception e) {

                                }
                                break;
                            case "DYNAMIC":
                                map.put("type","6");
                                SocializeData.trackData("click","share","share",map);
                                DynamicShareHandler dynamicShareHandler = new DynamicShareHandler((Activity) FileInspector.getCurrentActivity(), socializeConfig);
                                dynamicShareHandler.share((Activity) FileInspector.getCurrentActivity(), mBaseShareParam, mlistener);
                                break;
                            case "SINA":
                                map.put("type","5");
                                SocializeData.trackData("click","share","share",map);
                                PlatformShareHandler sinaShareHandler = new PlatformShareHandler((Activity) FileInspector.getCurrentActivity(), FileInspector.appContext, item.getPlatform());

                                try {
                                    if (mBaseShareParam != null) {
                                        sinaShareHandler.share(sinaShareHandler, mBaseShareParam, mlistener);
                                    }
                                } catch (Exception e) {

                                }
                                break;
                            // TapTap goes through its own handler built from the config instead of
                            // PlatformShareHandler, and its share call takes no handler argument.
                            case "TAPTAP":
                                map.put("type","7");
                                SocializeData.trackData("click","share","share",map);
                                TapTapShareHandler tapTaphandler = new TapTapShareHandler((Activity) FileInspector.getCurrentActivity(), socializeConfig);
                                tapTaphandler.share( mBaseShareParam, mlistener);
                                break;
                            default:
                                // Unknown platforms are shared without tracking
                                ShareHandler shareHandler = new PlatformShareHandler((Activity) FileInspector.getCurrentActivity(), FileInspector.appContext, item.getPlatform());
                                // Any other platform name uses the generic PlatformShareHandler in
                                // the same way as the named platforms.
                                try {
                                    if (mBaseShareParam != null) {
                                        shareHandler.share(shareHandler, mBaseShareParam, mlistener);
                                    }
                                } catch (Exception e) {

                                }
                                break;
                        }

                    }

                }
            });

        }
    }

    /**
     * Maps each of seven platform names to a bundled drawable name, resolves it through
     * ResourceUtil and decodes it with the current activity's resources; any other name leaves the
     * image unchanged.
     */
    private void setDefaultImage(String platform, ImageView image) {
        switch (platform) {
            case "WEIXIN":
                image.setImageBitmap(BitmapFactory.decodeResource(
                        FileInspector.getCurrentActivity().getResources(),
                        ResourceUtil.getDrawable(FileInspector.getCurrentActivity(), "wechat")));
                break;
            case "WEIXIN_CIRCL":
                image.setImageBitmap(BitmapFactory.decodeResource(
                        FileInspector.getCurrentActivity().getResources(),
                        ResourceUtil.getDrawable(FileInspector.getCurrentActivity(), "wxcircle")));
                break;
            case "DYNAMIC":
                image.setImageBitmap(BitmapFactory.decodeResource(
                        FileInspector.getCurrentActivity().getResources(),
                        ResourceUtil.getDrawable(FileInspector.getCurrentActivity(), "dt")));
                break;
            case "TAPTAP":
                image.setImageBitmap(BitmapFactory.decodeResource(
                        FileInspector.getCurrentActivity().getResources(),
                        ResourceUtil.getDrawable(FileInspector.getCurrentActivity(), "taptap")));
                break;
            case "SINA":
                image.setImageBitmap(BitmapFactory.decodeResource(
                        FileInspector.getCurrentActivity().getResources(),
                        ResourceUtil.getDrawable(FileInspector.getCurrentActivity(), "sina")));
                break;
            case "QZONE":
                image.setImageBitmap(BitmapFactory.decodeResource(
                        FileInspector.getCurrentActivity().getResources(),
                        ResourceUtil.getDrawable(FileInspector.getCurrentActivity(), "qzone")));
                break;
            case "QQ":
                image.setImageBitmap(BitmapFactory.decodeResource(
                        FileInspector.getCurrentActivity().getResources(),
                        ResourceUtil.getDrawable(FileInspector.getCurrentActivity(), "qq")));
                break;
        }

    }


    /**
     * Views are found by resource name through ResourceUtil, so a missing id in either layout
     * variant leaves the matching field null.
     */
    @SuppressLint("WrongViewCast")
    private void initView() {
        socialize_content_ll = findViewById(ResourceUtil.getId(FileInspector.getCurrentActivity(), "socialize_content_ll"));
        share_title = findViewById(ResourceUtil.getId(FileInspector.getCurrentActivity(), "socialize_share_title"));
        cancle_bt = (Button) findViewById(ResourceUtil.getId(FileInspector.getCurrentActivity(), "socialize_share_cancle"));
        bg = findViewById(ResourceUtil.getId(FileInspector.getCurrentActivity(), "socialize_bg"));
        line = findViewById(ResourceUtil.getId(FileInspector.getCurrentActivity(), "socialize_line"));
        // The id "socialize_share_hsv" names the LinearLayout item container, and the cast depends
        // on that.
        horizontalScrollView = (LinearLayout) findViewById(ResourceUtil.getId(FileInspector.getCurrentActivity(), "socialize_share_hsv"));
        share_horizontalScrollView = findViewById(ResourceUtil.getId(FileInspector.getCurrentActivity(), "socialize_share_scorollView"));
        dynmicLayout = (LinearLayout) findViewById(ResourceUtil.getId(FileInspector.getCurrentActivity(), "socialize_dynamic_id"));
        // The panel texts replace the layout defaults only when non-empty, so a null or "" title
        // keeps the text from the layout.
        if (!TextUtils.isEmpty(msharePanel.getPageCancleTitle())) {
            cancle_bt.setText(msharePanel.getPageCancleTitle());
        }
        if (!TextUtils.isEmpty(msharePanel.getPageTitle())) {
            share_title.setText(msharePanel.getPageTitle());
        }
        // Runs on every initView call, so a configuration change records another page view.
        SocializeData.trackData("pageView","panel","share",null);
    }

    /**
     * Stores the given references directly; a later call replaces them for any instance that is
     * open, including its click handlers and onDestroy.
     */
    public static void setShareWindow(SocializeConfig socializeConfig,List<DownloadDatabase> shareItemList, SharePanel sharePanel, BaseShareParam baseShareParam, ShareLisener listener) {
        mshareItemList = shareItemList;
        mBaseShareParam = baseShareParam;
        mlistener = listener;
        ShareWindow.socializeConfig = socializeConfig;
        msharePanel = sharePanel;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers closing without a click, such as the back key, so the listener always hears a
        // cancel with code 201 in that case.
        if(isFinish) {
            mlistener.onCancel("", 201);
        }

    }
}
