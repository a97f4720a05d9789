/*
 * Typed views over an Android Bundle, each exposing getters and setters that read and write fixed
 * string keys in the one Bundle held by the base class. Argument classes carry values into an
 * operation. The WnsResult family carries outcome codes, an error message and an optional business
 * buffer back, and several of its classes adapt those fields to WnsPacket message interfaces.
 * Every accessor goes through the Bundle, so a key that was never set reads as the Bundle default
 * (0, false or null) instead of failing. Wrapping an existing Bundle copies its entries into a
 * fresh one, so later puts on the wrapper add no keys to the caller's Bundle.
 */
package com.tencent.wns.args;

import android.os.Bundle;

import com.tencent.wns.client.code.WnsErrorCode;
import com.tencent.wns.client.inte.WnsPacket;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BundleArgs
{
  /**
   * Sole storage for every subclass. It is created with this class's loader so parcelled values
   * are read against the same classes.
   */
  protected Bundle bundle;

  public BundleArgs()
  {
    this.bundle = new Bundle(getClass().getClassLoader());
  }

  public BundleArgs(Bundle bundle2)
  {
    this();
    // Set before merging so that any parcelled content of the incoming Bundle is read with this
    // class's loader when putAll accesses it.
    bundle2.setClassLoader(getClass().getClassLoader());
    mergeBundle(bundle2);
  }

  /**
   * Copies every mapping of the given Bundle into this one. Keys already present are overwritten,
   * and values are not deep-copied.
   */
  public final void mergeBundle(Bundle bundle2)
  {
    this.bundle.putAll(bundle2);
  }

  public final Bundle getBundle()
  {
    return this.bundle;
  }

  public final void setSeqNo(int i)
  {
    this.bundle.putInt("seqNo", i);
  }

  public final int getSeqNo()
  {
    // Reads 0 when no sequence number has been set.
    return this.bundle.getInt("seqNo");
  }

  @Override
  public String toString()
  {
    // Produces the simple class name, a dot, then the Bundle's own string form.
    return getClass().getSimpleName() + "." + this.bundle.toString();
  }

  /**
   * Carries a bind flag and a uid. isBind reads false when the flag was never set.
   */
  public static final class BindArgs
    extends BundleArgs
  {
    public BindArgs()
    {
    }

    public BindArgs(Bundle bundle)
    {
      super(bundle);
    }

    public final boolean isBind()
    {
      return this.bundle.getBoolean("bind");
    }

    public final void setBind(boolean z)
    {
      this.bundle.putBoolean("bind", z);
    }

    public final void setUid(String str)
    {
      this.bundle.putString("uid", str);
    }

    public final String getUid()
    {
      return this.bundle.getString("uid");
    }
  }

  public static final class EmptyArgs
    extends BundleArgs
  {
  }

  /**
   * Write-only: it stores a fixed code under resultCode and raw message bytes under errMsg, and
   * defines no getters.
   */
  public static final class FailureResult
    extends BundleArgs
  {
    public final void setFailureCode()
    {
      // Always stores the literal 519; this method gives callers no way to pick another code.
      this.bundle.putInt("resultCode", 519);
    }

    public final void setErrMsg(byte[] bArr)
    {
      this.bundle.putByteArray("errMsg", bArr);
    }
  }

  public static final class LifecycleArgs
    extends BundleArgs
  {
    public LifecycleArgs()
    {
    }

    public LifecycleArgs(Bundle bundle)
    {
      super(bundle);
    }
  }

  public static final class LoginArgs
    extends BundleArgs
  {
    public LoginArgs()
    {
    }

    public LoginArgs(Bundle bundle)
    {
      super(bundle);
    }

    /**
     * Returns 0 when login.type is absent.
     */
    public final int getLoginType()
    {
      return this.bundle.getInt("login.type");
    }
  }

  public static final class SimpleArgs
    extends BundleArgs
  {
    public SimpleArgs()
    {
    }

    public SimpleArgs(Bundle bundle)
    {
      super(bundle);
    }
  }

  public static final class BasicArgs
    extends BundleArgs
  {
    public BasicArgs()
    {
    }

    public BasicArgs(Bundle bundle)
    {
      super(bundle);
    }
  }

  /**
   * Reads push settings only. The flag and tokens must already be in the Bundle passed in, since
   * this class has no setters.
   */
  public static final class PushArgs
    extends BundleArgs
  {
    public PushArgs()
    {
    }

    public PushArgs(Bundle bundle)
    {
      super(bundle);
    }

    public final boolean isPushEnable()
    {
      return this.bundle.getBoolean("push_enable");
    }

    public final String getXiaomiId()
    {
      return this.bundle.getString("xiaomiID");
    }

    public final String getHuaweiToken()
    {
      return this.bundle.getString("huaweiToken");
    }
  }

  /**
   * Read-only view of a log report request. Every field comes from the Bundle passed in, and
   * absent numeric fields read as 0.
   */
  public static final class ReportLogArgs
    extends BundleArgs
  {
    public ReportLogArgs()
    {
    }

    public ReportLogArgs(Bundle bundle)
    {
      super(bundle);
    }

    @Override
    public final String toString()
    {
      // Lists only uin, title, content and the time range; uid, category, info and the extern map
      // are left out.
      return "ReportLogArgs [uin=" + getAccountUin() + ", title=" + getTitle() + ", content=" + getContent() + ", starttime=" + getStartTime() + ", endtime=" + getEndTime() + "]";
    }

    public final long getAccountUin()
    {
      return this.bundle.getLong("accountUin");
    }

    public final String getTitle()
    {
      return this.bundle.getString("title");
    }

    public final String getContent()
    {
      return this.bundle.getString("content");
    }

    public final long getStartTime()
    {
      return this.bundle.getLong("starttime");
    }

    public final long getEndTime()
    {
      return this.bundle.getLong("endtime");
    }

    public final String getUid()
    {
      return this.bundle.getString("uid");
    }

    public final String getCategory()
    {
      return this.bundle.getString("category");
    }

    public final String getInfo()
    {
      return this.bundle.getString("info");
    }

    /**
     * Rebuilds a map from two parallel string lists stored under externMapKey and externMapValue,
     * pairing entries by index. If either list is absent or their sizes differ, the result is an
     * empty map rather than a partial one. Example: keys [a, b] with values [1, 2] give {a=1,
     * b=2}. Keys [a, a] with values [1, 2] give {a=2}, because the later duplicate overwrites the
     * earlier one.
     */
    public final HashMap<String, String> getExternMap()
    {
      HashMap<String, String> hashMap = new HashMap<>();
      ArrayList<String> stringArrayList = this.bundle.getStringArrayList("externMapKey");
      ArrayList<String> stringArrayList2 = this.bundle.getStringArrayList("externMapValue");
      if (stringArrayList != null && stringArrayList2 != null && stringArrayList.size() == stringArrayList2.size())
      {
        for (int i = 0; i < stringArrayList.size(); i++)
        {
          hashMap.put(stringArrayList.get(i), stringArrayList2.get(i));
        }
      }
      return hashMap;
    }
  }

  /**
   * Adapts WnsResult fields to the packet request and response interfaces. getCmd returns the raw
   * wnsCode, getRetCode the bizCode, getErrMsg the errMsg string, and getSeq the wnsCode after
   * WnsErrorCode.toWnsCode conversion rather than a sequence number. With only the implicit
   * constructor, it always starts from an empty Bundle.
   */
  public static final class ResponseResult
    extends WnsResult
    implements WnsPacket.ResponseMessage, WnsPacket.RequestMessage
  {
    public final void setBizBuffer(byte[] bArr)
    {
      this.bundle.putByteArray("bizBuffer", bArr);
    }

    @Override
    public final int getCmd()
    {
      return getWnsCode();
    }

    @Override
    public final int getRetCode()
    {
      return getBizCode();
    }

    @Override
    public final String getErrMsg()
    {
      return getErrorMessage();
    }

    @Override
    public final int getSeq()
    {
      return getWnsCodeDesc();
    }

    @Override
    public final String toString()
    {
      return getClass().getSimpleName() + "[" + super.toString() + "]";
    }
  }

  public static final class TellServerArgs
    extends BundleArgs
  {
    public TellServerArgs()
    {
    }

    public TellServerArgs(Bundle bundle)
    {
      super(bundle);
    }

    public final boolean isTellServer()
    {
      return this.bundle.getBoolean("tellServer");
    }
  }

  /**
   * Describes one data transfer: command, timeout, compression and TLV flags, priority, token,
   * HTTP type and payload bytes, all keyed in the Bundle.
   */
  public static final class TransferArgs
    extends BundleArgs
  {
    public TransferArgs()
    {
    }

    public TransferArgs(Bundle bundle)
    {
      super(bundle);
    }

    @Override
    public final String toString()
    {
      // Reports only whether business data exists, not its bytes. The uin and retry fields are
      // read straight from the Bundle because this class has no getters for them.
      return "TransferArgs [uin=" + this.bundle.getLong("accountUin") + ", command=" + getCommand() + ", needCompress=" + isNeedCompress() + ", timeout=" + getTimeout() + ", retryFlag=" + this.bundle.getInt("retryFlag") + ", retryCount=" + this.bundle.getInt("retryCount") + ", retryPkgId=" + this.bundle.getLong("retryPkgId") + ", isTlv=" + isTlvFlag() + ",priority=" + getPriority() + ", bizData=" + (getBusiData() != null) + "]";
    }

    public final String getCommand()
    {
      return this.bundle.getString("command");
    }

    public final void setCommand(String str)
    {
      this.bundle.putString("command", str);
    }

    public final boolean isNeedCompress()
    {
      return this.bundle.getBoolean("needCompress");
    }

    public final int getTimeout()
    {
      return this.bundle.getInt("timeout");
    }

    public final void setTimeout(int i)
    {
      this.bundle.putInt("timeout", i);
    }

    public final boolean isTlvFlag()
    {
      return this.bundle.getBoolean("tlvFlag");
    }

    public final byte[] getBusiData()
    {
      return this.bundle.getByteArray("busiData");
    }

    public final void setBusiData(byte[] bArr)
    {
      this.bundle.putByteArray("busiData", bArr);
    }

    /**
     * Reads 0 when no priority byte was stored.
     */
    public final byte getPriority()
    {
      return this.bundle.getByte("priority");
    }

    public final byte[] getToken()
    {
      return this.bundle.getByteArray("token");
    }

    public final int getHttpType()
    {
      return this.bundle.getInt("httpType");
    }

    public final void setHttpType(int i)
    {
      this.bundle.putInt("httpType", i);
    }
  }

  /**
   * Reply to a transfer, exposed as a WnsPacket.ReplyMessage. The payload is the bizBuffer bytes,
   * and the code accessors map onto WnsResult fields the same way as in ResponseResult. Every
   * setter returns this.
   */
  public static final class TransferResult
    extends WnsResult
    implements WnsPacket.ReplyMessage
  {
    public TransferResult()
    {
    }

    public TransferResult(Bundle bundle)
    {
      super(bundle);
    }

    private byte[] loadBizBuffer()
    {
      return this.bundle.getByteArray("bizBuffer");
    }

    public final TransferResult setBizBuffer(byte[] bArr)
    {
      this.bundle.putByteArray("bizBuffer", bArr);
      return this;
    }

    // Covariant forms, so that a chain started on a TransferResult keeps its type.
    @Override
    public final TransferResult setWnsCode(int i)
    {
      super.setWnsCode(i);
      return this;
    }

    @Override
    public final TransferResult setBizCode(int i)
    {
      super.setBizCode(i);
      return this;
    }

    @Override
    public final TransferResult setErrMsg(String str)
    {
      super.setErrMsg(str);
      return this;
    }

    public final boolean isTlv()
    {
      return this.bundle.getBoolean("tlv");
    }

    public final TransferResult setTlv(boolean z)
    {
      this.bundle.putBoolean("tlv", z);
      return this;
    }

    public final boolean isHasNext()
    {
      return this.bundle.getBoolean("hasNext");
    }

    public final TransferResult setHasNext(boolean z)
    {
      this.bundle.putBoolean("hasNext", z);
      return this;
    }

    /**
     * Returns the stored array itself, or null when no bizBuffer was set.
     */
    @Override
    public final byte[] getPayload()
    {
      return loadBizBuffer();
    }

    @Override
    public final int getCmd()
    {
      return getWnsCode();
    }

    @Override
    public final int getRetCode()
    {
      return getBizCode();
    }

    @Override
    public final String getErrMsg()
    {
      return getErrorMessage();
    }

    /**
     * Returns the converted WnsErrorCode value. WnsHttpUrlConnection treats a value of 0 here as
     * the case where it uses the reply's own payload.
     */
    @Override
    public final int getSeq()
    {
      return getWnsCodeDesc();
    }

    @Override
    public final String toString()
    {
      // Prints the buffer length, 0 when absent, instead of its contents.
      return "TransferResult[" + super.toString() + ", bizBuff.len=" + (loadBizBuffer() == null ? 0 : loadBizBuffer().length) + "]";
    }
  }

  /**
   * Notification carrying a wid value. The wid is read only in toString, where an absent one
   * prints as 0.
   */
  public static final class WidResult
    extends WnsResult
    implements WnsPacket.NotifyMessage
  {
    @Override
    public final int getCmd()
    {
      return getWnsCode();
    }

    @Override
    public final int getRetCode()
    {
      return getBizCode();
    }

    @Override
    public final String getErrMsg()
    {
      return getErrorMessage();
    }

    @Override
    public final int getSeq()
    {
      return getWnsCodeDesc();
    }

    @Override
    public final String toString()
    {
      return getClass().getSimpleName() + "[" + super.toString() + ", wid=" + this.bundle.getLong("wid") + "]";
    }
  }

  /**
   * Base for results: holds a raw wnsCode, a bizCode and an error message. The setters are not
   * final and return this, which lets subclasses narrow the return type.
   */
  public static class WnsResult
    extends BundleArgs
  {
    public WnsResult()
    {
    }

    public WnsResult(Bundle bundle)
    {
      super(bundle);
    }

    public final String getErrorMessage()
    {
      return this.bundle.getString("errMsg");
    }

    public WnsResult setErrMsg(String str)
    {
      this.bundle.putString("errMsg", str);
      return this;
    }

    /**
     * Converts the raw wnsCode with WnsErrorCode.toWnsCode on every call; nothing is cached.
     */
    public final int getWnsCodeDesc()
    {
      return WnsErrorCode.toWnsCode(getWnsCode());
    }

    public final int getWnsCode()
    {
      return this.bundle.getInt("wnsCode");
    }

    public WnsResult setWnsCode(int i)
    {
      this.bundle.putInt("wnsCode", i);
      return this;
    }

    public final int getBizCode()
    {
      return this.bundle.getInt("bizCode");
    }

    public WnsResult setBizCode(int i)
    {
      this.bundle.putInt("bizCode", i);
      return this;
    }

    @Override
    public String toString()
    {
      // Prints the converted code as WnsCode and the raw stored value as wnsSubCode.
      return "WnsCode=" + WnsErrorCode.toWnsCode(getWnsCode()) + ", wnsSubCode=" + getWnsCode() + ", bizCode=" + getBizCode() + ", errMsg=" + getErrorMessage();
    }
  }
}
