/*
 * Connects a push channel's token registration, alias and tag results, and batch ids to the token
 * cache, status reports and background binding. Each instance owns one single-thread executor, so
 * all its queued work runs in submission order off the caller's thread. registerChannel reports
 * how the new token compares with the cached one and stores it. It then queues a bind that resyncs
 * registration when the cached channel or device token differ. setPlugin must be called first:
 * while plugin is null, registration is logged and dropped.
 */
package com.mob.pushsdk.plugins.channel;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.mob.pushsdk.MobPushCallback;
import com.mob.pushsdk.core.log.ConsoleLogger;
import com.mob.pushsdk.core.log.MobLogger;
import com.mob.pushsdk.core.task.RegistrationSync;
import com.mob.pushsdk.core.task.ResultCallback;
import com.mob.pushsdk.core.task.TaskExecutor;
import com.mob.pushsdk.core.task.ThreadHelper;
import com.mob.pushsdk.report.StatusReporter;
import com.mob.pushsdk.batch.PushBatchSender;
import com.mob.pushsdk.impl.PushCoreImpl;
import com.mob.pushsdk.utils.PushUtils;
import com.mob.pushsdk.plugins.PluginRegistry;
import com.mob.pushsdk.plugins.PushPlugin;
import com.mob.pushsdk.pushcache.PushCache;
import com.mob.tools.utils.Hashon;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 推送通道数据接收处理抽象类 */
public abstract class AbstractPushChannel {
	/**
	 * Shared by all instances; parses the cached channel-token JSON into a map.
	 */
	protected static final Hashon hashon = new Hashon();
	/**
	 * One worker thread per instance, so a bind, an operation result and a batch report from the
	 * same channel never overlap.
	 */
	protected ExecutorService executor;
	/**
	 * While null, registerChannel skips registration and buildParams leaves out the SDK version.
	 */
	protected PushPlugin plugin;

	public AbstractPushChannel() {
		executor = Executors.newSingleThreadExecutor();
	}

	/** 处理插件事件（必须重写该方法） */
	protected abstract void handleEvent(Context context, int eventId, Object eventObj);

	/** 处理来自通道端的数据（按需重写该方法） */
	protected void onChannelData(Object data) {}

	public void setPlugin(PushPlugin pushPlugin) {
		this.plugin = pushPlugin;
	}

