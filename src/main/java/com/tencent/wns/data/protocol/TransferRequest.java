/*
 * Sends bytes the caller has already packed as a request whose result and errors go directly to a
 * ResponseCallback. The constructor sets the command, timeout, extra data and flags, then opens a
 * LogBuffer entry for the sequence. onSuccess and onFailure append the outcome to that same entry
 * before calling the callback. createCryptor chooses the body's encryption from cryptMode, which
 * the constructor always sets to 1.
 */
package com.tencent.wns.data.protocol;

import QMF_PROTOCAL.QmfDownstream;

import com.tencent.wns.client.error.ErrorMessageTable;
import com.tencent.wns.data.KeyAliasRegistry;
import com.tencent.wns.log.LogBuffer;
import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.ticket.TicketStore;
import com.tencent.wns.util.crypto.Cryptor;
import com.tencent.wns.util.crypto.NullCryptor;
import com.tencent.wns.util.crypto.PlainCryptor;
import com.tencent.wns.util.crypto.TicketCryptor;

/**
 * 使用用户自行打包、压缩的数据进行发送、接受
 * 
 * 
 */
final public class TransferRequest extends Request {
	/** 发送内容 */
	byte[] data = null;
	int cryptMode = 0;

	public TransferRequest(final long seqNo, final byte[] data,
			final String cmd, final boolean wupFlag, final int timeout,
			final int retryFlag, final ResponseCallback callback,
			final byte[] extra) {

		super(seqNo);

		this.setCommand(cmd);
		this.setCallback(callback);
		this.cryptMode = 1;
		this.timeout = timeout;
		this.extraData = extra;
		this.data = data;

		if (wupFlag == true) {
			flags |= 0x10;
			flags |= 0x80000;
		}

		// Only the value 1 disables retry. Any other value leaves noRetry as inherited.
		if (retryFlag == 1) {
			this.noRetry = true;
		}

		LogBuffer.getInstance().putRequestLog(
				this.sequence,
				"seq=" + this.sequence + ",cmd=" + cmd + ",timeout="
						+ this.timeout + ",", true);
	}

	@Override
	public final String getDescription() {
		String requestDesp = super.getDescription();
		LogBuffer.getInstance().putRequestLog(this.sequence, requestDesp,
				false);
		return requestDesp;
	}


	@Override
	final void onSuccess( final QmfDownstream rsp ) {
		// Any exception from logging or from the callback is caught and logged here, so it does
		// not propagate to the caller that completes the request.
		try {  
			
			LogBuffer.getInstance().putRequestLog(
				sequence,
				", Result[WnsCode=" + rsp.WnsCode + ", bizCode="
						+ rsp.BizCode +
						",errMs=" + rsp.BizErrorMsg + "]", false);
			
			String seqInfo = String.format("[S:%d] ", sequence);
			String cmdInfo = String.format("[C:%s] ", getCommand());
			WnsLogger.info("TransferRequest", seqInfo + cmdInfo + "requestSuccess");

			//成功包时，将数据返回给调用者
			if( callback != null )
			{	
			    callback.onRequestResult(this.getRequestId(), 0, rsp, async);
			}
		} catch( Exception e ) {
			WnsLogger.error("TransferRequest", "Transfer request exception", e);
		}
	}
	
	@Override
	final void onFailure(int errCode, String errMsg) {
		String seqInfo = String.format("[S:%d] ", sequence);
		String cmdInfo = String.format("[C:%s] ", getCommand());

		WnsLogger.error("TransferRequest", seqInfo + cmdInfo + "requestFailed errCode = " + errCode + ErrorMessageTable.getMessage(errCode));
		LogBuffer.getInstance().putRequestLog(
				sequence,
				", Result[requestFailed errCode =" + errCode 
				+ ", errMsg=" + errMsg + "]", false);

		if( callback != null )
		{
			//发送的命令无法被服务器识别，尝试使用列表中不存在的长命令进行发送
			if (errCode == 2103 && getCommand().startsWith("$")
					&& !KeyAliasRegistry.getInstance().shortCmdSupported) {
				errCode = 563;
				WnsLogger.error("TransferRequest", "The server not support short command, pls uses long command!");
			}
			
			callback.onRequestFailed(this.getRequestId(), errCode, errMsg);
		}
	}
	
	@Override
	final byte[] getData() {
		return this.data;
	}

	@Override
	protected final Cryptor createCryptor() {
		// Modes 1 and 3 use a ticket key when one is stored, and fall back to PlainCryptor when
		// the ticket or its key is missing. Mode 1 looks up the B2 ticket by the packet timestamp,
		// and mode 3 looks up the ST ticket by the request key. The ticket found is kept on the
		// request.
		Cryptor cryptor = null;

		switch (this.cryptMode) {
		case 0:
			cryptor = new NullCryptor();
			break;
		case 1: {
			this.b2Ticket = TicketStore.getB2Ticket(this.packet.getTimestamp());
			if (b2Ticket != null) {
				if (this.b2Ticket.getB2Gt() != null) {
					cryptor = new TicketCryptor((byte) 0x01,
							this.b2Ticket.getB2Gt());
				} else {
					cryptor = new PlainCryptor();
				}
			} else {
				cryptor = new PlainCryptor();
			}
			break;
		}
		case 2:
			cryptor = new PlainCryptor();
			break;
		case 3: {
			this.stTicket = TicketStore.getStTicket(this.getKey());
			if (this.stTicket != null) {
				if (this.stTicket.getStKey() != null) {
					cryptor = new TicketCryptor((byte) 0x03,
							this.stTicket.getStKey());
				} else {
					cryptor = new PlainCryptor();
				}
			} else {
				cryptor = new PlainCryptor();
			}
			break;
		}
		default:
			cryptor = new NullCryptor();
			break;
		}

		return cryptor;
	}
}
