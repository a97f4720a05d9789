/*
 * Chooses the server endpoints to connect to and the order to try them in. It keeps a TCP list
 * (protocol 1) and an HTTP list (protocol 2), each built from carrier, mobile-redirect, default,
 * CDN and fallback hosts crossed with preferred and configured ports. getServerProfiles rebuilds
 * both lists and reloads the remembered servers when the access point or mobile local IP changes;
 * it returns either the remembered server alone or the first few entries of each list.
 * getNextServer then walks the same lists through the tcpIndex and httpIndex cursors after each
 * failure, so getServerProfiles must run first. saveRecentServer stores a working endpoint per
 * network key in RecentServerStore, and needRefresh reports whether the configured interval since
 * the stored timestamp has passed.
 */
package com.tencent.wns.session;

import com.tencent.base.os.Http;
import com.tencent.base.os.info.AccessPoint;
import com.tencent.base.os.info.DeviceInfo;
import com.tencent.base.os.info.NetworkInfo2;
import com.tencent.base.os.info.ServiceProvider;
import com.tencent.wns.config.ConfigDefaults;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.config.Operator;
import com.tencent.wns.config.RedirectInfo;
import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.network.DnsResolver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

public final class MultiServerManager extends ServerSelectorBase{

	/**
	 * Single shared instance, created by the first getInstance call.
	 */
	private static MultiServerManager instance = null;
	/**
	 * Ports every host is also tried on after its preferred ports; set by loadPortConfig, which
	 * falls back to 80, 443, 8080 and 14000.
	 */
	private int accPorts[] = null;

	/**
	 * Mobile local IP seen at the last check; a different value makes getServerProfiles reload the
	 * remembered servers.
	 */
	private String lastLocalIp = null;
	private int cdnPort = 80;
	/**
	 * Endpoints last saved as working, one for TCP and one for HTTP; loaded per network key by
	 * loadRecentServers and replaced by saveRecentServer.
	 */
	private ServerProfile recentTcpProfile = null;
	private ServerProfile recentHttpProfile = null;
	/**
	 * Timestamp stored with the remembered servers; needRefresh measures elapsed time from it.
	 */
	private long lastUpdateTime = 0L;

	/**
	 * Starts as the no-access-point name, so the first getServerProfiles call on a network with
	 * any other name loads the remembered servers and carrier entries.
	 */
	private String networkName = AccessPoint.NONE.getName();
	/**
	 * How many TCP and HTTP endpoints are handed out together in one batch; the constructor
	 * replaces these values with config values whose default argument is 0.
	 */
	private int tcpConnCount = 2, httpConnCount = 2;

	private String defaultIp = null;
	private List<RedirectInfo> carrierEntries = null;
	private List<RedirectInfo> fallbackEntries = null;
	private String defaultDomain = null;
	private List<ServerProfile> tcpProfiles = null;
	private List<ServerProfile> httpProfiles = null;

	/**
	 * Cursors to the next untried entry of tcpProfiles and httpProfiles; reset to 0 whenever a
	 * list is rebuilt.
	 */
	private int tcpIndex = 0, httpIndex = 0;
	/**
	 * Background flag of the last getServerProfiles call; while it is true, remembered servers are
	 * not given priority.
	 */
	private boolean isBackground = false;

	private MultiServerManager(){
		loadPortConfig();
		tcpConnCount = (int)ConfigManager.getInstance().listener.getValue("TcpParallelConnCount", 0L);
		httpConnCount = (int)ConfigManager.getInstance().listener.getValue("HttpParallelConnCount", 0L);

		tcpProfiles = new ArrayList<ServerProfile>();
		httpProfiles = new ArrayList<ServerProfile>();
		tcpIndex = httpIndex = 0;

		defaultIp = ConfigDefaults.getDefaultIp();
		loadCarrierEntries();
		defaultDomain = ConfigDefaults.getDefaultDomain();

		recentTcpProfile = recentHttpProfile = null;
		isBackground = false;
	}

