/*
 * Contract for picking server endpoints: the initial set, the next ones after a failure, saving a
 * working one, and when to refresh.
 */
package com.tencent.wns.session;

public abstract class ServerSelectorBase {
	
	public abstract boolean needRefresh();

	public abstract ServerProfile[] getServerProfiles(boolean isBackground);
	
	public abstract ServerProfile[] getNextServer(ServerProfile fail_profile,int reason);
	
	public abstract boolean saveRecentServer(ServerProfile profile);
}
