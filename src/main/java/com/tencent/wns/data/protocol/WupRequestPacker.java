/*
 * Builds one upstream request in two stages. encode compresses the payload if asked, wraps it with
 * token, user agent, key and flags into a QmfUpstream, and serialises it. pack then writes a
 * binary frame header around the extra bytes and patches in the total size. lastEncodedLength is
 * the state the two share, so encode should run before pack on the same instance.
 */
package com.tencent.wns.data.protocol;

import QMF_PROTOCAL.QmfClientIpInfo;
import QMF_PROTOCAL.QmfTokenInfo;
import QMF_PROTOCAL.QmfUpstream;
import QMF_PROTOCAL.UserAgent;

import com.qq.jce.wup.WupAttributes;
import com.tencent.base.bytes.ByteUtil;
import com.tencent.wns.data.Client;
import com.tencent.wns.data.KeyAliasRegistry;
import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.util.WupCodec;
import com.tencent.wns.util.compress.Compression;
import com.tencent.wns.util.compress.CompressionFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

public final class WupRequestPacker extends PacketBase
{
	private static String TAG = "UpStream";

	/*
	 * 更新本包数据. 使用jce重新打包.
	 * 参数 gz　使用zip压缩
	 * 参数 baseInfo　打包　baseinfo
	 * 参数 sessionVerifyNeeded　是否需要sessionverify
	 * 参数 token　access token
	 * 参数 cmd 　打包命令
	 * 参数 isDefultOa 是否缺省　outerack　位
	 */

	private int lastEncodedLength = 0;

	/**
	 * Returns null when busiData is null, when zip compression is unavailable or fails, or when
	 * serialisation throws.
	 */
	public final byte[] encode(byte[] busiData, boolean gz, WupAttributes baseInfo, String userId, long tokenConfusion, boolean sessionVerifyNeeded, QmfTokenInfo token, String cmd, boolean isDefultOa)
	{
		QmfTokenInfo qToken;
		String super_cmd;

		if (busiData == null)
		{
			WnsLogger.error(TAG, "NO BUSI DATA BYE!");
			return null;
		}

		baseInfo.setEncodeName("UTF-8");

		String closSuperDa = "";

		UserAgent ua = new UserAgent();

		// Token, userId, client info and user agent are sent only when verification is needed or
		// tokenConfusion is zero. Otherwise an empty-type token and blank strings go out.
		if (sessionVerifyNeeded || tokenConfusion == 0)
		{
			WnsLogger.warn(TAG, "sessionIdChanged=" + sessionVerifyNeeded + ", sessionId=" + tokenConfusion);
			qToken = token;
			super_cmd = userId;
			closSuperDa = Request.getClientInfo();

			// Without a client the user agent keeps its default fields.
			Client client = WnsGlobal.getClient();
			if (client != null)
			{
				ua.channel = client.getChannelId();
				ua.version = client.getVersion();
				ua.platform = 2;
				ua.sdk_version = "2.6.0.2394";
			}
		}
		else
		{
			qToken = new QmfTokenInfo(TokenType.EMPTY.value(), new byte[] { (byte) 0x00, (byte) 0x00 }, new HashMap(0));
			super_cmd = "";
		}

		String super_key = this.key;

		// The key is swapped for its registered alias. It stays as this.key when there is no alias
		// map, no key or no entry.
		if (KeyAliasRegistry.getInstance().enabled)
		{
			KeyAliasRegistry registry = KeyAliasRegistry.getInstance();
			if (registry.aliases != null && key != null)
			{
				super_key = registry.aliases.get(key);
				if (super_key == null)
					super_key = key;
			}
		}

		byte[] busiBuf = busiData;
		if (gz)
		{
			// 使用zip压缩
			Compression compression = CompressionFactory.getCompression(CompressionFactory.METHOD.ZIP);
			if (compression == null)
			{
				WnsLogger.error(TAG, "NO COMPRESS METHOD!");
				return null;
			}
			busiBuf = compression.compress(busiData);
			if (busiBuf == null)
			{
				WnsLogger.error(TAG, "I AM SO SORRY,MAY BE NO MEMORY!");
				return null;
			}
		}

		// Bit 0 carries isDefultOa: true gives packFlag 1, false gives 0.
		long packFlag = 0;
		if (isDefultOa)
			packFlag |= 1;
		QmfUpstream upstream_req = new QmfUpstream(sequence, Request.getAppId(), timestamp, closSuperDa, super_key, super_cmd, qToken, new QmfClientIpInfo((byte) 0, (short) 0, 0, null), busiBuf, baseInfo.encode(), packFlag, tokenConfusion, cmd, ua);

		try
		{
			byte[] enc = WupCodec.encode(upstream_req);
			// Remembered so pack can write the encoded length into the header.
			lastEncodedLength = (enc == null) ? 0 : enc.length;
			return enc;
		}
		catch (Exception e)
		{
			// The request's fields are dumped into the error log so a failed encode can be
			// inspected.
			StringBuilder sb = new StringBuilder();
			upstream_req.display(sb, 1);

			WnsLogger.error(TAG, "encode wup fail = " + sb.toString(), e);
			return null;
		}
	}

	/**
	 * Returns null when extra is null or a write throws.
	 */
	final byte[] pack()
	{
		byte[] result = null;
		try
		{
			if (null == extra)
			{
				WnsLogger.info(TAG, "null == upstream || null == crt");
			}
			else
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				baos.write(magic); // magic
				// Size placeholder, overwritten once the total length is known.
				baos.write(new byte[4]); // dataSize
				baos.write(flag);
				baos.write(this.version);
				baos.write(ByteUtil.intToBytes(extraSize));
				baos.write(ByteUtil.intToBytes(PacketBase.appId));
				baos.write(ByteUtil.longToBytes(timestamp));
				if (body != null)
				{
					// The body is prefixed by a two-byte length, which is 0 when there is no body.
					baos.write(ByteUtil.shortToBytes((short) body.length));
					baos.write(body);
				}
				else
				{
					baos.write(ByteUtil.shortToBytes((short) 0));
				}

				// Flag 2 appends the last encoded length; flags 3 and 4 also append the sequence;
				// other flags add nothing.
				switch (flag)
				{
				case 2:
					baos.write(ByteUtil.intToBytes(lastEncodedLength));
					break;
				case 3:
				case 4:
					baos.write(ByteUtil.intToBytes(lastEncodedLength));
					baos.write(ByteUtil.intToBytes(getSequence()));
					break;
				default:
					break;
				}

				if (extra != null)
					baos.write(extra);

				byte[] data = baos.toByteArray();

				// The size covers the whole frame including the header. For a 120-byte buffer,
				// bytes 4 to 7 get intToBytes(120).
				byte[] size = ByteUtil.intToBytes(data.length);

				data[4] = size[0];
				data[5] = size[1];
				data[6] = size[2];
				data[7] = size[3];

				result = data;
			}
		}
		catch (IOException e)
		{
			WnsLogger.error(TAG, "pack : pack failed", e);
		}

		return result;
	}
}