	/**
	 * Synchronized so that concurrent first calls all get the same object.
	 */
	public static synchronized ServerSelectorBase getInstance(){
		if(instance == null){
			instance = new MultiServerManager();
		}
		return instance;
	}

	/**
	 * Expands the candidate hosts into server profiles: the preferred ports first,
	 * then the remaining acc ports of every distinct host.
	 */
	private void buildServerList(List<ServerProfile> profiles,List<ServerProfile> actuals, 
			int[] ports,boolean hasRecent, boolean isTcp){
		int start_idx = 0;
		Set<String> ips = new HashSet<String>();
		// Without a remembered server, the first candidate host gets both preferred ports at the
		// head of the list and is marked as seen, so the loop below starts at index 1.
		if (!hasRecent && !profiles.isEmpty()) {
			start_idx = 1;
			ServerProfile first = profiles.get(0);
			ips.add(first.getServerIP());
			for (int port : ports) {
				ServerProfile profile = new ServerProfile(first.getServerIP(), port,
						first.getProtocol(),first.getServerType());
				actuals.add(profile);
			}
		}

		List<ServerProfile> others = new ArrayList<ServerProfile>();
		int port_cursor = 0, i = start_idx;
		// Each later distinct host puts one preferred port straight into actuals when its index is
		// in the window, with port_cursor rotating which port is chosen. For TCP the window is the
		// next two hosts; for HTTP it is only the host at start_idx+3. The host's other preferred
		// ports wait in others, and hosts whose IP was already seen are skipped.
		while(i < profiles.size()){
			ServerProfile profile = profiles.get(i);
			if (ips.contains(profile.getServerIP())) {
				WnsLogger.debug("MutiServerManager","has repeat server profile : "+profile+", so jump over");
				i++;
				continue;
			}
			ips.add(profile.getServerIP());
			boolean buildDecoupled = false;
			for (int port : ports) {
				ServerProfile p = new ServerProfile(profile.getServerIP(), port,
						profile.getProtocol(),
						profile.getServerType());
				if(!buildDecoupled){
					// Example, TCP with no remembered server, hosts A, B, C and ports {443,
					// 14000}: A:443 and A:14000 come first. B takes ports[0 % 2] = 443 and C takes
					// ports[1 % 2] = 14000. The order is A:443, A:14000, B:443, C:14000, then
					// B:14000 and C:443 from others.
					if(isTcp ? i<start_idx+2 : i<start_idx+4 && i>start_idx+2){
						if(port == ports[port_cursor % (profiles.size() - 1)]) {
							actuals.add(p);
							port_cursor++;
							buildDecoupled = true;
							continue;
						}
					}
				}
				others.add(p);
			}
			i++;
		}
		// Deferred preferred-port entries follow all the entries placed directly.
		actuals.addAll(others);

		//build others as a haul accServer map
		ips.clear();
		// Every distinct host is then repeated on each acc port not among the preferred ports.
		// With the default accPorts and TCP ports {443, 14000}, that adds :80 and :8080 for each
		// host, in host order.
		for (ServerProfile profile : profiles) {
			if (!ips.contains(profile.getServerIP())) {
				ips.add(profile.getServerIP());
				for (int port : accPorts) {
					boolean flag = false;
					for (int p : ports) {
						if (port == p) flag = true;
					}
					if (!flag) {
						actuals.add(new ServerProfile(profile.getServerIP(), port, profile.getProtocol(),
								profile.getServerType()));
					}
				}
			}
		}
	}

	private void addTcpProfiles(List<ServerProfile> pOthrSrvProfiles){
		int[] param = {443,
				14000};
		// isBackground still holds the previous call's value here, because getServerProfiles
		// assigns it only after both lists are built.
		boolean pTcpRecentProfiles = !isBackground && this.recentTcpProfile!=null;
		buildServerList(pOthrSrvProfiles,this.tcpProfiles,param,pTcpRecentProfiles,true);
	}

