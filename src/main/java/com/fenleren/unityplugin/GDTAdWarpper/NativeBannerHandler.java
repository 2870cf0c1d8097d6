/*
 * Shows one native ad as a banner pinned to the bottom of the Unity activity, using the GDT
 * unified native ad SDK. The constructor runs on the UI thread: it adds an empty FrameLayout to
 * the activity content and builds the logo, title, description and button views once. It then
 * requests one ad right away and again every five minutes. Each successful load reaches
 * onADLoaded, which destroys the previous ad data, resets isShow and calls Show, so renderAdUi
 * fills the reused views and binds them to the new ad. Hide only empties the root layout, so the
 * views and the loaded ad stay for the next Show. Init creates the shared instance that
 * GetInstance returns.
 */
package com.fenleren.unityplugin.GDTAdWarpper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class NativeBannerHandler implements NativeADUnifiedListener{
    /**
     * The most recently loaded ad. It is destroyed and replaced on each new load, and both
     * renderAdUi and the status listener read it.
     */
    private NativeUnifiedADData nativeBannerData;
    private NativeUnifiedAD nativeBanner;
    private ImageView mImgCloseView;
    private NativeAdContainer mNativeContainer;
    private RelativeLayout mAdInfoContainer;
    private ImageView mImgLogoView;
    private TextView mTextDescView;
    private TextView mTextTitleView;
    private AQuery mAQuery;
    private Button mBtnDownload;
    /**
     * Added once to the activity content and never removed; Hide and every render clear only its
     * children.
     */
    private FrameLayout rootLayout;
    private static final String logTag = "fenleren.unityplugin";
    /**
     * Stops repeated Show calls from queuing extra renders; Hide and onADLoaded reset it.
     */
    private boolean isShow = false;
    private static volatile NativeBannerHandler handler;
    /**
     * Read when the object is built, so the handler stays tied to whichever activity was current
     * at Init.
     */
    private Activity mainActivity = UnityPlayer.currentActivity;

    /**
     * All view work is posted to the UI thread, so the constructor returns before rootLayout and
     * the views exist.
     */
    public NativeBannerHandler(final String nativeBannerPosID) {
        final NativeBannerHandler listener = this;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // bottom
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                // Leaves 30dp on each side; at density 2.0 that is 30 * 2.0 + 0.5 = 60 px per
                // side.
                params.setMargins(dip2px(mainActivity,30),0,dip2px(mainActivity,30),0);
                rootLayout = new FrameLayout(mainActivity);
                mainActivity.addContentView(rootLayout,params);

                // initView has to run after rootLayout is assigned, because it builds the AQuery
                // helper on rootLayout.
                initView();
                initCloseBtn();

                // Passing this as the listener sends load results to onADLoaded and onNoAD.
                nativeBanner = new NativeUnifiedAD(mainActivity,nativeBannerPosID, listener);
                nativeBanner.loadData(1);
                // The Timer has its own background thread, with first delay and period both 300000
                // ms, which is five minutes. Each successful reload goes through onADLoaded and
                // calls Show, so a hidden banner reappears.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Catching here matters because an uncaught exception in a TimerTask ends
                        // the Timer and stops all later refreshes.
                        try {
                            nativeBanner.loadData(1);
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                },300000,300000); //每5分钟重新拉取一次数据
            }
        });
    }

    /**
     * isShow is set on the caller's thread before posting, so a second call made before the render
     * runs still returns early. If no ad has loaded yet, the render does nothing, and the banner
     * appears once onADLoaded resets the flag.
     */
    public void Show(){
        if(isShow)return;
        isShow = true;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                renderAdUi();
            }
        });
    }
    /**
     * Removes the ad views but keeps rootLayout attached, so a later render can reuse it.
     */
    public void Hide(){
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(rootLayout != null)
                    rootLayout.removeAllViews();
            }
        });
        isShow = false;
    }

    private void renderAdUi() {
        try{
        // Returns quietly until an ad has loaded.
        if (nativeBannerData == null || rootLayout == null) {
            return;
        }
        // A view that already has a parent cannot be added again, so clearing first lets the same
        // container and close view be re-added on every render.
        rootLayout.removeAllViews();

        List<View> clickableViews = new ArrayList<View>();

        // Loads the icon into the logo view with AQuery, with memory caching off and file caching
        // on.
        mAQuery.id(mImgLogoView).image(nativeBannerData.getIconUrl(), false, true);

        mAQuery.id(mTextTitleView).text(nativeBannerData.getTitle());
        mAQuery.id(mTextDescView).text(nativeBannerData.getDesc());

        // FrameLayout draws later children on top, so the close image, added second, sits over the
        // top-left corner of the ad.
        rootLayout.addView(mNativeContainer);
        rootLayout.addView(mImgCloseView);

        // The button is the only view registered as clickable.
        clickableViews.add(mBtnDownload);

        // Binding the container lets the SDK track exposure and clicks of the listed views for
        // this ad.
        nativeBannerData.bindAdToView(mainActivity, mNativeContainer, null, clickableViews);
        // Sets the button label after binding, from the ad's current state.
        updateAdAction(mBtnDownload, nativeBannerData);
        }
        catch (Exception ex){
            // Any failure is only printed, which can leave the banner partly built.
            ex.printStackTrace();
        }
    }


    @Override
    public void onADLoaded(List<NativeUnifiedADData> list) {
        Log.i(logTag, "原生广告加载成功");
        // Destroys the old ad before the field is overwritten; after that nothing else holds it
        // here.
        if (nativeBannerData != null) {
            nativeBannerData.destroy();
        }
        // Takes the first entry, since loadData asks for one ad; an empty list would throw here.
        nativeBannerData = list.get(0);

        nativeBannerData.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
                Log.i(logTag,"原生广告onADExposed");
            }

            @Override
            public void onADClicked() {
                Log.i(logTag,"原生广告被点击");
            }

            @Override
            public void onADError(AdError error) {
                Log.i(logTag,"原生广告错误信息:" + error.getErrorMsg() + ";错误代码:" + error.getErrorCode());
            }

            @Override
            public void onADStatusChanged() {
                // Refreshes the button label when the app state changes, for example to show
                // download progress.
                updateAdAction(mBtnDownload, nativeBannerData);
            }
        });

        // Clearing isShow makes Show render the new ad, even if a banner was already on screen.
        isShow = false;
        Show();
    }


    @Override
    public void onNoAD(AdError adError) {
        // Only logs; a previously loaded ad stays in place and can still be shown.
        Log.i(logTag,"原生广告错误信息:" + adError.getErrorMsg() + ";错误代码:" + adError.getErrorCode());
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases the current ad when the handler is collected; the static handler field keeps it
        // reachable while it is set.
        if (nativeBannerData != null) {
            nativeBannerData.destroy();
        }
    }

    public static void Init(String nativeBannerPosID) {
        // Only the first call creates the handler; later calls are ignored, even when they pass a
        // different position ID.
        if (handler == null) {
            synchronized (NativeBannerHandler.class) {
                handler = new NativeBannerHandler(nativeBannerPosID);
            }
        }
    }
    public static NativeBannerHandler GetInstance() {
        // Returns null until Init has run.
        return handler;
    }
    /**
     * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 30dp at density 2.75 gives 82.5
        // + 0.5 = 83.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 sp 的单位 转成为 px(像素)
     */
    public static int sp2px(Context context, float spValue) {
        // scaledDensity also includes the user's font size setting, so the result follows
        // accessibility text scaling.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }
    private void initView() {
        //logo view
        mImgLogoView = new ImageView(mainActivity);
        RelativeLayout.LayoutParams logoViewLayoutParams = new RelativeLayout.LayoutParams(dip2px(mainActivity,48), dip2px(mainActivity,48));

        logoViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        logoViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        logoViewLayoutParams.topMargin = dip2px(mainActivity,2);
        logoViewLayoutParams.rightMargin = dip2px(mainActivity,2);

        logoViewLayoutParams.leftMargin = dip2px(mainActivity,2);
        logoViewLayoutParams.bottomMargin = dip2px(mainActivity,2);

        // The fixed IDs let sibling RelativeLayout rules refer to these views. Each setId has to
        // come before the getId calls in later rules, or those rules would capture an unset ID.
        mImgLogoView.setId(1000);
        mImgLogoView.setLayoutParams(logoViewLayoutParams);

        //download button
        mBtnDownload = new Button(mainActivity);
        // A 48x24dp button, aligned with the top of the logo and the right edge of the row.
        RelativeLayout.LayoutParams btnDownloadLayoutParams = new RelativeLayout.LayoutParams(dip2px(mainActivity,48), dip2px(mainActivity,24));
        btnDownloadLayoutParams.addRule(RelativeLayout.ALIGN_TOP, mImgLogoView.getId());
        btnDownloadLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        btnDownloadLayoutParams.leftMargin = dip2px(mainActivity,2);

        btnDownloadLayoutParams.rightMargin = dip2px(mainActivity,2);

        // Black at alpha 80 of 255, which gives a translucent dark background behind white text.
        mBtnDownload.setBackgroundColor(Color.argb(80, 0, 0, 0));
        mBtnDownload.setTextColor(Color.argb(255, 255, 255, 255));
        mBtnDownload.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mBtnDownload.setPadding(1, 1, 1, 1);
        mBtnDownload.setId(1001);
        mBtnDownload.setLayoutParams(btnDownloadLayoutParams);

        //title view
        mTextTitleView = new TextView(mainActivity);
        RelativeLayout.LayoutParams mTextTitleVLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mTextTitleVLayoutParams.addRule(RelativeLayout.ALIGN_TOP, mImgLogoView.getId());
        mTextTitleVLayoutParams.leftMargin = dip2px(mainActivity,3);
        mTextTitleVLayoutParams.addRule(RelativeLayout.LEFT_OF, mBtnDownload.getId());
        // With both LEFT_OF and RIGHT_OF set, the title is stretched between the logo and the
        // button and ellipsized on one line.
        mTextTitleVLayoutParams.addRule(RelativeLayout.RIGHT_OF, mImgLogoView.getId());
        mTextTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTextTitleView.setSingleLine(true);
        mTextTitleView.setTextColor(Color.argb(240, 0, 0, 0));
        mTextTitleView.setId(1002);
        mTextTitleView.setLayoutParams(mTextTitleVLayoutParams);

        //desc view
        mTextDescView = new TextView(mainActivity);
        RelativeLayout.LayoutParams mTextDescViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        mTextDescViewLayoutParams.leftMargin = dip2px(mainActivity,3);

        mTextDescViewLayoutParams.rightMargin = dip2px(mainActivity,3);

        // Setting BELOW the title and ALIGN_BOTTOM with the logo fits the description, at most two
        // lines, into the space left under the title.
        mTextDescViewLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mImgLogoView.getId());
        mTextDescViewLayoutParams.addRule(RelativeLayout.BELOW, mTextTitleView.getId());
        mTextDescViewLayoutParams.addRule(RelativeLayout.LEFT_OF, mBtnDownload.getId());
        mTextDescViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, mImgLogoView.getId());

        mTextDescView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mTextDescView.setEllipsize(TextUtils.TruncateAt.END);
        mTextDescView.setMaxLines(2);
        mTextDescView.setTextColor(Color.argb(160, 0, 0, 0));
        mTextDescView.setLayoutParams(mTextDescViewLayoutParams);

        mAdInfoContainer = new RelativeLayout(mainActivity);
        RelativeLayout.LayoutParams mAdInfoContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mAdInfoContainer.setLayoutParams(mAdInfoContainerLayoutParams);
        mAdInfoContainer.addView(mImgLogoView);
        mAdInfoContainer.addView(mBtnDownload);
        mAdInfoContainer.addView(mTextTitleView);
        mAdInfoContainer.addView(mTextDescView);

        mAdInfoContainer.setBackgroundColor(Color.argb(255,255,255,255));

        // The final tree is NativeAdContainer > white RelativeLayout > logo, button, title and
        // description; renderAdUi attaches it to rootLayout.
        mNativeContainer = new NativeAdContainer(mainActivity);
        RelativeLayout.LayoutParams mNativeContainerContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mNativeContainer.setLayoutParams(mNativeContainerContainerLayoutParams);
        mNativeContainer.addView(mAdInfoContainer);
        mAQuery = new AQuery(rootLayout);
    }

    private void initCloseBtn() {
        try {
            mImgCloseView = new ImageView(mainActivity);
            RelativeLayout.LayoutParams mImgCloseViewLayoutParams = new RelativeLayout.LayoutParams(dip2px(mainActivity,10), dip2px(mainActivity,10));
            // Looks up the raw resource "close_btn" by name. If it is missing, the lookup yields
            // 0, openRawResource throws and the catch logs it. The view created just above is then
            // left with no layout params or image, but renderAdUi still adds it.
            InputStream stream = mainActivity.getResources().openRawResource(mainActivity.getResources().getIdentifier("close_btn", "raw", mainActivity.getPackageName()));
            mImgCloseView.setLayoutParams(mImgCloseViewLayoutParams);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            mImgCloseView.setImageBitmap(bitmap);
            mImgCloseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close tap goes through AdHelper.HideBanner rather than calling Hide
                    // directly.
                    AdHelper.HideBanner();
                    Log.i(logTag,"广告被关闭");
                }});
            stream.close();
        }catch (Exception ex){
            Log.i(logTag,"读取图片失败");
            ex.printStackTrace();
        }
    }
    public static void updateAdAction(Button btn, NativeUnifiedADData data) {
        // Non-app ads always show the browse label.
        if (!data.isAppAd()){
            btn.setText("浏览");
            return;
        }
        // App ads map each status to a button label. Status 4 shows the download progress, so 37
        // becomes "37%". Any status not listed falls back to the browse label.
        switch (data.getAppStatus()) {
            case 0:
                btn.setText("下载");
                break;
            case 1:
                btn.setText("启动");
                break;
            case 2:
                btn.setText("更新");
                break;
            case 4:
                btn.setText(data.getProgress() + "%");
                break;
            case 8:
                btn.setText("安装");
                break;
            case 16:
                btn.setText("下载失败，重新下载");
                break;
            default:
                btn.setText("浏览");
                break;
        }
    }
}
