/*
 * Builds a native banner at the bottom centre of the Unity activity and keeps it supplied with
 * ads. The constructor is reached through Init and runs on the UI thread. It creates the layout,
 * requests one ad, and then reloads one every 30 seconds on a Timer thread. onADLoaded swaps in
 * the new ad data, destroys the old one, and re-renders only if a banner was on screen. Show and
 * Hide, also reached through the static ShowBanner and HideBanner, toggle isShow and rebuild or
 * empty rootLayout on the UI thread. renderAdUi fills the views that initView builds once.
 */
package com.obriren.android.virgo;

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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class NativeBannerHandler implements NativeADUnifiedListener {
    private static final String logTag = "fenleren.unityplugin";
    /**
     * Set only by Init. ShowBanner, HideBanner and GetInstance read it without a null check, so
     * Init must be called before any of them.
     */
    private volatile static NativeBannerHandler handler;


    /**
     * True while the banner is meant to be visible; Show renders only when it is false.
     */
    private boolean isShow = false;

    private NativeUnifiedAD nativeBanner;
    /**
     * Current ad; it stays null until the first onADLoaded, and renderAdUi draws nothing while it
     * is null.
     */
    private NativeUnifiedADData nativeBannerData;

    private Activity mainActivity = UnityPlayerActivity.my;
    private FrameLayout rootLayout; //主推广告的父容器
    private RelativeLayout mAdInfoContainer;
    private NativeAdContainer mNativeContainer;
    private AQuery mAQuery;
    private ImageView mImgLogoView;
    private TextView mTextTitleView;
    private Button mBtnDownload;
    private TextView mTextDescView;
    private ImageView mImgCloseView;

    public static void ShowBanner() {
        handler.Show();
    }

    public static void HideBanner() {
        handler.Hide();
    }

    /**
     * Views and the SDK object are created inside runOnUiThread. When this is constructed off the
     * UI thread, fields such as rootLayout and nativeBanner stay null until that runnable has run,
     * even after the constructor returns.
     */
    public NativeBannerHandler(final String nativeBannerPosID) {
        final NativeADUnifiedListener listener = this;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams bannerLparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                bannerLparams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                // 25 dp side margins; at density 2.0, dip2px gives 25 * 2 + 0.5 = 50.5, truncated
                // to 50 px on each side.
                bannerLparams.setMargins(dip2px(mainActivity, 25), 0, dip2px(mainActivity, 25), 0);
                rootLayout = new FrameLayout(mainActivity);
                // addContentView lays rootLayout over the existing content instead of replacing
                // it, so the banner floats at the bottom above the Unity view.
                mainActivity.addContentView(rootLayout, bannerLparams);

                //初始化样式
                initView();
                // Runs after initView, whose AQuery needs rootLayout to exist already. The close
                // image is built separately, so a failure to read its resource leaves the rest of
                // the banner usable.
                initCloseBtn();

                nativeBanner = new NativeUnifiedAD(mainActivity, nativeBannerPosID, listener);
                // First request, for a single ad; the result arrives through onADLoaded or onNoAD.
                nativeBanner.loadData(1);

                //30秒循环广告
                Timer timer = new Timer();
                // The task runs on the Timer's own thread, not the UI thread. The try/catch stops
                // an exception from ending that thread and with it all later reloads.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            nativeBanner.loadData(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000 * 30, 1000 * 30);
            }
        });
    }

    public static void Init(String BANNER_AD_POS_ID) {
        // Only the first call creates the handler; later calls are ignored, whatever position ID
        // they pass.
        if (handler == null) {
            synchronized (NativeBannerHandler.class) {
                handler = new NativeBannerHandler(BANNER_AD_POS_ID);
            }
        }
    }

    public static NativeBannerHandler GetInstance() {
        return handler;
    }

    /**
     * isShow keeps repeated calls from rendering again. Hide and each new load into a hidden
     * banner reset it, so the next Show renders the current ad.
     */
    public void Show() {
        if (!isShow) {
            isShow = true;
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    renderAdUi();
                }
            });
        }
    }

    public void Hide() {
        // The views are removed on the UI thread, but isShow is cleared right away on the calling
        // thread. A Show issued just after Hide therefore queues a render that runs after the
        // removal.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rootLayout != null) {
                    rootLayout.removeAllViews();
                }
            }
        });
        isShow = false;
    }

    private void renderAdUi() {
        try {
            // With no ad data or no layout yet, the call quietly draws nothing.
            if (nativeBannerData != null && rootLayout != null) {
                // Clearing first lets the same container and close image be added again on every
                // render, because adding a view that already has a parent throws.
                rootLayout.removeAllViews();
                List<View> clickableViews = new ArrayList<View>();
                // AQuery fetches the icon by URL in the background, so the icon can appear after
                // the text.
                mAQuery.id(mImgLogoView).image(nativeBannerData.getIconUrl(), false, true);
                mAQuery.id(mTextTitleView).text(nativeBannerData.getTitle());
                mAQuery.id(mTextDescView).text(nativeBannerData.getDesc());

                rootLayout.addView(mNativeContainer);
                rootLayout.addView(mImgCloseView);
                clickableViews.add(mBtnDownload);
                // Only the download button is passed in the clickable list for this ad.
                nativeBannerData.bindAdToView(mainActivity, mNativeContainer, null, clickableViews);
                // Sets the button label from the ad's current state; onADStatusChanged repeats
                // this whenever that state changes.
                updateAdAction(mBtnDownload, nativeBannerData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onADLoaded(List<NativeUnifiedADData> list) {
        Log.i(logTag, "原生广告加载成功");
        // The previous ad is destroyed before it is replaced on each reload. A banner on screen
        // shows that ad, so it renders the new one at once.
        boolean shown = isShow && nativeBannerData != null;
        if (nativeBannerData != null) {
            nativeBannerData.destroy();
        }
        // Only the first element is used, matching the request for one ad; an empty list would
        // throw IndexOutOfBoundsException here.
        nativeBannerData = list.get(0);

        nativeBannerData.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
                Log.i(logTag, "原生广告onADExposed");
            }

            @Override
            public void onADClicked() {
                Log.i(logTag, "原生广告被点击");
            }

            @Override
            public void onADError(AdError adError) {
                Log.i(logTag, "原生广告错误信息:" + adError.getErrorMsg() + ";错误代码:" + adError.getErrorCode());
            }

            @Override
            public void onADStatusChanged() {
                // Reads the field rather than the item loaded here, so after later reloads the
                // label follows the newest ad.
                updateAdAction(mBtnDownload, nativeBannerData);
            }
        });

        // A load into a hidden banner does not render; it only lets the next Show render the new
        // data.
        isShow = false;
        // Example with the banner visible: shown is true, isShow drops to false, and Show sets it
        // back and queues a render of the new data. With the banner hidden, shown is false and
        // nothing is drawn.
        if (shown) {
            Show();
        }
    }

    static public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 25 dp at density 1.5 gives
        // 37.5 + 0.5 = 38 px.
        return (int) (dpValue * scale + 0.5f);
    }

    static public int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // Same rounding, but with scaledDensity, which also follows the user's font-size setting.
        return (int) (spValue * fontScale + 0.5f);
    }

    public static void updateAdAction(Button button, NativeUnifiedADData mAdData) {
        // Each known app status maps to a fixed label. Status 4 shows the progress number, so a
        // progress of 37 reads "37%". Non-app ads and any unlisted status get the same label as
        // the default case.
        if (mAdData.isAppAd()) {
            switch (mAdData.getAppStatus()) {
                case 0:
                    button.setText("下载");
                    break;
                case 1:
                    button.setText("启动");
                    break;
                case 2:
                    button.setText("更新");
                    break;
                case 4:
                    button.setText(mAdData.getProgress() + "%");
                    break;
                case 8:
                    button.setText("安装");
                    break;
                case 16:
                    button.setText("下载失败，重新下载");
                    break;
                default:
                    button.setText("浏览");
                    break;
            }
        } else {
            button.setText("浏览");
        }
    }

    @Override
    public void onNoAD(AdError error) {
        Log.i(logTag, "原生广告错误信息:" + error.getErrorMsg() + ";错误代码:" + error.getErrorCode());
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases the current ad's resources when this object is finalized.
        if (nativeBannerData != null) {
            nativeBannerData.destroy();
        }
    }

    private void initView() {
        // 48 dp square icon; its ID is the anchor that the other views' layout rules point to.
        int w = dip2px(mainActivity, 48);
        int h = dip2px(mainActivity, 48);


        mImgLogoView = new ImageView(mainActivity);
        RelativeLayout.LayoutParams ilParams = new RelativeLayout.LayoutParams(w, h);
        ilParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        ilParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        ilParams.topMargin = dip2px(mainActivity, 2);
        ilParams.rightMargin = dip2px(mainActivity, 2);
        ilParams.leftMargin = dip2px(mainActivity, 2);
        ilParams.bottomMargin = dip2px(mainActivity, 2);
        // Fixed IDs 1000 to 1002 exist only so that the RelativeLayout rules below can refer to
        // these views, so they must stay distinct inside mAdInfoContainer.
        mImgLogoView.setId(1000);
        mImgLogoView.setLayoutParams(ilParams);

        mBtnDownload = new Button(mainActivity);
        RelativeLayout.LayoutParams dlParams = new RelativeLayout.LayoutParams(dip2px(mainActivity, 48), dip2px(mainActivity, 24));
        // Button sits at the top right, level with the icon's top edge, in translucent black with
        // white 12 sp text.
        dlParams.addRule(RelativeLayout.ALIGN_TOP, mImgLogoView.getId());
        dlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        dlParams.leftMargin = dip2px(mainActivity, 2);
        dlParams.rightMargin = dip2px(mainActivity, 2);
        mBtnDownload.setBackgroundColor(Color.argb(80, 0, 0, 0));
        mBtnDownload.setTextColor(Color.argb(255, 255, 255, 255));
        mBtnDownload.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mBtnDownload.setPadding(1, 1, 1, 1);
        mBtnDownload.setId(1001);
        mBtnDownload.setLayoutParams(dlParams);

        mTextTitleView = new TextView(mainActivity);
        RelativeLayout.LayoutParams titleDlayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleDlayout.addRule(RelativeLayout.ALIGN_TOP, mImgLogoView.getId());
        titleDlayout.leftMargin = dip2px(mainActivity, 3);
        // Title spans the space between the icon and the button and is cut with an ellipsis on one
        // line.
        titleDlayout.addRule(RelativeLayout.LEFT_OF, mBtnDownload.getId());
        titleDlayout.addRule(RelativeLayout.RIGHT_OF, mImgLogoView.getId());
        mTextTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTextTitleView.setSingleLine(true);
        mTextTitleView.setTextColor(Color.argb(240, 0, 0, 0));
        mTextTitleView.setId(1002);
        mTextTitleView.setLayoutParams(titleDlayout);

        mTextDescView = new TextView(mainActivity);
        RelativeLayout.LayoutParams textDlayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textDlayout.leftMargin = dip2px(mainActivity, 3);
        textDlayout.rightMargin = dip2px(mainActivity, 3);
        // Description sits under the title, down to the icon's bottom edge, limited to two
        // ellipsized lines.
        textDlayout.addRule(RelativeLayout.ALIGN_BOTTOM, mImgLogoView.getId());
        textDlayout.addRule(RelativeLayout.BELOW, mTextTitleView.getId());
        textDlayout.addRule(RelativeLayout.LEFT_OF, mBtnDownload.getId());
        textDlayout.addRule(RelativeLayout.RIGHT_OF, mImgLogoView.getId());
        mTextDescView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mTextDescView.setEllipsize(TextUtils.TruncateAt.END);
        mTextDescView.setMaxLines(2);
        mTextDescView.setTextColor(Color.argb(160, 0, 0, 0));
        mTextDescView.setLayoutParams(textDlayout);

        // Nesting: rootLayout gets mNativeContainer, which holds this white RelativeLayout with
        // the four views. renderAdUi adds the container and the close image to rootLayout.
        mAdInfoContainer = new RelativeLayout(mainActivity);
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        mAdInfoContainer.setLayoutParams(adParams);

        mAdInfoContainer.addView(mImgLogoView);
        mAdInfoContainer.addView(mBtnDownload);
        mAdInfoContainer.addView(mTextTitleView);
        mAdInfoContainer.addView(mTextDescView);
        mAdInfoContainer.setBackgroundColor(Color.argb(255, 255, 255, 255));

        mNativeContainer = new NativeAdContainer(mainActivity);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        mNativeContainer.setLayoutParams(containerParams);
        mNativeContainer.addView(mAdInfoContainer);

        // Bound to rootLayout, so this line relies on the constructor having created rootLayout
        // first.
        mAQuery = new AQuery(rootLayout);
    }

    //加载关闭按钮图片
    private void initCloseBtn() {
        try {
            mImgCloseView = new ImageView(mainActivity);
            RelativeLayout.LayoutParams iclParams = new RelativeLayout.LayoutParams(dip2px(mainActivity, 8),
                    dip2px(mainActivity, 8));
            // The image is looked up by the name close_btn. If no such raw resource exists,
            // getIdentifier returns 0 and openRawResource throws. The catch then leaves
            // mImgCloseView without layout parameters, image or click handler.
            InputStream is = mainActivity.getResources().openRawResource(mainActivity.getResources().getIdentifier("close_btn", "raw", mainActivity.getPackageName()));
            mImgCloseView.setLayoutParams(iclParams);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            mImgCloseView.setImageBitmap(bitmap);
            mImgCloseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(logTag, "广告被关闭");
                    // Closing only hides the banner; the reload timer keeps running, and a later
                    // Show displays the newest ad.
                    Hide();
                }
            });
            is.close();
        } catch (Exception e) {
            Log.i(logTag, "读取图片失败");
            e.printStackTrace();
        }
    }

}