	private void addHttpProfiles(List<ServerProfile> pOthrSrvProfiles){
		int[] param = {80, 
				8080};
		// Same rule as addTcpProfiles, using the remembered HTTP endpoint.
		boolean pTcpRecentProfiles = !isBackground && this.recentHttpProfile!=null;
		buildServerList(pOthrSrvProfiles,this.httpProfiles,param,pTcpRecentProfiles,false);
	}

	private void rebuildHttpProfiles(){
		// Mirrors the TCP build in getServerProfiles with protocol 2, so the HTTP list gets the
		// same hosts in the same order.
		this.httpProfiles.clear();
     	this.httpIndex = 0;

     	List<ServerProfile> serverProfiles = new ArrayList<ServerProfile>();
     	// On the three listed carriers every carrier entry becomes a candidate on port 80. On
     	// other providers only a mobile network adds the configured mobile redirect, if one
     	// exists.
     	if ((NetworkInfo2.getProvider().getName() == ServiceProvider.CHINA_MOBILE.getName()) ||
     			(NetworkInfo2.getProvider().getName() == ServiceProvider.CHINA_UNICOM.getName()) ||
     			(NetworkInfo2.getProvider().getName() == ServiceProvider.CHINA_TELECOM.getName())) {
     		for(RedirectInfo info : carrierEntries){
     			serverProfiles.add(new ServerProfile(info.host,80,
						2,1));
     		}
     	}else{
     		if(NetworkInfo2.isMobile()){
     			RedirectInfo info = ConfigManager.getInstance().mapSink.getMobileRedirect();
     			if(info!=null){
     				serverProfiles.add(new ServerProfile(info.host, info.port, 
     						2,1));
     			}
     		}
     	}
		// The default IP and the fallback hosts are always added; the default domain on cdnPort is
		// added only on mobile.
		serverProfiles.add(new ServerProfile(this.defaultIp,80,
				2,4));
		if(NetworkInfo2.isMobile()){
			serverProfiles.add(new ServerProfile(this.defaultDomain, this.cdnPort,
					2,6));
		}

     	for (RedirectInfo info : fallbackEntries) {
     		serverProfiles.add(new ServerProfile(info.host,80,
     				2,
     				5));
		}

     	addHttpProfiles(serverProfiles);
	}

	private void removeRecentProfiles(){
		int i = 0;
		// Drops the first list entry equal to a remembered endpoint, so after getServerProfiles
		// returns that endpoint on its own, getNextServer doesn't hand it out again.
		if(recentTcpProfile != null && recentTcpProfile.getProtocol() == 1){
			for(i = 0;i<tcpProfiles.size();i++){
				if(recentTcpProfile.equals(tcpProfiles.get(i))){
					tcpProfiles.remove(i);
					break;
				}
			}
		}
		if(recentHttpProfile != null && recentHttpProfile.getProtocol() == 2){
			for(i = 0;i<httpProfiles.size();i++){
				if(recentHttpProfile.equals(httpProfiles.get(i))){
					httpProfiles.remove(i);
					break;
				}
			}
		}
	}

	private void loadCarrierEntries() {
    	List<RedirectInfo> entries = ConfigManager.getInstance().mapSink.getCarrierRedirects();
		// Falls back to a single default-domain entry when config has no carrier redirects, and
		// fallback redirects are handled the same way below, so both lists are non-empty
		// afterwards.
		if (!entries.isEmpty()) {
			carrierEntries = entries;
		} else {
			carrierEntries = new ArrayList<RedirectInfo>();
			carrierEntries.add(new RedirectInfo(ConfigDefaults.getDefaultDomain(), 
					1, Operator.CMCT.operatorCode()));
		}

    	entries = ConfigManager.getInstance().mapSink.getFallbackRedirects();
    	if(!entries.isEmpty()){
    		fallbackEntries = entries;
    	}else{
    		fallbackEntries = new ArrayList<RedirectInfo>();
    		fallbackEntries.add(new RedirectInfo(ConfigDefaults.getDefaultDomain(), 
    				0, Operator.CMCT.operatorCode()));
    	}
    }
	
