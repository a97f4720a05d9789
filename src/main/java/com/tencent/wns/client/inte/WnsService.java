package com.tencent.wns.client.inte;

import android.app.Application;

import java.net.MalformedURLException;
import java.net.URL;

public interface WnsService {
	
	/**
	 * 推送通知的类型
	 * @hide
	 *
	 */
	public static enum PushTokenType {
		/**
		 * The numeric values are fixed and returned by getValue; reordering constants does not
		 * change them.
		 */
		Xiaomi(0),
		Huawei(1);
		
		public final int getValue(){
			return type;
		}
		
		/**
		 * Prints the number only, e.g. Huawei gives "type:1".
		 */
		public final String toString() {
			return "type:" + type;
		}
		
		int type ; 
		
		private PushTokenType(int type){
			this.type = type;
		}
	};
	
	/**
	 * 事件的类型
	 * @hide
	 *
	 */
	public static interface WnsEvent{
		
	};
	
	/**
	 * WNSSDK状态
	 * @hide
	 *
	 */
	public static enum WnsSDKStatus{
		/**
		 * 未连接
		 */
		Disconnected("Disconnected"),
		/**
		 * 等待认证wifi门户
		 */
		NeedAuthWifi("NeedAuthWifi"),
		
		/**
		 * 连接中
		 */
		Connecting("Connecting"),
		
		/**
		 * 已连接
		 */
		Connected("Connected");
		
		/**
		 * Display text passed per constant; toString returns it, not the enum name.
		 */
		private String name;
		
		private WnsSDKStatus(String name){
			this.name = name;
		}
		
		public final String toString() {
			return this.name;
			
		}
		
	};
	
	/**
	 * WnsSDK状态监听器
	 * @hide
	 *
	 */
	public static interface StatusListener{
	
		/**
		 * Receives both the previous and the new state, so listeners can act on transitions.
		 */
		void onStatusChanged(WnsSDKStatus oldStatus,WnsSDKStatus newStatus);
	};
	
	/**
	 * 初始化sdk
	 * @param app
	 * @param cfg
	 */
	void init(Application app, final AppInfo cfg);
	
	/**
	 * 发送数据包
	 * @param cmd
	 * @param appid
	 * @param data
	 * @param timeoutMs
	 * @param listener
	 */
	 int sendData(String cmd, int appid, byte[] data, int timeoutMs, WnsListeners.DataListener listener);
	
	/**
	 * 注册推送监听器
	 * @param cmd
	 * @param listener
	 */
	 void registerPushListener(String cmd, WnsListeners.PushListener listener);
	
	/**
	 * 注册认证监听器
	 * @param cmd
	 * @param listener
	 */
	 void registerAuthListener(String cmd, WnsListeners.AuthListener listener);
	
	/**
	 * 返回WNS的sessionID
	 * @return
	 */
	 long getSessionId();
	
	/**
	 * 设置后台模式
	 * @param isBackground
	 */
	 void setBackgroundMode(boolean isBackground);
	
	/**
	 * 解析Url
	 * @param url
	 * @return
	 * @throws MalformedURLException
	 */
	 URL resolveUrl(String url) throws MalformedURLException;
	
	/**
	 * 设置网络的类型
	 * @param type
	 */
	 void setNetworkType(int type);
	
	/**
	 * 添加WNS服务状态监听器
	 * @param listener
	 */
	 void addStatusListener(WnsService.StatusListener listener);
	
	
}
