/*
 * Defines the fixed vocabulary of statistics events as a catalogue of screens and the user actions
 * on each screen, kept entirely as nested enums with no state or methods. The Pages enum ties each
 * screen to a Chinese label and to the Class object of the sibling enum that lists that screen's
 * actions, so one Pages value leads to its whole set of actions. Every action enum carries its own
 * Chinese label in chineseMeaning. An event is therefore identified by a page constant together
 * with an action constant from the enum that page points at.
 */
package com.here.chat.stat

/**
 * Acts only as a namespace: nested enum classes in Kotlin do not capture an outer instance, so
 * callers refer to them as StatConstants.Pages or StatConstants.Home without constructing
 * StatConstants. Within this class, labels are not unique: "返回" is the label of both
 * Conversation.BACK and AddFriendVerification.CLOSE, and "关闭" appears in many enums. Constant
 * names repeat as well, for example BACK, CLOSE and EXPOSURE. Neither a label nor a constant name
 * on its own pins down an event; the enclosing enum is needed too. Each Pages constant points at a
 * different action enum, and some enum names differ from their page names, e.g. DEFEND_MAP uses
 * GuardMap and QR_CODE_PAGE uses QRCode.
 */
class StatConstants {
    /**
     * 页面
     */
    enum class Pages(val chineseMeaning: String, val actionCls: Class<*>) {
        /**
         * 主界面
         */
        HOME("主界面", Home::class.java),

        /**
         * 会话列表
         */
        CONVERSATION("会话列表", Conversation::class.java),

        /**
         * 搜索界面
         */
        SEARCH("搜索界面", Search::class.java),

        /**
         * 好友对话
         */
        CHAT("好友对话", Chat::class.java),

        /**
         * 隐私设置
         */
        PRIVACY_SETTINGS("隐私设置", PrivacySettings::class.java),

        /**
         * 添加好友
         */
        ADD_FRIEND("添加好友", AddFriend::class.java),

        /**
         * 我的好友
         */
        MY_FRIENDS("我的好友", MyFriends::class.java),

        /**
         * 系统设置
         */
        SYS_SETTINGS("系统设置", SysSettings::class.java),

        /**
         * 选择登陆方式
         */
        LOGIN_CHOSE("选择登陆方式", LoginChose::class.java),

        /**
         * 输入手机号码
         */
        PHONE_INPUT("输入手机号码", PhoneInput::class.java),

        /**
         * 校验手机号码
         */
        PHONE_VERIFY("校验手机号码", PhoneVerify::class.java),

        /**
         * 获取通讯录权限
         */
        CONTACT("获取通讯录权限", Contact::class.java),

        /**
         * 登录时好友推荐
         */
        FRIEND_RECOMMEND("登录时好友推荐", FriendRecommend::class.java),

        /**
         * 获取位置权限
         */
        LOCATION_AUTHORITY("获取位置权限", LocationAuthority::class.java),

        /**
         * 好友地图
         */
        HOME_MAP("好友地图", HomeMap::class.java),

        /**
         * 个人中心
         */
        USER_CENTER("个人中心", UserCenter::class.java),

        /**
         * 好友详情
         */
        FRIEND_PROFILE("好友详情", FriendProfile::class.java),

        /**
         * 好友请求提醒
         */
        ADD_FRIEND_NOTE("好友请求提醒", AddFriendNote::class.java),

        /**
         * 对方通过了你的好友请求提醒
         */
        CONFIRM_FRIEND_NOTE("对方通过了你的好友请求提醒", ConfirmFriendNote::class.java),

        /**
         * 好友推荐提醒
         */
        RECOMMEND_FRIEND_NOTE("好友推荐提醒", RecommendFriendNote::class.java),

        /**
         * 表情解锁提醒
         */
        FACE_UNLOCK("表情解锁提醒", FaceUnlock::class.java),

        /**
         * 分享
         */
        SHARE("分享", Share::class.java),

        /**
         * 截屏分享
         */
        SCREEN_SHOT_SHARE("截屏分享", ScreenShotShare::class.java),

