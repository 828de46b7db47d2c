package sdk.weibo;

import app.model2.PayInfo;

/**
 * <p>Description:微薄授权监听器</p>
 */
public interface WeiboAuthListener {
	// 授权成功
	void onComplete(Oauth2AccessToken mAccessToken);

	// 授权取消
	void onCancel();

	// 授权失败
	void onFailure(PayInfo e);
}