	@Override
	public final ServerProfile[] getServerProfiles(boolean isBackground) {
		String name = NetworkInfo2.getAccessPointName();
    	// An access-point name change counts as a new network, so remembered servers and carrier
    	// entries are reloaded for it.
    	if(!this.networkName.equalsIgnoreCase(name)){
    		this.networkName = name;
    		this.loadRecentServers();
    		this.loadCarrierEntries();
    	}else{
    		// On the same mobile access point a new local IP also counts as a change, since
    		// getNetworkKey uses the local IP as the mobile key.
    		if(NetworkInfo2.isMobile()){
    			String ip = DeviceInfo.getLocalIp();
    			if(ip!=null && !ip.equals(this.lastLocalIp)){
    				this.lastLocalIp = DeviceInfo.getLocalIp();
    				this.loadRecentServers();
    				this.loadCarrierEntries();
    			}
    		}
    	}
    	
		// Ports are re-read on every call, so accPort and CdnPort changes take effect at the next
		// rebuild.
		this.loadPortConfig();
	
		// The TCP list is rebuilt from scratch and its cursor reset; hosts are gathered in the
		// same order as in rebuildHttpProfiles, with protocol 1.
		this.tcpProfiles.clear();
     	this.tcpIndex = 0;

     	List<ServerProfile> serverProfiles = new ArrayList<ServerProfile>();
     	if ((NetworkInfo2.getProvider().getName() == ServiceProvider.CHINA_MOBILE.getName()) ||
     			(NetworkInfo2.getProvider().getName() == ServiceProvider.CHINA_UNICOM.getName()) ||
     			(NetworkInfo2.getProvider().getName() == ServiceProvider.CHINA_TELECOM.getName())) {
     		for(RedirectInfo info : carrierEntries){
     			serverProfiles.add(new ServerProfile(info.host,80,
						1,1));
     		}
     	}else{
     		if(NetworkInfo2.isMobile()){
     			RedirectInfo info = ConfigManager.getInstance().mapSink.getMobileRedirect();
     			if(info!=null){
     				serverProfiles.add(new ServerProfile(info.host, info.port, 
     						1,1));
     			}
     		}
     	}
		serverProfiles.add(new ServerProfile(this.defaultIp,80,
				1,4));
		if(NetworkInfo2.isMobile()){
			serverProfiles.add(new ServerProfile(this.defaultDomain, this.cdnPort,
					1,6));
		}

     	for (RedirectInfo info : fallbackEntries) {
     		serverProfiles.add(new ServerProfile(info.host,80,
     				1,
     				5));
		}

     	this.addTcpProfiles(serverProfiles);
     	this.rebuildHttpProfiles();

     	// Read later by saveRecentServer and by the next rebuild's addTcpProfiles and
     	// addHttpProfiles.
     	this.isBackground = isBackground;
     	
     	ServerProfile[] profiles = null;

		// In the foreground a remembered endpoint is tried on its own, TCP before HTTP; removing
		// it from the lists first keeps later failover from repeating it.
		if(this.isBackground==false){
			this.removeRecentProfiles();
			if(recentTcpProfile!=null){
				profiles = new ServerProfile[1];
				profiles[0] = this.recentTcpProfile;
				WnsLogger.info("MutiServerManager","reset isBackGroud = "+isBackground+",has recently tcp server"+profiles[0]);
			}else if(recentHttpProfile!=null){
				profiles = new ServerProfile[1];
				profiles[0] = this.recentHttpProfile;
				WnsLogger.info("MutiServerManager","reset isBackGroud = "+isBackground+",has recently http server"+profiles[0]);
			}
		}

		// Otherwise the first tcpConnCount TCP entries and the first httpConnCount HTTP entries
		// are returned and the cursors moved past them. For example, counts 2 and 2 give [tcp0,
		// tcp1, http0, http1] with both cursors at 2. These reads have no end check, so each list
		// must hold at least its count.
		if(profiles == null){
			profiles = new ServerProfile[this.tcpConnCount+this.httpConnCount];
			for(int j = 0;j<this.tcpConnCount;j++){
				profiles[j] = this.tcpProfiles.get(this.tcpIndex++);
			}
			for(int j = 0;j<this.httpConnCount;j++){
				profiles[this.tcpConnCount+j] = this.httpProfiles.get(this.httpIndex++);
			}
			
			for(int j = 0;j<profiles.length;j++){
				WnsLogger.info("MutiServerManager","reset isBackGroud = "+isBackground+",has no recently server, so try "
						+this.tcpConnCount+"+"+this.httpConnCount+",server No."+j+":"+profiles[j]);
			}
		}
		return profiles;
	}