        /**
         * 空页面
         */
        EMPTY("空页面", Empty::class.java),

        /**
         * 分享位置前
         */
        SHARE_LOCATION_BEFORE("分享位置前", ShareLocationBefore::class.java),

        /**
         * 分享位置中
         */
        SHARING_LOCATION("分享位置中", SharingLocation::class.java),

        /**
         * 通过剪贴板邀请码添加好友
         */
        ADD_FRIEND_BY_SHARE_CODE("通过剪贴板邀请码添加好友", AddFriendByShareCode::class.java),

        /**
         * 新手引导
         */
        NEW_USER_GUIDE("新手引导", NewUserGuide::class.java),

        /**
         * 邀请首个好友引导
         */
        ADD_FRIEND_GUIDE("邀请首个好友引导", AddFirstFriendGuide::class.java),

        /**
         * 添加好友时的信息提交
         */
        ADD_FRIEND_VERIFICATION("添加好友时的信息提交", AddFriendVerification::class.java),

        /**
         * 接受好友时的备注确认
         */
        CONFIRM_FRIEND_REMARK_NAME("接受好友时的备注确认", ConfirmFriendRemarkName::class.java),

        /**
         * 确定修改了昵称
         */
        CONFIRM_USER_NAME("确定修改了昵称", ConfirmUserName::class.java),

        /**
         * 确定修改了头像
         */
        CONFIRM_USER_HEAD("确定修改了头像", ConfirmUserHead::class.java),

        /**
         * 相机
         */
        CAMERA("相机", Camera::class.java),

        /**
         * 表情分享
         */
        SHARE_FACE("表情分享", ShareFace::class.java),

        /**
         * 偷瞄分享
         */
        SHARE_PEEK("偷瞄分享", SharePeek::class.java),

        /**
         * 我的二维码页面
         */
        QR_CODE_PAGE("我的二维码页面", QRCode::class.java),

        /**
         * 扫一扫页面
         */
        SCAN_QR_PAGE("扫一扫页面", ScanQR::class.java),

        /**
         * 保活引导
         */
        AUTO_START_GUIDE("保活引导", AutoStartGuide::class.java),

        /**
         * 开始守护
         */
        START_GUARD("开始守护", StartGuard::class.java),

        /**
         * 添加紧急联系人
         */
        ADD_GUARD_CONTACT("添加紧急联系人", AddGuardContact::class.java),

        /**
         * 发起守护地图轨迹界面
         */
        DEFEND_MAP("发起守护地图轨迹界面", GuardMap::class.java),

        /**
         * 一键求救界面
         */
        ONE_KEY_HELP("一键求救界面", OneKeyHelp::class.java),

        /**
         * 已经安全界面
         */
        ALREADY_SAFETY("已经安全界面", AlreadySafety::class.java),

        /**
         * 守护好友的地图界面
         */
        PROTECT_FRIEND_MAP("守护好友的地图界面", ProtectFriendMap::class.java),

        /**
         * 通知栏
         */
        NOTIFICATION("通知栏", Notification::class.java),

        /**
         * 定时隐身界面
         */
        TIMING_HIDE("定时隐身界面", TimingHide::class.java)
    }

    /**
     * 主界面
     */
    enum class Home(val chineseMeaning: String) {

        /**
         * 曝光
         */
        EXPOSURE("曝光"),

        /**
         * 进入会话列表
         */
        TO_CONVERSATION("进入会话列表"),

        /**
         * 进入个人中心
         */
        TO_USER_CENTER("进入个人中心"),

        /**
         * 进入添加好友
         */
        TO_ADD_FRIEND("进入添加好友"),

        /**
         * 进入位置分享
         */
        TO_SHARE_LOCATION("进入位置分享"),

        /**
         * 进入我要守护界面
         */
        TO_GUARD("进入我要守护界面"),

        /**
         * 进入一键求救界面
         */
        TO_ONE_KEY_HELP("进入一键求救界面"),

        /**
         * 进入守护好友界面
         */
        TO_PROTECT_FRIEND_MAP("进入守护好友界面"),

