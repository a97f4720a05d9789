package com.tencent.xuanfeng.libInterface;

import java.util.List;

/**
 * Task info handed to a download engine: where to fetch from and where to save.
 */
public class e {
    private int uiCustomId;
    public String strUrl;
    public String strFileName;
    public String strPathName;
    public int uiTaskID;
    public boolean bOnlySrcUrl;
    public int timeoutSecond;
    public String cookie;
    public String referer;
    public boolean callbackLinkInfo;
    public long ailableSize;
    public int iMaxOrgSpeed;
    public int iProjectModel;
    public long fileSize;
    public String xf_fid;
    public int priority;
    public int netDownloadType;
    public List<String> list;
}