	@Override
	public final boolean needRefresh() {
		// True only when a remembered endpoint exists and its interval has passed:
		// NoneTcpRetryInterval when only HTTP is remembered, UpdateOptimumIpInterval otherwise.
		// Example: interval 600000, lastUpdateTime 1000000 and now 1700000 give 700000 >= 600000,
		// so true.
		boolean flag = false;
		if(recentTcpProfile != null || recentHttpProfile != null){
			 long currTime = System.currentTimeMillis();
			if(recentTcpProfile == null){
				long interval = (Long)ConfigManager.getInstance().listener.getValue("NoneTcpRetryInterval",0L);
				flag = currTime - this.lastUpdateTime >= interval;
			}else{
				long interval = (Long)ConfigManager.getInstance().listener.getValue("UpdateOptimumIpInterval",0L);
				flag = currTime - this.lastUpdateTime >= interval;
			}
		}
		return flag;
	}

	@Override
	public final ServerProfile[] getNextServer(ServerProfile fail_profile, int reason) {
		ServerProfile[] retServer = null;

		// A null result means there is nothing to try.
		if(fail_profile == null){
			WnsLogger.error("MutiServerManager","getNext serverProfile == null!!!");
			return retServer;
		}else if(!NetworkInfo2.isAvailable()){
			WnsLogger.error("MutiServerManager","getNext Network is not available!!!");
			return retServer;
		}

		WnsLogger.info("MutiServerManager","getNext failserver info:"+fail_profile+",failReason = "+reason);
		if(fail_profile.getProtocol() == 1){
			// saveRecentServer gives remembered endpoints type 3. For type 3 and type 8 a fresh
			// batch is handed out from the cursors, with the remembered HTTP endpoint replacing
			// the HTTP part when one exists.
			if(fail_profile.getServerType() == 3 || 
					fail_profile.getServerType() == 8){
				if(recentHttpProfile != null){
					retServer = new ServerProfile[tcpConnCount+1];
					for(int i = 0;i<tcpConnCount;i++){
						// nextTcpProfile returns null once the list is used up, so slots in the
						// batch can be null.
						retServer[i] = this.nextTcpProfile();
					}
					retServer[tcpConnCount] = this.recentHttpProfile;
					for(int j = 0;j<retServer.length;j++){
						WnsLogger.info("MutiServerManager","getNext recently tcp failed,and has rencently http server,so try "
								+this.tcpConnCount+"+1, server No."+j+":"+retServer[j]);
					}
				}else{
					retServer = new ServerProfile[tcpConnCount+httpConnCount];
					for(int i = 0;i<tcpConnCount;i++){
						retServer[i] = this.nextTcpProfile();
					}
					for(int j = 0;j<httpConnCount;j++){
						retServer[tcpConnCount+j] = this.nextHttpProfile();
					}

					for(int j = 0;j<retServer.length;j++){
						WnsLogger.info("MutiServerManager","getNext recently tcp failed,and has no rencently http server,so try "
								+this.tcpConnCount+"+"+this.httpConnCount+", server No."+j+":"+retServer[j]);
					}
				}
			}else{
				// Any other TCP failure moves on by one entry, or gives null once the list is
				// exhausted.
				if(this.tcpIndex == this.tcpProfiles.size()){
					WnsLogger.info("MutiServerManager","getNext no tcp server to try");
				}else{
					retServer = new ServerProfile[1];
					retServer[0] = this.nextTcpProfile();
					WnsLogger.info("MutiServerManager","getNext get tcp server,"+retServer[0]);
				}
			}
		}else if(fail_profile.getProtocol() == 2){
			if(fail_profile.getServerType() == 3 || 
					fail_profile.getServerType() == 8){
				retServer = new ServerProfile[httpConnCount];
				for(int i = 0;i<httpConnCount;i++){
					retServer[i] = this.nextHttpProfile();
				}

				for(int j = 0;j<retServer.length;j++){
					WnsLogger.info("MutiServerManager","getNext recently http failed,so try "
							+httpConnCount+" http server, server No."+j+":"+retServer[j]);
				}
			}else if(NetworkInfo2.isWap() && fail_profile.getProxyIP() == null){
				fail_profile.setProxyIP(Http.HttpProxy.current.getHost());
				fail_profile.setPorxyPort(Http.HttpProxy.current.getPort());
				retServer = new ServerProfile[1];
				retServer[0] = fail_profile;
				WnsLogger.info("MutiServerManager","getNext http server failed,and is wap network,so try  :"+retServer[0]);
			}else if(this.httpIndex == this.httpProfiles.size()){
				WnsLogger.info("MutiServerManager","getNext no http server to try");
			}else{
				retServer = new ServerProfile[1];
				retServer[0] = this.nextHttpProfile();
				WnsLogger.info("MutiServerManager","getNext get http server,"+retServer[0]);
			}
		}
		// Profiles of any other protocol fall through to null.
		return retServer;
	}