        /**
         * 进入到初始化界面
         */
        TO_INIT("进入到初始化界面"),

        /**
         * 进入到定时隐身界面
         */
        TO_TIMING_HIDE("进入到定时隐身界面")
    }

    /**
     * Holds the actions for the conversation list and is the class that Pages.CONVERSATION points
     * at through actionCls. Unlike Home and several other screens, it has no EXPOSURE constant.
     * Because actionCls is typed Class<*>, the compiler does not check that a Pages entry and the
     * actions logged with it belong together. The Java reflection call actionCls.enumConstants on
     * Pages.CONVERSATION would return these five values in declaration order. Inserting a constant
     * shifts the ordinal of every constant after it, while name() and chineseMeaning stay the
     * same.
     */
    enum class Conversation(val chineseMeaning: String) {

        /**
         * 调整界面高度
         */
        WINDOW_CHANGE("调整界面高度"),

        /**
         * 打开搜索界面
         */
        TO_SEARCH("打开搜索界面"),

        /**
         * 打开好友对话
         */
        TO_CHAT("打开好友对话"),

        /**
         * 返回
         */
        BACK("返回"),

        /**
         * 添加好友
         */
        ADD_FRIEND("添加好友")
    }

    /**
     * Holds the actions for the search screen, reached from Pages.SEARCH. WX, QQ and ACCEPT reuse
     * the exact names and labels of the matching AddFriend constants ("点击微信好友", "点击QQ好友",
     * "接受添加好友请求"). ADD_FRIEND likewise matches Conversation.ADD_FRIEND in both name and label.
     * Code that needs to tell these apart must keep the enum type or the Pages value, since
     * comparing name() or chineseMeaning alone would merge events from different screens.
     */
    enum class Search(val chineseMeaning: String) {

        /**
         * 打开对话
         */
        TO_CHAT("打开对话"),

        /**
         * 添加好友
         */
        ADD_FRIEND("添加好友"),

        /**
         * 邀请好友
         */
        INVITE_FRIEND("邀请好友"),

        /**
         * 点击微信好友
         */
        WX("点击微信好友"),

        /**
         * 点击QQ好友
         */
        QQ("点击QQ好友"),

        /**
         * 接受添加好友请求
         */
        ACCEPT("接受添加好友请求")
    }

    /**
     * 好友对话
     */
    enum class Chat(val chineseMeaning: String) {

        /**
         * 退出聊天界面
         */
        BACK("退出聊天界面"),

        /**
         * 打开[好友详情]
         */
        FRIEND_PROFILE("打开[好友详情]")
    }

    /**
     * 隐私设置
     */
    enum class PrivacySettings(val chineseMeaning: String) {

        /**
         * 曝光
         */
        EXPOSURE("个人隐私设置"),

        /**
         * 定时隐身界面
         */
        TIMING_HIDE("定时隐身界面")
    }

    /**
     * 添加好友
     */
    enum class AddFriend(val chineseMeaning: String) {

        /**
         * 搜索手机号码
         */
        SEARCH_PHONE("搜索手机号码"),

        /**
         * 点击微信好友
         */
        WX("点击微信好友"),

        /**
         * 点击QQ好友
         */
        QQ("点击QQ好友"),

        /**
         * 添加推荐的好友
         */
        ADD_RECOMMEND("添加推荐的好友"),

        /**
         * 邀请通讯录好友
         */
        INVITE("邀请通讯录好友"),

        /**
         * 接受添加好友请求
         */
        ACCEPT("接受添加好友请求"),

        /**
         * 打开[导入通讯录]
         */
        IMPORT_CONTACT("打开[导入通讯录]")
    }

    /**
     * 我的好友
     */
    enum class MyFriends(val chineseMeaning: String) {

        /**
         * 打开[好友详情]
         */
        FRIEND_PROFILE("打开[好友详情]"),

        /**
         * 打开[添加好友]
         */
        TO_ADD_FRIEND("打开[添加好友]"),

        /**
         * 删除好友
         */
        DELETE_FRIEND("删除好友")
    }

