/*
 * Shares text, images and web pages to Sina Weibo through the Weibo SDK, as the platform handler
 * registered under the name "SINA". initAppKey() must run before authorize(), and authorize() must
 * run before any share, because it creates sinaApi. Without sinaApi every share is reported as
 * "not installed". Each share method validates its parameters, builds a WeiboMultiMessage (on a
 * worker thread for image and web-page shares) and hands it to sendToSina, which switches to the
 * main thread. The SDK's result arrives through onActivityResult, which makes it call back
 * onComplete, onCancel or onError, and these report 200, 201 or 202 to the share listener.
 */
package app.share.sina;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.base.socializelib.config.SocializeConfig;
import com.base.socializelib.interfcace.ShareLisener;
import com.base.socializelib.share.shareparam.BaseShareParam;
import com.base.socializelib.share.shareparam.ShareImage;
import com.base.socializelib.share.shareparam.ShareParamImage;
import com.base.socializelib.share.shareparam.ShareParamText;
import com.base.socializelib.share.shareparam.ShareParamWebPage;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;

import o8.ResourceUtil;
import sharebase.BaseShareHandler;
import shareutil.ImageUtil;

import java.io.File;
import java.util.Map;

public class SinaShare extends BaseShareHandler implements WbShareCallback{
	
	private String appKey;
	public IWBAPI sinaApi;
	
	public SinaShare(Activity activity,SocializeConfig socializeConfig) {
		super(activity,socializeConfig);
	}
	
	/**
	 * Fails with code 202 and the invalid-parameter message when the content is null or empty; a
	 * missing listener only suppresses the report, not the rejection.
	 */
	private boolean checkTextParam(BaseShareParam param){
		if(TextUtils.isEmpty(param.getContent())){
			if(getShareListener() != null){
				String message = getContext().getString(ResourceUtil.getStringId(getContext(), "share_sdk_invalidParam"));
				getShareListener().onFailure("SINA", 202, message);
			}
			return false;
		}
		return true;
	}
	/**
	 * Rejects a null image, and a local image whose path is empty or whose file does not exist;
	 * remote images pass without any check.
	 */
	private boolean checkImageParam(ShareImage image){
		if(image == null){
			if(getShareListener() != null){
				String message = getContext().getString(ResourceUtil.getStringId(getContext(), "share_sdk_invalidParam"));
				getShareListener().onFailure("SINA", 202, message);
			}
			return false;
		}
		if(image.isLocalImage() && (TextUtils.isEmpty(image.getLocalPath()) || !new File(image.getLocalPath()).exists())){
			if(getShareListener() != null){
				String message = getContext().getString(ResourceUtil.getStringId(getContext(), "share_sdk_invalidParam"));
				getShareListener().onFailure("SINA", 202, message);
			}
			return false;
		}
		return true;
	}
	/**
	 * A null image yields an empty ImageObject rather than null.
	 */
	private ImageObject getImageParam(ShareImage image){
		ImageObject imageParam = new ImageObject();
		if(image == null){
			return imageParam;
		}
		if(image.isLocalImage()){
			// newer Android versions get the image as bytes instead of a file path
			if(Build.VERSION.SDK_INT > 29){
				imageParam.imageData = ImageUtil.compressImage(getContext(), Uri.fromFile(image.getLocalFile()), 524288, true);
			}else{
				imageParam.imagePath = image.getLocalPath();
			}
		}else{
			// A non-local image is converted to bytes here, which runs on the worker thread set up
			// by the callers.
			imageParam.imageData = BackHandler.toBytes(image);
		}
		return imageParam;
	}
	/**
	 * When a target URL is present it is appended to the content after a space, so content "Hello"
	 * and URL U give the text "Hello U"; actionUrl is set even when the URL is empty.
	 */
	private TextObject getTextParam(BaseShareParam param){
		TextObject parcel = new TextObject();
		if(param != null){
			parcel.title = param.getTitle();
			parcel.text = param.getContent();
			String targetUrl = param.getTargetUrl();
			if(!TextUtils.isEmpty(targetUrl)){
				parcel.text = String.format("%s %s", parcel.text,targetUrl);
			}
			parcel.actionUrl = targetUrl;
		}
		return parcel;
	}
	
