/*
 * Describes a contact from the API, plus transient local state for searching and sorting contacts.
 * initMatch lazily parses the nickname into a SearchUnit and creates a reusable match buffer.
 * resetMatch clears the match, and setMatchInfo records the matched keyword and its position in
 * the nickname, which BY_MATCH_POSITION then sorts on. setSearchKey and setSearchKeyAlt each keep
 * only their first key and parse it. The two comparator classes put null contacts last and fall
 * back to comparing nicknames by pinyin initials.
 */
package com.here.chat.common.hereapi.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.here.chat.common.text.DisplayNameUtil;
import com.here.chat.common.text.PinyinComparator;
import com.search.model.SearchUnit;
import com.search.util.SearchUnitParser;
import com.daltavia.utils.DaltaviaLog;

import java.util.Comparator;

/**
 * 联系人
 */
public class ContactBean
{
    /**
     * Records which field a search result matched on; Null means there is no current match.
     */
    public static enum SearchType
    {
        Null,
        Remark,
        NickName,
        ContactName;
    }

    private static final String TAG = ContactBean.class.getSimpleName();

    /**
     * 联系人昵称
     */
    @SerializedName("nick_name")
    public String nickName = "";
    /**
     * Transient, so Gson neither reads nor writes it; initMatch builds it from nickName.
     */
    public transient SearchUnit nickNameKey;

    /**
     * 联系人手机号hash
     */
    @SerializedName("phone_hash")
    public String phoneHash;

    /**
     * 联系人uid（可以为空）
     */
    @SerializedName("uid")
    public String uid;

    /**
     * 联系人共有好友数量
     */
    @SerializedName("common_friend_count")
    public int commonFriendCount;

    /**
     * 联系人头像
     */
    @SerializedName("head_img_url")
    public String headImgUrl;

    /**
     * 对方好友总数
     */
    @SerializedName("friend_count")
    public int friendCount;

    /**
     * 对方导入的手机联系人数量
     */
    @SerializedName("contact_count")
    public int contactCount;

    // 以下字段，用于本地显示使用，跟api返回无关
    public transient SearchType searchType;
    /**
     * Position of the matched keyword within the nickname, or -1 when nothing has matched or
     * indexOf finds no occurrence.
     */
    private transient int matchIndex;
    public transient StringBuffer matchText;
    public transient int matchRank;
    // 最近活跃时间
    public transient long lastActiveTime;
    /**
     * Makes initMatch run its setup once; a failed attempt resets it to false so a later call
     * retries.
     */
    private transient boolean initialized = false;

    /**
     * Sorts ascending by matchIndex, so earlier matches come first and contacts still at -1 sort
     * ahead of all matched ones.
     */
    public static Comparator<ContactBean> BY_MATCH_POSITION = new Comparator<ContactBean>()
    {
        @Override
        public int compare(ContactBean contactBean, ContactBean contactBean2)
        {
            // 按匹配位置先后排序
            return contactBean.matchIndex - contactBean2.matchIndex;
        }
    };

    /**
     * ellipsize returns "" for a null or empty nickname and cuts names longer than 7 code points
     * to 7 plus "...".
     */
    public final String getShortNickName()
    {
        return DisplayNameUtil.ellipsize(nickName);
    }

    public final void initMatch()
    {
        if (!initialized)
        {
            try
            {
                // Set before the parse so a nested call during setup does nothing; the catch block
                // turns it back off on failure, although nickNameKey and matchText may already be
                // assigned by then.
                initialized = true;
                searchType = SearchType.NickName;

                nickNameKey = new SearchUnit(nickName);
                matchText = new StringBuffer();
                matchIndex = -1;

                // Any Throwable, errors included, is logged instead of propagated, and leaves the
                // contact retryable.
                SearchUnitParser.parse(nickNameKey);
            }
            catch (Throwable e)
            {
                DaltaviaLog.logException(TAG, e);
                initialized = false;
            }
        }
    }

    /**
     * Calls initMatch first because matchText is created only there; the buffer is then cleared in
     * place instead of replaced.
     */
    public final void resetMatch()
    {
        initMatch();
        searchType = SearchType.Null;
        matchText.delete(0, matchText.length());
        matchIndex = -1;
    }

    /**
     * Needs matchText to exist, which initMatch ensures, and the SearchUnit's matchedKeyword to be
     * set. The parameter named matchText shadows the field, so the buffer is reached through this.
     * Example: nickname "Alice" and keyword "li" give matchIndex 1.
     */
    public final void setMatchInfo(SearchType type, SearchUnit matchText, String nickName)
    {
        this.searchType = type;
        this.matchText.delete(0, this.matchText.length());
        this.matchText.append(matchText.matchedKeyword.toString());
        this.matchIndex = nickName.indexOf(matchText.matchedKeyword.toString());
    }

