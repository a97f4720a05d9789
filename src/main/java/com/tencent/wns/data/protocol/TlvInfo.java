/*
 * Tracks one TLV item by name and index, adding up the total length queued for sending next to a
 * separate per-send length.
 */
package com.tencent.wns.data.protocol;

final public class TlvInfo {
    String tlvName = null;
    
    public int tlvIndex = 1;

    public long createTime = System.currentTimeMillis();

    /*
     * 本次需要发送的TLV总长度
     */
    protected int totalLength = 0;
    /*
     * 单次发送TLV的长度，保证存储的最低长度
     */
    protected int perLength = 0;

    public final String getTlvKey() {
        // For example, name "auth" with index 2 gives "auth_tlvIndex2". A null name prints as
        // "null".
        return String.format("%s_tlvIndex%d", this.tlvName, this.tlvIndex);
    }

    public final void addLength(int length) {
        // Adds to a running total that nothing in this class resets.
        this.totalLength += length;
    }

    public final int getTotalLength() {
        return this.totalLength;
    }

    public final int getPerLength() {
        return perLength;
    }

    public final void setPerLength(int perLength) {
        this.perLength = perLength;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.getTlvKey()).append(" TLV PER LENGTH = ").append(this.perLength);
        return builder.toString();
    }
}