	/**
	 * Gives the key that remembered servers are stored under: the Wi-Fi BSSID, the mobile local
	 * IP, or a fixed string for Ethernet. Any other network type gives null, so nothing is saved
	 * or loaded for it.
	 */
	private static String getNetworkKey(){
		String key = null;
		if(NetworkInfo2.isWifi()){
			key = NetworkInfo2.getBssid();
		}else if(NetworkInfo2.isMobile()){
			key = DeviceInfo.getLocalIp();
		}else if(NetworkInfo2.isEthernet()){
			key = "ethernet";
		}else{
			WnsLogger.info("MutiServerManager","Network("+NetworkInfo2.getType()+") is unkown,so donot save recently IP");
		}
		final String NULL_MAC = "00:00:00:00:00:00";
		// A BSSID equal to NULL_MAC is treated as no key.
		if(NULL_MAC.equals(key)){
			key = null;
		}
		return key;
	}

	/**
	 * Returns true when the endpoint was stored, or was already remembered while in the
	 * foreground. Returns false for null, type 7, any other protocol, or a missing network key.
	 */
	@Override
	public final boolean saveRecentServer(ServerProfile profile) {
		boolean flag = false;
		if(profile != null && profile.getServerType() != 7){
			//服务器类型为7时不作连接保存
			String ip = DnsResolver.getInstance().resolve(profile.getServerIP());
			// The caller's profile is changed to hold the resolved address, so the copies below
			// and the log line carry it.
			profile.setServerIP(ip);
			if(profile.getProtocol() == 1){
				// In the foreground an unchanged TCP endpoint returns early without writing the
				// store; otherwise a copy with type 3 becomes the remembered TCP endpoint.
				if(!this.isBackground && this.recentTcpProfile != null
						&& this.recentTcpProfile.equals(profile)){
					return true;
				}else{
					this.recentTcpProfile = new ServerProfile(profile.getServerIP(), profile.getServerPort(),
							profile.getProxyIP(), profile.getPorxyPort(), 
							profile.getProtocol(), 3);
				}
			}else if(profile.getProtocol() == 2){
				if(!this.isBackground && this.recentHttpProfile != null
						&& this.recentHttpProfile.equals(profile)){
					return true;
				}else{
					this.recentHttpProfile = new ServerProfile(profile.getServerIP(), profile.getServerPort(),
							profile.getProxyIP(), profile.getPorxyPort(), 
							profile.getProtocol(), 3);
				}
			}else{
				return flag;
			}

			// Both remembered endpoints are written under the network key with the current time,
			// replacing any earlier entry for that key. The in-memory endpoints stay updated even
			// without a key, and lastUpdateTime is left unchanged here.
			String key = getNetworkKey();
			if(key==null){
				WnsLogger.error("MutiServerManager","save key == null!!!");
			}else{
				WnsLogger.info("MutiServerManager","save key = "+key+", server profile = "+profile);
				RecentServerStore store = new RecentServerStore();
				RecentlyServerData data = store.load(key);
				if(data == null){
					data = new RecentlyServerData();
	        	}
	        	data.setRecentlyTcpServerProfile(this.recentTcpProfile);
	        	data.setRecentlyHttpServerProfile(this.recentHttpProfile);
	        	data.setTimeStamp(System.currentTimeMillis());
	        	store.entries.put(key, data);
	        	store.save();
	        	flag = true;
	        }
		}
		return flag;
	}