    private transient SearchUnit searchKey;
    private transient SearchUnit searchKeyAlt;

    public final SearchUnit getSearchKey()
    {
        return searchKey;
    }

    /**
     * Keeps only the first non-null key, and later calls return unchanged; a null argument leaves
     * the slot open. If the parser throws ExceptionInInitializerError, initMatch runs, and it
     * parses nickName under its own catch.
     */
    public final void setSearchKey(SearchUnit searchKey)
    {
        if (this.searchKey != null)
        {
            return;
        }
        this.searchKey = searchKey;
        try
        {
            SearchUnitParser.parse(this.searchKey);
        }
        catch (Throwable e)
        {
            DaltaviaLog.logException(TAG, e);
            if (e instanceof ExceptionInInitializerError)
            {
                initMatch();
            }
        }
    }

    public final SearchUnit getSearchKeyAlt()
    {
        return searchKeyAlt;
    }

    /**
     * Follows the same keep-first rule and error handling as setSearchKey, but for the alternate
     * key.
     */
    public final void setSearchKeyAlt(SearchUnit searchKeyAlt)
    {
        if (this.searchKeyAlt != null)
        {
            return;
        }
        this.searchKeyAlt = searchKeyAlt;
        try
        {
            SearchUnitParser.parse(this.searchKeyAlt);
        }
        catch (Throwable e)
        {
            DaltaviaLog.logException(TAG, e);
            if (e instanceof ExceptionInInitializerError)
            {
                initMatch();
            }
        }
    }

    /**
     * Puts null contacts last and orders the others by nickname initials through PinyinComparator.
     */
    public static final class SearchKeyComparator implements Comparator<ContactBean>
    {
        @Override
        public final int compare(ContactBean lhs, ContactBean rhs)
        {
            if (lhs == null && rhs == null)
            {
                return 0;
            }
            else if (lhs == null)
            {
                return 1;
            }
            else if (rhs == null)
            {
                return -1;
            }
            else
            {
                return PinyinComparator.compareInitials(lhs.nickName, rhs.nickName);
            }
        }
    }

    /**
     * Puts non-null before null, and contacts with a uid before those without. Between two
     * contacts without a uid, any with contactCount above 1 come first, higher counts first; ties
     * and pairs both at 1 or less fall back to initials. Between two contacts with a uid, a
     * nonzero lastActiveTime comes before zero, and the more recent one comes first.
     */
    public static final class FriendPriorityComparator implements Comparator<ContactBean>
    {
        @Override
        public final int compare(ContactBean lhs, ContactBean rhs)
        {
            if (lhs == null && rhs == null)
            {
                return 0;
            }
            else if (lhs == null)
            {
                return 1;
            }
            else if (rhs == null)
            {
                return -1;
            }
            else if (TextUtils.isEmpty(lhs.uid) && TextUtils.isEmpty(rhs.uid))
            {
                // 两个都不是好友
                if (lhs.contactCount > 1 || rhs.contactCount > 1)
                {
                    // 导入联系人多的排前面
                    if (lhs.contactCount <= 1)
                    {
                        return 1;
                    }
                    else if (rhs.contactCount <= 1)
                    {
                        return -1;
                    }
                    // Example: counts 5 and 3 give diff 2, which returns -1, putting the contact
                    // with 5 first.
                    int diff = lhs.contactCount - rhs.contactCount;
                    if (diff == 0)
                    {
                        return PinyinComparator.compareInitials(lhs.nickName, rhs.nickName);
                    }
                    return diff < 0 ? 1 : -1;
                }
                else
                {
                    return PinyinComparator.compareInitials(lhs.nickName, rhs.nickName);
                }
            }
            else if (TextUtils.isEmpty(lhs.uid))
            {
                return 1;
            }
            else if (TextUtils.isEmpty(rhs.uid))
            {
                return -1;
            }
            // Reached only when both have a uid.
            if (lhs.lastActiveTime == 0 && rhs.lastActiveTime != 0)
            {
                return 1;
            }
            else if (rhs.lastActiveTime == 0 && lhs.lastActiveTime != 0)
            {
                return -1;
            }
            else
            {
                // If either time is not positive, for example both zero or one negative, the order
                // falls back to initials.
                if (lhs.lastActiveTime > 0 && rhs.lastActiveTime > 0)
                {
                    return lhs.lastActiveTime < rhs.lastActiveTime ? 1 : (lhs.lastActiveTime > rhs.lastActiveTime ? -1 : 0);
                }
                return PinyinComparator.compareInitials(lhs.nickName, rhs.nickName);
            }
        }
    }
}
