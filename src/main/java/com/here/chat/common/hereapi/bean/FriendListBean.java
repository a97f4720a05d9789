/*
 * Gson bean for a friend list response, holding real friends, virtual friends and robots as
 * separate lists plus a list of robot uid strings. getAllFriends merges the three lists into a new
 * list and marks each virtual and robot entry as checked; getRobotAndVirtualIds gathers the uids
 * of those entries into a set.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class FriendListBean
{
    /**
     * 好友信息
     */
    @SerializedName("friends")
    public List<UserInfo3> friends;

    /**
     * 虚拟好友
     */
    @SerializedName("virtual_friends")
    public List<UserInfo3> virtualFriends;

    /**
     * 系统好友
     */
    @SerializedName("robots")
    public List<UserInfo3> robots;

    @SerializedName("robot_uids")
    public List<String> robotUids;

    /**
     * Adds friends, then virtual friends, then robots, skipping null lists. It sets checked on the
     * UserInfo3 objects themselves, so the flag stays on this bean's entries after the call.
     */
    public final List<UserInfo3> getAllFriends()
    {
        List<UserInfo3> friendList = new ArrayList<>();
        if (friends != null)
        {
            friendList.addAll(friends);
        }
        if (virtualFriends != null)
        {
            for (UserInfo3 userInfo3 : virtualFriends)
            {
                userInfo3.checked = true;
            }
            friendList.addAll(virtualFriends);
        }
        if (robots != null)
        {
            for (UserInfo3 userInfo3 : robots)
            {
                userInfo3.checked = true;
            }
            friendList.addAll(robots);
        }
        return friendList;
    }

    /**
     * robotUids is not read here; the ids come from the uid field of each robot and virtual
     * friend, and the set drops duplicates.
     */
    public final HashSet<String> getRobotAndVirtualIds()
    {
        HashSet<String> ids = new HashSet<>();
        if (robots != null && !robots.isEmpty())
        {
            for (UserInfo3 robot : robots)
            {
                ids.add(robot.uid);
            }
        }
        if (virtualFriends != null && !virtualFriends.isEmpty())
        {
            for (UserInfo3 virtual : virtualFriends)
            {
                ids.add(virtual.uid);
            }
        }
        return ids;
    }
}