	/** 注册通道 */
	protected void registerChannel(final String channel, final RegisterInfo info) {
		// A null or empty token is reported with status 3, and nothing is cached or bound.
		if (TextUtils.isEmpty(info.getToken())) {
			ConsoleLogger.getInstance().error("[" + channel + "] channel register failure.");
			StatusReporter.getInstance().report(info.getReportId(), 3,
					channel + ":token is Empty", info.getReportExtra(), buildParams(info));
			return;
		}
		// Passes only for a non-empty channel with both the registry's current plugin and this
		// plugin set. A primary plugin must also match the current plugin's name ignoring case:
		// "huawei" against "HUAWEI" passes, while "fcm" against "HUAWEI" is only logged.
		if (!TextUtils.isEmpty(channel) && !PushUtils.isNull(PluginRegistry.getInstance().getCurrentPlugin())
				&& !PushUtils.isNull(plugin) && !(plugin.isPrimary()
				&& !channel.equalsIgnoreCase(PluginRegistry.getInstance().getCurrentPlugin().getName()))) {
			// Kept final so the queued task knows whether it may overwrite the cached channel name
			// and device token.
			final boolean pluginFlag = plugin.isPrimary();
			if (!pluginFlag) {
				try {
					// Compares against the "fcm" entry of the cached map. It reports status 1 with
					// the old token when that differs and 2 when it matches or is empty. With no
					// cache at all it reports 1 with an empty old token. A parse failure is only
					// logged, and the token is still saved below.
					String json = PushCache.getChannelTokens();
					if (!TextUtils.isEmpty(json)) {
						HashMap<String, Object> cacheMap = hashon.fromJson(json);
						String cacheToken = String.valueOf(cacheMap.get("fcm"));
						if (!TextUtils.isEmpty(cacheToken) && !cacheToken.equals(info.getToken())) {
							String msg = "OldToken:" + cacheToken;
							StatusReporter.getInstance().report(info.getReportId(), 1, msg, info.getReportExtra(), buildParams(info));
						} else {
							StatusReporter.getInstance().report(info.getReportId(), 2, "", info.getReportExtra(), buildParams(info));
						}
					} else {
						StatusReporter.getInstance().report(info.getReportId(), 1, "OldToken:", info.getReportExtra(), buildParams(info));
					}
				} catch (Throwable t) {
					MobLogger.getInstance().error(t);
				}
				// Stored under the lower-cased channel name whatever the report outcome.
				PushCache.saveChannelToken(channel.toLowerCase(), info.getToken());
				// A non-primary channel only caches its token while no device token exists or
				// registration is running. The token waits in pendingToken and no bind task is
				// queued.
				if (TextUtils.isEmpty(PushCache.getDeviceToken()) || PushCoreImpl.isRegistering()) {
					PushCoreImpl.pendingToken = info.getToken();
					return;
				}
			} else {
				// The primary path compares against the cached device token instead, with the same
				// status codes.
				if (!TextUtils.isEmpty(PushCache.getDeviceToken())) {
					if (!PushCache.getDeviceToken().equals(info.getToken())) {
						String msg = "OldToken:" + PushCache.getDeviceToken();
						StatusReporter.getInstance().report(info.getReportId(), 1, msg, info.getReportExtra(), buildParams(info));
					} else {
						StatusReporter.getInstance().report(info.getReportId(), 2, "", info.getReportExtra(), buildParams(info));
					}
				} else {
					StatusReporter.getInstance().report(info.getReportId(), 1, "OldToken:", info.getReportExtra(), buildParams(info));
				}
				PluginRegistry.getInstance().updateToken(channel, info.getToken());
			}

			// Reached by a primary channel, or by a non-primary one once a device token exists and
			// registration is idle.
			executor.execute(new TaskExecutor.SafeTask() {
				@Override
				public void safeRun() {
					try {
						MobLogger.getInstance().debug("TelnoMex bindPlugin:" + info.getToken());
						PushCoreImpl.bindPlugin(channel, info.getToken());

						String cacheName = PushCache.getChannelName();
						String cacheToken = PushCache.getDeviceToken();
						// Same channel and token means nothing changed, so no resync. Only a
						// primary plugin overwrites the cache, so a non-primary channel resyncs
						// again on every registration.
						if (channel.equals(cacheName) && info.getToken().equals(cacheToken)) {
							// 旧的DeviceToken和推送通道
							MobLogger.getInstance().info("TelnoMex bindPlugin SameToken");
						} else {
							MobLogger.getInstance().debug("TelnoMex bindPlugin refresh new DeviceToken:" + info.getToken());
							MobLogger.getInstance().debug("TelnoMex bindPlugin refresh old DeviceToken:" + cacheToken);
							if (pluginFlag) {
								PushCache.setChannelName(channel);
								PushCache.setDeviceToken(info.getToken());
							}
							RegistrationSync.sync((MobPushCallback) null);
						}
					} catch (Throwable e) {
						MobLogger.getInstance().error(e);
					}

					// Logged even when the bind threw, because the catch above swallows the error.
					ConsoleLogger.getInstance().info("[" + channel + "] channel register successful.");
				}
			});
		} else {
			MobLogger.getInstance().debug(channel + " not From MobPlugins");
		}

	}

	/** 处理别名和标签操作回调信息 */
	public void handleOperationResult(final Bundle result) {
		// Any operation other than "alias" is treated as a tag result, with "extra" cast to a
		// string list.
		executor.execute(new TaskExecutor.SafeTask() {
			@Override
			public void safeRun() {
				boolean succeed = result.getBoolean("result");
				String operation = result.getString("operation");
				if ("alias".equals(operation)) {
					AliasManager.getInstance().onResult(succeed, null);
				} else {
					List<String> mTags = (List<String>) result.getSerializable("extra");
					TagManager.getInstance().onResult(succeed, mTags);
				}
			}
		});
	}

	/** 上报推送 batchId */
	public void reportBatchId(final String batchId) {
		executor.execute(new TaskExecutor.SafeTask() {
			@Override
			public void safeRun() {
				// The batch id is sent only after a non-empty registration id arrives; a null
				// result becomes "" and nothing is sent.
				ThreadHelper.fetchRegistrationId(new ResultCallback() {
					@Override
					protected void onResult(Object obj) {
						String extras = obj == null ? "" : (String) obj;
						if(!TextUtils.isEmpty(extras)){
							MobLogger.getInstance().debug("TelnoMex-HUAWEI batchId:" + batchId);
							PushBatchSender.getInstance().sendBatchIds(new String[]{batchId}, extras, null);
						}
					}
				});
			}
		});
	}

	/**
	 * Uses the channel stored in info, lower-cased, rather than the registerChannel argument.
	 */
	private HashMap<String, Object> buildParams(RegisterInfo info) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("channel", info.getChannel().toLowerCase());
		map.put("devicetoken", info.getToken());
		if (PushUtils.isNotNull(plugin)) {
			map.put("nxSdkver", plugin.getSdkVersion());
		}
		return map;
	}
}