	private void loadRecentServers(){
		// Cleared first, so a network with no key or no stored entry starts with no remembered
		// endpoint; lastUpdateTime then keeps its old value.
		this.recentTcpProfile = this.recentHttpProfile = null;

		String key = getNetworkKey();
		if(key==null){
			WnsLogger.error("MutiServerManager","updateRecentlyServerProfile key == null!!!");
		}else{
			WnsLogger.info("MutiServerManager","updateRecentlyServerProfile key = "+key);
			RecentServerStore store = new RecentServerStore();
        	RecentlyServerData data = store.load(key);
        	if(data!=null){
        		this.recentTcpProfile = data.getRecentlyTcpServerProfile();
        		this.recentHttpProfile =data.getRecentlyHttpServerProfile();
        		this.lastUpdateTime = data.getTimeStamp();
        	}
        }
	}

	private void loadPortConfig() {
    	boolean valid = true;
    	// accPort is a comma-separated port list: "80,443" gives {80, 443}. Any piece that isn't a
    	// plain integer, such as " 443" with a leading space, discards the whole list in favour of
    	// the defaults below.
    	String accPort = (String)ConfigManager.getInstance().listener.getValue("accPort", null);
    	if (accPort != null) {
    		String[] split = null;
    		try {
				split = accPort.split(",");
			} catch (PatternSyntaxException e) {
				split = null;
				valid = false;
			}
			if (split != null) {
				int i = 0;
				this.accPorts = new int[split.length];
				for (String str : split) {
					try {
						accPorts[i++] = Integer.parseInt(str);
					} catch (NumberFormatException e) {
						valid = false;
						break;
					}
				}
			}
		}

    	// When accPort is absent, ports loaded by an earlier call are kept; the defaults apply
    	// only if none were ever loaded or the list was invalid.
    	if(accPorts == null || accPorts.length <= 0 || !valid){
			this.accPorts = new int[4];
			this.accPorts[0] = 80;
			this.accPorts[1] = 443;
			this.accPorts[2] = 8080;
			this.accPorts[3] = 14000;
		}

    	this.cdnPort = (int)ConfigManager.getInstance().listener.getValue("CdnPort", 0L);
    }
	
	/**
	 * Hands out the entry at the cursor and advances the cursor. At the end it returns null and
	 * leaves the cursor in place, so repeated calls keep returning null.
	 */
	private ServerProfile nextTcpProfile(){
    	if(this.tcpIndex == this.tcpProfiles.size()){
    		return null;
    	}
    	int idx = this.tcpIndex++;
    	return this.tcpProfiles.get(idx);
    }
    
    /**
     * Same as nextTcpProfile, for the HTTP list.
     */
    private ServerProfile nextHttpProfile(){
    	if(this.httpIndex == this.httpProfiles.size()){
    		return null;
    	}
    	int idx = this.httpIndex++;
    	return this.httpProfiles.get(idx);
    }
}