    /**
     * 系统设置
     */
    enum class SysSettings(val chineseMeaning: String) {

        /**
         * 曝光
         */
        EXPOSURE("系统设置")
    }

    /**
     * 选择登录方式
     */
    enum class LoginChose(val chineseMeaning: String) {

        /**
         * QQ登录
         */
        QQ("QQ登录"),

        /**
         * 微信登录
         */
        WX("微信登录"),

        /**
         * 曝光
         */
        EXPOSURE("曝光")
    }

    /**
     * 输入手机号码
     */
    enum class PhoneInput(val chineseMeaning: String) {

        /**
         * 手机号输入完成
         */
        INPUT_FINISH("手机号输入完成"),

        /**
         * 曝光
         */
        EXPOSURE("曝光")
    }

    /**
     * 校验手机号码
     */
    enum class PhoneVerify(val chineseMeaning: String) {

        /**
         * 验证码校验成功
         */
        INPUT_FINISH("验证码校验成功"),

        /**
         * 曝光
         */
        EXPOSURE("曝光"),

        /**
         * 重新发送验证码
         */
        RESEND_VERIFICATION_CODE("重新发送验证码")
    }

    /**
     * 获取通讯录权限
     */
    enum class Contact(val chineseMeaning: String) {

        /**
         * 导入通讯录
         */
        LOAD("导入通讯录"),

        /**
         * 曝光
         */
        EXPOSURE("曝光")
    }

    /**
     * 登录时好友推荐
     */
    enum class FriendRecommend(val chineseMeaning: String) {

        /**
         * 添加好友
         */
        ADD("添加好友"),

        /**
         * 跳过
         */
        IGNORE("跳过"),

        /**
         * 一键添加
         */
        ONE_KEY_ADD("一键添加"),

        /**
         * 下一步
         */
        NEXT_STEP("下一步"),

        /**
         * 点击微信好友
         */
        WX("点击微信好友"),

        /**
         * 点击QQ好友
         */
        QQ("点击QQ好友"),

        /**
         * 曝光
         */
        EXPOSURE("曝光")
    }

    /**
     * 获取位置权限
     */
    enum class LocationAuthority(val chineseMeaning: String) {

        /**
         * 获取我的位置
         */
        INIT_LOCATION("获取我的位置"),

        /**
         * 曝光
         */
        EXPOSURE("曝光")
    }

    /**
     * 好友地图
     */
    enum class HomeMap(val chineseMeaning: String) {

        /**
         * 缩放地图
         */
        ZOOM_CHANGE("缩放地图"),

        /**
         * 点击回到初始状态
         */
        TO_INIT_STATUS("点击回到初始状态"),

        /**
         * 点选好友
         */
        SELECT_FRIEND("点选好友"),

        /**
         * 关闭[好友对话]
         */
        CLOSE_CHAT("关闭[好友对话]")
    }

    /**
     * 个人中心
     */
    enum class UserCenter(val chineseMeaning: String) {

        /**
         * 点击自己头像
         */
        ICON("点击自己头像"),

        /**
         * 打开[隐私设置]
         */
        TO_PRIVACY_SETTINGS("打开[隐私设置]"),

        /**
         * 打开[添加好友]
         */
        TO_ADD_FRIEND("打开[添加好友]"),

        /**
         * 打开[我的好友]
         */
        TO_MY_FRIENDS("打开[我的好友]"),

        /**
         * 打开[系统设置]
         */
        TO_SYS_SETTINGS("打开[系统设置]"),

        /**
         * 关闭 [个人中心]
         */
        CLOSE("关闭 [个人中心]"),

        /**
         * 打开[被偷瞄次数]
         */
        TO_PEEK("打开[被偷瞄次数]"),

        /**
         * 打开[收到表情]
         */
        TO_FACE_RECEIVE("打开[收到表情]"),

        /**
         * 打开[我要守护]
         */
        TO_START_GUARD("打开[我要守护]")
    }

    /**
     * 好友详情
     */
    enum class FriendProfile(val chineseMeaning: String) {

