/*
 * A plain data holder for one photo record, tied to a login user and a conversation, with a
 * message id, three URLs, a local path and a delete mark. PhotoEntityDao fills it through the
 * ten-argument constructor and the setters, and reads it through the public fields and getters.
 */
package com.greendao.photo;

public class PhotoEntity {
    /**
     * id
     */
    public Long id;
    /**
     * 登录用户id
     */
    public String loginUserId;

    /**
     * 一条聊天的id
     */
    public String conversionId;
    /**
     * 是否发送出去的（拍照）
     */
    public Boolean send;
    /**
     * timlog 聊天记录id  message
     */
    public Long timMessageId;

    /**
     * 原始的url
     */
    public String urlOriginal;

    /**
     * 缩略图，收到的不完全的照片的url
     */
    public String urlThumbnail;

    /**
     * 大图，收到的还未解除的照片
     */
    public String urlBig;

    /**
     * 本地完整图存储地址
     */
    public String localPath;

    /**
     * 删除标记
     */
    public String deleteMark;


    /**
     * Parameter order matches the DAO's column order, and PhotoEntityDao.readEntity passes the
     * values in exactly this sequence; reordering either side silently swaps fields.
     */
    public PhotoEntity(Long id, String loginUserId, String conversionId,
            Boolean send, Long timMessageId, String urlOriginal,
            String urlThumbnail, String urlBig, String localPath,
            String deleteMark) {
        this.id = id;
        this.loginUserId = loginUserId;
        this.conversionId = conversionId;
        this.send = send;
        this.timMessageId = timMessageId;
        this.urlOriginal = urlOriginal;
        this.urlThumbnail = urlThumbnail;
        this.urlBig = urlBig;
        this.localPath = localPath;
        this.deleteMark = deleteMark;
    }

    /**
     * Leaves every field null, so an entity built this way has no key until an insert assigns one.
     */
    public PhotoEntity() {
    }

    /**
     * Each accessor below only reads or assigns its field, so field access and accessor access are
     * interchangeable.
     */
    public final void setId(Long id) {
        this.id = id;
    }

    public final void setLoginUserId(String loginUserId) {
        this.loginUserId = loginUserId;
    }

    public final void setConversionId(String conversionId) {
        this.conversionId = conversionId;
    }

    public final void setSend(Boolean send) {
        this.send = send;
    }

    public final Long getTimMessageId() {
        return this.timMessageId;
    }

    public final void setTimMessageId(Long timMessageId) {
        this.timMessageId = timMessageId;
    }

    public final String getUrlOriginal() {
        return this.urlOriginal;
    }

    public final void setUrlOriginal(String urlOriginal) {
        this.urlOriginal = urlOriginal;
    }

    public final String getUrlThumbnail() {
        return this.urlThumbnail;
    }

    public final void setUrlThumbnail(String urlThumbnail) {
        this.urlThumbnail = urlThumbnail;
    }

    public final String getUrlBig() {
        return this.urlBig;
    }

    public final void setUrlBig(String urlBig) {
        this.urlBig = urlBig;
    }

    public final String getLocalPath() {
        return this.localPath;
    }

    public final void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

}