	/**
	 * Sending is deferred 300 ms on the main thread, and sinaApi is checked again at that moment
	 * because release() may have cleared it in between.
	 */
	private void sendToSina(final WeiboMultiMessage request){
		runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				// A null sinaApi also lands here, so the user sees the not-installed toast and the
				// listener gets 202.
				if(!isSinaInstalled()){
					final String message = getContext().getString(ResourceUtil.getStringId(getContext(), "share_sdk_not_install"));
					Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
					ShareLisener listener = getShareListener();
					if(listener == null)
						return;
					listener.onFailure("SINA", 202, message);
				}else{
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if(sinaApi != null)
								sinaApi.shareMessage(getContext(), request, false);
						}
					}, 300);
				}
				
			}
		});
		
	}

	@Override
	public void initAppKey() {
		// appKey stays null when the config has no "SINA" entry, and it is then passed that way to
		// AuthInfo in authorize().
		Map ext = config.getPlatformConfig().getPlatformDevInfo("SINA");
		if(ext != null)
			appKey = (String) ext.get("app_key");
	}
	@Override
	public void authorize() {
		// Registering the app is what makes sinaApi non-null; until then isSinaInstalled() returns
		// false and no message is sent.
		AuthInfo authInfo = new AuthInfo(getContext(), appKey,
				"https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		sinaApi = WBAPIFactory.createWBAPI(getContext());
		sinaApi.registerApp(getContext(), authInfo);
	}

	public boolean isSinaInstalled() {
		if (sinaApi != null) {
			return sinaApi.isWBAppInstalled();
		}
		return false;
	}

	@Override
	protected void shareImage(ShareParamImage param) {
		// Empty content chooses the image-only path, so no text object is attached.
		if(TextUtils.isEmpty(param.getContent())){
			shareImageOnly(param);
		}else{
			shareImageAndText(param);
		}
		
	}
	
	protected void shareImageOnly(final ShareParamImage param){
		if(!checkImageParam(param.getImage()))
			return;
		runOnWorkerThread(new Runnable() {
			
			@Override
			public void run() {
				WeiboMultiMessage request = new WeiboMultiMessage();
				request.imageObject = getImageParam(param.getImage());
				sendToSina(request);
			}
		});
	}
	
	protected void shareImageAndText(final ShareParamImage param){
		if(!checkImageParam(param.getImage()))
			return;
		if(!checkTextParam(param))
			return;
		runOnWorkerThread(new Runnable() {
			
			@Override
			public void run() {
				WeiboMultiMessage request = new WeiboMultiMessage();
				request.textObject = getTextParam(param);
				request.imageObject = getImageParam(param.getImage());
				sendToSina(request);				
			}
		});
	}
	
	@Override
	protected void shareText(final ShareParamText param) {
		if(!checkTextParam(param))
			return;
		WeiboMultiMessage request = new WeiboMultiMessage();
		request.textObject = getTextParam(param);
		sendToSina(request);
	}
	/**
	 * 分享网页<br> 
	 * 
	 * <p>新浪微博分享的内容依次为：文本 + 网页的缩略图 + url</p> 
	 */
	@Override
	protected void shareWebPage(final ShareParamWebPage param) {
		if(!checkTextParam(param))
			return;
		// A web page share also needs a non-empty target URL, checked after the content.
		if(TextUtils.isEmpty(param.getTargetUrl())){
			if(getShareListener() != null){
				String message = getContext().getString(ResourceUtil.getStringId(getContext(), "share_sdk_invalidParam"));
				getShareListener().onFailure("SINA", 202, message);
			}
			return;
		}
		runOnWorkerThread(new Runnable() {
			
			@Override
			public void run() {
				WeiboMultiMessage request = new WeiboMultiMessage();
				request.textObject = getTextParam(param);
				try {
					// The thumb is optional: a missing one, or a local one without its file, is left
					// out and reports nothing.
					ShareImage thumb = param.getThumb();
					if (thumb != null && !(thumb.isLocalImage() && (TextUtils.isEmpty(thumb.getLocalPath()) || !new File(thumb.getLocalPath()).exists())))
						request.imageObject = getImageParam(thumb);
				} catch (Exception e) {
					request.textObject = getTextParam(param);
				}
				
				sendToSina(request);	
			}
		});
		
	}

	@Override
	public void onCancel() {
		ShareLisener listener = getShareListener();
		if(listener == null)
			return;
		listener.onFailure("SINA", 201, "");
	}

	@Override
	public void onComplete() {
		ShareLisener listener = getShareListener();
		if(listener == null)
			return;
		listener.onSuccess("SINA", 200);
	}
	@Override
	public void onError(UiError errorInfo) {
		ShareLisener listener = getShareListener();
		if(listener == null)
			return;
		listener.onFailure("SINA", 202, "");
	}
	
	@Override
	public String getPlatformName() {
		return "SINA";
	}
	
	/**
	 * Passing the result intent to the SDK is what triggers onComplete, onCancel or onError on
	 * this handler.
	 */
	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data, ShareLisener listener) {
		super.onActivityResult(activity, requestCode, resultCode, data, listener);
		if(sinaApi != null){
			sinaApi.doResultIntent(data, this);
		}
		
	}
	@Override
	public void release() {
		super.release();
		// Clearing sinaApi makes later shares report "not installed" until authorize() runs again.
		sinaApi = null;
	}
	
}