        /**
         * 修改隐私设置
         */
        MODE_UPDATE("修改隐私设置"),

        /**
         * 添加好友的好友
         */
        ADD_FRIEND("添加好友的好友"),

        /**
         * 点击发起聊天
         */
        TO_CHAT("点击发起聊天"),

        /**
         * 关闭好友详情
         */
        CLOSE("关闭好友详情"),

        /**
         * 更新好友备注
         */
        UPDATE_REMARK("更新好友备注"),

        /**
         * 点击菜单项
         */
        MENU("点击菜单项"),

        /**
         * 点击修改备注
         */
        REMARK("点击修改备注"),

        /**
         * 点击昵称
         */
        NICKNAME("点击昵称")
    }

    /**
     * 好友请求提醒
     */
    enum class AddFriendNote(val chineseMeaning: String) {

        /**
         * 点击接受
         */
        ACCEPT("点击接受"),

        /**
         * 关闭
         */
        CLOSE("关闭"),

        /**
         * back键
         */
        BACK("back键")
    }

    /**
     * 对方通过了你的好友请求提醒
     */
    enum class ConfirmFriendNote(val chineseMeaning: String) {

        /**
         * 点击开始聊天
         */
        TO_CHAT("点击开始聊天"),

        /**
         * 关闭
         */
        CLOSE("关闭"),

        /**
         * back键
         */
        BACK("back键")
    }

    /**
     * 好友推荐提醒
     */
    enum class RecommendFriendNote(val chineseMeaning: String) {

        /**
         * 点击加为好友
         */
        ADD_FRIEND("点击加为好友"),

        /**
         * 关闭
         */
        CLOSE("关闭"),

        /**
         * back键
         */
        BACK("back键")
    }

    /**
     * 表情解锁提醒
     */
    enum class FaceUnlock(val chineseMeaning: String) {

        /**
         * 点击炫耀一下
         */
        FLAUNT("点击炫耀一下"),

        /**
         * 关闭
         */
        CLOSE("关闭"),

        /**
         * back键
         */
        BACK("back键")
    }

    /**
     * 分享
     */
    enum class Share(val chineseMeaning: String) {

        /**
         * 分享成功
         */
        SUCCESS("分享成功"),

        /**
         * 分享失败
         */
        FAIL("分享失败"),

        /**
         * 取消分享
         */
        CANCEL("取消分享")
    }

    /**
     * 截屏分享
     */
    enum class ScreenShotShare(val chineseMeaning: String) {

        /**
         * 点击分享给朋友
         */
        SHARE("点击分享给朋友"),

        /**
         * 关闭
         */
        CLOSE("关闭")
    }

    /**
     * 空页面
     */
    enum class Empty(val chineseMeaning: String) {

        /**
         * 截屏
         */
        SCREEN_SHOT("截屏")
    }

    /**
     * 分享位置前
     */
    enum class ShareLocationBefore(val chineseMeaning: String) {

        /**
         * 编辑分享标题
         */
        EDIT_SHARE_TITLE("编辑分享标题"),

        /**
         * back键
         */
        BACK("back键"),

        /**
         * qq分享
         */
        SHARE_QQ("qq分享"),

        /**
         * qq空间分享
         */
        SHARE_QZONE("qq空间分享"),

        /**
         * 微信分享
         */
        SHARE_WX("微信分享"),

        /**
         * 微信朋友圈分享
         */
        SHARE_WX_TIMELINE("微信朋友圈分享"),

        /**
         * 微博分享
         */
        SHARE_WEI_BO("微博分享"),

        /**
         * 复制链接分享
         */
        SHARE_LINK("复制链接分享")
    }

    /**
     * 分享位置中
     */
    enum class SharingLocation(val chineseMeaning: String) {

        /**
         * back键
         */
        BACK("back键"),

        /**
         * qq分享
         */
        SHARE_QQ("qq分享"),

        /**
         * qq空间分享
         */
        SHARE_QZONE("qq空间分享"),

        /**
         * 微信分享
         */
        SHARE_WX("微信分享"),

        /**
         * 微信朋友圈分享
         */
        SHARE_WX_TIMELINE("微信朋友圈分享"),

        /**
         * 微博分享
         */
        SHARE_WEI_BO("微博分享"),

        /**
         * 复制链接分享
         */
        SHARE_LINK("复制链接分享"),

        /**
         * 延长分享时间
         */
        DELAY_SHARE("延长分享时间"),

        /**
         * 取消分享
         */
        CANCEL_SHARE("取消分享"),

        /**
         * 确定取消分享
         */
        DIALOG_CONFIRM_CANCEL_SHARE("确定取消分享"),

        /**
         * 不取消分享
         */
        DIALOG_NOT_CANCEL_SHARE("不取消分享")
    }

    /**
     * 通过剪贴板邀请码添加好友
     */
    enum class AddFriendByShareCode(val chineseMeaning: String) {

        /**
         * 关闭
         */
        CLOSE("关闭"),

        /**
         * 检测到邀请码
         */
        CHECKED_SHARE_CODE("检测到邀请码"),

        /**
         * 点击<添加好友>
         */
        CLICK_ADD_FRIEND("点击<添加好友>")
    }

    /**
     * 新手引导
     */
    enum class NewUserGuide(val chineseMeaning: String) {

        /**
         * 新手引导结束
         */
        GUIDE_FINISH("新手引导结束")
    }

    /**
     * 邀请首个好友引导
     */
    enum class AddFirstFriendGuide(val chineseMeaning: String) {

        /**
         * 点击 <邀请 Ta>
         */
        CLICK_INVITE("点击 <邀请 Ta>"),

        /**
         * 关闭引导
         */
        CLOSE("关闭引导")
    }

    /**
     * 添加好友时的信息提交
     */
    enum class AddFriendVerification(val chineseMeaning: String) {

        /**
         * 提交申请
         */
        SUBMIT_APPLICATIONS("提交申请"),

        /**
         * 返回
         */
        CLOSE("返回")
    }

    /**
     * 接受好友时的备注确认
     */
    enum class ConfirmFriendRemarkName(val chineseMeaning: String) {

        /**
         * 提交
         */
        SUBMIT_APPLICATIONS("提交"),

        /**
         * 取消
         */
        CLOSE("取消")
    }

    /**
     * 确定修改了昵称
     */
    enum class ConfirmUserName(val chineseMeaning: String) {

        /**
         * 确认
         */
        SUBMIT_APPLICATIONS("确认")
    }

    /**
     * 确定修改了头像
     */
    enum class ConfirmUserHead(val chineseMeaning: String) {

        /**
         * 确认
         */
        SUBMIT_APPLICATIONS("确认")
    }

    /**
     * 相机
     */
    enum class Camera(val chineseMeaning: String) {

        /**
         * 打开[发送器]
         */
        PHOTO_SENDER_OPEN("打开[发送器]"),

        /**
         * 关闭[发送器]
         */
        PHOTO_SENDER_CLOSE("关闭[发送器]"),

        /**
         * 拍照
         */
        TAKE_PICTURE("拍照"),

        /**
         * 发送图片
         */
        SEND_PICTURE("发送图片")
    }

    /**
     * 表情分享
     */
    enum class ShareFace(val chineseMeaning: String) {

        /**
         * 关闭[收到表情]
         */
        CLOSE("关闭[收到表情]"),

        /**
         * 分享 收到表情
         */
        SHARE("分享 收到表情")
    }

    /**
     * 偷瞄分享
     */
    enum class SharePeek(val chineseMeaning: String) {

        /**
         * 关闭[被偷瞄次数]
         */
        CLOSE("关闭[被偷瞄次数]"),

        /**
         * 分享 被偷瞄次数
         */
        SHARE("分享 被偷瞄次数")
    }

    /**
     * 我的二维码页面
     */
    enum class QRCode(val chineseMeaning: String) {

        /**
         * 打开[扫一扫]
         */
        OPEN_SCAN_QR("打开[扫一扫]")
    }

    /**
     * 扫一扫页面
     */
    enum class ScanQR(val chineseMeaning: String) {

        /**
         * 打开我的二维码
         */
        OPEN_QR("打开我的二维码"),

        /**
         * 通过扫一扫获得邀请码
         */
        GET_INVITE_CODE("通过扫一扫获得邀请码")
    }

    /**
     * 保活引导
     */
    enum class AutoStartGuide(val chineseMeaning: String) {

        /**
         * 备选方案
         */
        ADAPTER_ALTERNATIVE("备选方案"),

        /**
         * 手管:自启-自动
         */
        ADAPTER_AUTO_START_MANUAL("手管:自启-自动"),

        /**
         * 手管:自启-手动
         */
        ADAPTER_AUTO_START_HELPER("手管:自启-手动"),

        /**
         * 手管:存活-自动
         */
        ADAPTER_APP_WHITE_LIST_MANUAL("手管:存活-自动"),

        /**
         * 手管:存活-手动
         */
        ADAPTER_APP_WHITE_LIST_HELPER("手管:存活-手动"),

        /**
         * 不支持
         */
        ADAPTER_NONE("不支持"),

        /**
         * 开始设置
         */
        SETTING_NOW("开始设置"),

        /**
         * 稍后再说
         */
        SETTING_LATER("稍后再说"),

        /**
         * 结果码
         */
        SETTING_RESULT("结果码")
    }

    /**
     * 开始守护
     */
    enum class StartGuard(val chineseMeaning: String) {

        /**
         * 开始为你守护
         */
        START_BE_PROTECT("开始为你守护"),

        /**
         * 关闭
         */
        CLOSE("关闭"),

        /**
         * 打开添加守护人界面
         */
        ADD_GUARD_CONTACT("打开添加守护人界面"),

        /**
         * 使用帮助
         */
        HELP("使用帮助")
    }

    /**
     * 添加紧急联系人
     */
    enum class AddGuardContact(val chineseMeaning: String) {

        /**
         * 保存
         */
        SAVE("保存"),

        /**
         * 关闭
         */
        CLOSE("关闭"),

        /**
         * 导入联系人
         */
        IMPORT_CONTACT("导入联系人")
    }

    /**
     * 发起守护地图轨迹界面
     */
    enum class GuardMap(val chineseMeaning: String) {

        /**
         * 关闭
         */
        CLOSE("关闭"),

        /**
         * 一键求救
         */
        ONE_KEY_HELP("一键求救"),

        /**
         * 我已安全
         */
        I_SAFE("我已安全"),

        /**
         * 共享轨迹
         */
        SHARE_LOCATION("共享轨迹")
    }

    /**
     * 一键求救界面
     */
    enum class OneKeyHelp(val chineseMeaning: String) {

        /**
         * 发送求救
         */
        SEND_HELP("发送求救"),

        /**
         * 关闭
         */
        CLOSE("关闭")
    }

    /**
     * 已经安全界面
     */
    enum class AlreadySafety(val chineseMeaning: String) {

        /**
         * 关闭
         */
        CLOSE("关闭"),

        /**
         * 推荐好友
         */
        SHARE("推荐好友")
    }

    /**
     * 守护好友的地图界面
     */
    enum class ProtectFriendMap(val chineseMeaning: String) {

        /**
         * 关闭
         */
        CLOSE("关闭"),

        /**
         * 打电话
         */
        TAKE_PHONE("打电话"),

        /**
         * 选择初始点
         */
        SELECT_FRIST("选择初始点"),

        /**
         * 选择当前点
         */
        SELECT_LAST("选择当前点")
    }

    /**
     * 通知栏
     */
    enum class Notification(val chineseMeaning: String) {

        /**
         * 一键求救
         */
        ONE_KEY_HELP("一键求救"),

        /**
         * 查看被守护界面
         */
        GUARDED("查看被守护界面")
    }

    /**
     * 定时隐身界面
     */
    enum class TimingHide(val chineseMeaning: String) {

        /**
         * 修改配置
         */
        SAVE("修改配置"),

        /**
         * 关闭
         */
        CLOSE("关闭")
    }
}
