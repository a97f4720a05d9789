/*
 * Keeps an in-memory catalogue of face items, each with small, large and stroke images, an audio
 * resource and an emoji text, plus per-user ranked face lists, and serves both through
 * static-style accessors. Loading is deferred: initFacePages returns an Observable that, once
 * subscribed, runs FacePageLoader to fill faceItemMap and audioResIds from buildFaceItems and then
 * build the four display groups, so lookups find nothing before that subscription has run.
 * Rankings are replaced wholesale by fetchFriendsFaceTop through FaceTopMapper, or set per user by
 * updateFaceTop. Changes reach registered listeners as uid callbacks posted to the main thread.
 * The nested Consumer objects are ready-made subscribers for these Observables.
 */
package com.here.chat.logic.manager

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.support.v4.util.LruCache
import com.here.chat.R
import com.here.chat.common.hereapi.ApiService
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.hereapi.bean.FriendsFaceTopData
import com.here.chat.common.support.ApiClient2
import com.here.chat.logic.login.LoginManager
import com.daltavia.utils.DaltaviaLog
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.lang.ref.SoftReference
import java.util.LinkedList
import java.util.concurrent.Callable

object FaceManager {

    @JvmStatic
    val tag: String = "FaceManager"

    /**
     * Bound to the main looper, so postFaceTopUpdate delivers every listener callback on the main
     * thread whichever thread changed the ranking.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Keyed by drawable resource id; the soft reference lets the garbage collector reclaim a
     * drawable while its entry stays, in which case getFaceDrawable loads it again.
     */
    private val drawableCache = LruCache<Int, SoftReference<Drawable>>(1024 * 1024 * 3)

    /**
     * Face index to item, filled only by FacePageLoader; until then getFaceItem returns null and
     * hasFaceItem returns false.
     */
    private val faceItemMap = HashMap<Int, FaceItem>()

    /**
     * Display pages in order, each a list of twelve items; initFaceGroups appends to this list and
     * never clears it.
     */
    private val faceGroupList = LinkedList<LinkedList<FaceItem>>()

    /**
     * User id to ranked face indexes; getFaceTopSlots reads at most the first three entries, and
     * ids with no matching face are skipped.
     */
    private val faceTopData = HashMap<String, ArrayList<Int>>()

    /**
     * Callbacks taking the uid whose ranking changed; postFaceTopUpdate calls them in insertion
     * order.
     */
    private val listenerList = ArrayList<(String) -> Unit>()

    /**
     * One audio resource per loaded item, appended in buildFaceItems order by FacePageLoader.
     */
    @JvmStatic
    val audioResIds: LinkedList<Int> = LinkedList()

    /**
     * This and the two getters below hand out the live mutable collections themselves, so changes
     * made by callers change the manager's state directly.
     */
    @JvmStatic
    val faceItems: HashMap<Int, FaceItem> get() = faceItemMap

    @JvmStatic
    val faceTopMap: HashMap<String, ArrayList<Int>> get() = faceTopData

    @JvmStatic
    val listeners: ArrayList<(String) -> Unit> get() = listenerList

    /**
     * Plain holder whose index is the key under which FacePageLoader stores it; resSmall feeds
     * getFaceTopSlots and resStroke is what resolveStrokeRes returns.
     */
    class FaceItem (@JvmField var index: Int, @JvmField var resSmall: Int, @JvmField var resBig: Int, @JvmField var resStroke: Int, @JvmField var resAudio: Int, @JvmField var emoji: String) {
        /**
         * sound and audioRes both read resAudio, and animId reads resBig; they add no state of
         * their own.
         */
        val sound get() = resAudio
        val audioRes get() = resAudio
        val animId get() = resBig
    }

    val TAG get() = tag

    fun hasFace(id: Int) = hasFaceItem(id)

    fun getFace(id: Int) = getFaceItem(id)

    fun getFacePages() = getFaceGroups()

    fun getAnimDrawable(context: Context, resId: Int) = getFaceDrawable(context, resId)

    fun loadFaces() = initFacePages()

    fun loadFacePages() = initFacePages()

    fun getTopSlots(uid: String) = getFaceTopSlots(uid)

    fun updateFaceTopList(uid: String, faceTopList: ArrayList<Int>) = updateFaceTop(uid, faceTopList)

    fun remove(uid: String) = removeFaceTop(uid)

    fun resetDaily() = resetFaceTop()

    fun addFaceTopUpdatedListener(listener: (String) -> Unit) = addFaceTopListener(listener)

    fun removeFaceTopUpdatedListener(listener: (String) -> Unit) = removeFaceTopListener(listener)

    @JvmStatic
    fun notifyFaceTopUpdate(uid: String) {
        postFaceTopUpdate(uid)
    }

    /**
     * Builds a new list on every call in four numbered blocks, 101–112, 201–212, 301–312 and
     * 1000–1025. Each index must be unique, because FacePageLoader keys faceItemMap by index and a
     * later item with the same index would replace an earlier one. Every index that initFaceGroups
     * looks up must appear here.
     */
    @JvmStatic
    fun buildFaceItems(): LinkedList<FaceItem> {

        val list = LinkedList<FaceItem>()

        list.add(FaceItem(101, R.drawable.face_101_s, R.drawable.face_101, R.drawable.face_101_stroke, R.raw.face_101, "\uD83D\uDE04"))
        list.add(FaceItem(102, R.drawable.face_102_s, R.drawable.face_102, R.drawable.face_102_stroke, R.raw.face_102, "\uD83D\uDE02"))
        list.add(FaceItem(103, R.drawable.face_103_s, R.drawable.face_103, R.drawable.face_103_stroke, R.raw.face_103, "\uD83D\uDE2D"))
        list.add(FaceItem(104, R.drawable.face_104_s, R.drawable.face_104, R.drawable.face_104_stroke, R.raw.face_104, "\uD83D\uDE21"))
        list.add(FaceItem(105, R.drawable.face_105_s, R.drawable.face_105, R.drawable.face_105_stroke, R.raw.face_105, "\uD83D\uDCA9"))
        list.add(FaceItem(106, R.drawable.face_106_s, R.drawable.face_106, R.drawable.face_106_stroke, R.raw.face_106, "\uD83D\uDC40"))
        list.add(FaceItem(107, R.drawable.face_107_s, R.drawable.face_107, R.drawable.face_107_stroke, R.raw.face_107, "\uD83D\uDCA3"))
        list.add(FaceItem(108, R.drawable.face_108_s, R.drawable.face_108, R.drawable.face_108_stroke, R.raw.face_108, "\uF023"))
        list.add(FaceItem(109, R.drawable.face_109_s, R.drawable.face_109, R.drawable.face_109_stroke, R.raw.face_109, "\uD83D\uDE97"))
        list.add(FaceItem(110, R.drawable.face_110_s, R.drawable.face_110, R.drawable.face_110_stroke, R.raw.face_110, "\uD83C\uDF5B"))
        list.add(FaceItem(111, R.drawable.face_111_s, R.drawable.face_111, R.drawable.face_111_stroke, R.raw.face_111, "\uD83C\uDFAE"))
        list.add(FaceItem(112, R.drawable.face_112_s, R.drawable.face_112, R.drawable.face_112_stroke, R.raw.face_112, "\uD83C\uDFC3"))

        list.add(FaceItem(201, R.drawable.face_201_s, R.drawable.face_201, R.drawable.face_201_stroke, R.raw.face_201, "\uD83D\uDE0D"))
        list.add(FaceItem(202, R.drawable.face_202_s, R.drawable.face_202, R.drawable.face_202_stroke, R.raw.face_202, "\uD83D\uDE31"))
        list.add(FaceItem(203, R.drawable.face_203_s, R.drawable.face_203, R.drawable.face_203_stroke, R.raw.face_203, "\uD83D\uDE33"))
        list.add(FaceItem(204, R.drawable.face_204_s, R.drawable.face_204, R.drawable.face_204_stroke, R.raw.face_204, "\uD83D\uDE0F"))
        list.add(FaceItem(205, R.drawable.face_205_s, R.drawable.face_205, R.drawable.face_205_stroke, R.raw.face_205, "\uD83C\uDFC0"))
        list.add(FaceItem(206, R.drawable.face_206_s, R.drawable.face_206, R.drawable.face_206_stroke, R.raw.face_206, "\uD83C\uDF7B"))
        list.add(FaceItem(207, R.drawable.face_207_s, R.drawable.face_207, R.drawable.face_207_stroke, R.raw.face_207, "\uD83D\uDEB2"))
        list.add(FaceItem(208, R.drawable.face_208_s, R.drawable.face_208, R.drawable.face_208_stroke, R.raw.face_208, "\uD83D\uDCB3"))
        list.add(FaceItem(209, R.drawable.face_209_s, R.drawable.face_209, R.drawable.face_209_stroke, R.raw.face_209, "\uD83C\uDF08"))
        list.add(FaceItem(210, R.drawable.face_210_s, R.drawable.face_210, R.drawable.face_210_stroke, R.raw.face_210, "\uA126"))
        list.add(FaceItem(211, R.drawable.face_211_s, R.drawable.face_211, R.drawable.face_211_stroke, R.raw.face_211, "\uD83C\uDF1E"))
        list.add(FaceItem(212, R.drawable.face_212_s, R.drawable.face_212, R.drawable.face_212_stroke, R.raw.face_212, "\uD83D\uDC51"))

        list.add(FaceItem(301, R.drawable.face_301_s, R.drawable.face_301, R.drawable.face_301_stroke, R.raw.face_301, "\uD83C\uDF1A"))
        list.add(FaceItem(302, R.drawable.face_302_s, R.drawable.face_302, R.drawable.face_302_stroke, R.raw.face_302, "\uD83D\uDC4B"))
        list.add(FaceItem(303, R.drawable.face_303_s, R.drawable.face_303, R.drawable.face_303_stroke, R.raw.face_303, "\uD83D\uDE2E"))
        list.add(FaceItem(304, R.drawable.face_304_s, R.drawable.face_304, R.drawable.face_304_stroke, R.raw.face_304, "\u4920"))
        list.add(FaceItem(305, R.drawable.face_305_s, R.drawable.face_305, R.drawable.face_305_stroke, R.raw.face_305, "\uD83D\uDC37"))
        list.add(FaceItem(306, R.drawable.face_306_s, R.drawable.face_306, R.drawable.face_306_stroke, R.raw.face_306, "\uD83D\uDC4C"))
        list.add(FaceItem(307, R.drawable.face_307_s, R.drawable.face_307, R.drawable.face_307_stroke, R.raw.face_307, "\u277B"))
        list.add(FaceItem(308, R.drawable.face_308_s, R.drawable.face_308, R.drawable.face_308_stroke, R.raw.face_308, "\uD83D\uDC36"))
        list.add(FaceItem(309, R.drawable.face_309_s, R.drawable.face_309, R.drawable.face_309_stroke, R.raw.face_309, "\uD83C\uDFA4"))
        list.add(FaceItem(310, R.drawable.face_310_s, R.drawable.face_310, R.drawable.face_310_stroke, R.raw.face_310, "\uD83C\uDF82"))
        list.add(FaceItem(311, R.drawable.face_311_s, R.drawable.face_311, R.drawable.face_311_stroke, R.raw.face_311, "\uD83D\uDC8A"))
        list.add(FaceItem(312, R.drawable.face_312_s, R.drawable.face_312, R.drawable.face_312_stroke, R.raw.face_312, "\uD83D\uDD1E"))

        list.add(FaceItem(1000, R.drawable.face_1000_s, R.drawable.face_1000, R.drawable.face_1000_stroke, R.raw.face_1000, "\uD83D\uDE0A"))
        list.add(FaceItem(1001, R.drawable.face_1001_s, R.drawable.face_1001, R.drawable.face_1001_stroke, R.raw.face_1001, "\uD83D\uDE34"))
        list.add(FaceItem(1002, R.drawable.face_1002_s, R.drawable.face_1002, R.drawable.face_1002_stroke, R.raw.face_1002, "\uD83E\uDD27"))
        list.add(FaceItem(1003, R.drawable.face_1003_s, R.drawable.face_1003, R.drawable.face_1003_stroke, R.raw.face_1003, "\uD83D\uDE16"))
        list.add(FaceItem(1004, R.drawable.face_1004_s, R.drawable.face_1004, R.drawable.face_1004_stroke, R.raw.face_1004, "\uD83D\uDC80"))
        list.add(FaceItem(1005, R.drawable.face_1005_s, R.drawable.face_1005, R.drawable.face_1005_stroke, R.raw.face_1005, "\uD83C\uDF19"))
        list.add(FaceItem(1006, R.drawable.face_1006_s, R.drawable.face_1006, R.drawable.face_1006_stroke, R.raw.face_1006, "\uD83D\uDC4D"))
        list.add(FaceItem(1007, R.drawable.face_1007_s, R.drawable.face_1007, R.drawable.face_1007_stroke, R.raw.face_1007, "\uD83D\uDC4F"))
        list.add(FaceItem(1008, R.drawable.face_1008_s, R.drawable.face_1008, R.drawable.face_1008_stroke, R.raw.face_1008, "\uD83D\uDE0F"))
        list.add(FaceItem(1009, R.drawable.face_1009_s, R.drawable.face_1009, R.drawable.face_1009_stroke, R.raw.face_1009, "\uD83C\uDF6D"))
        list.add(FaceItem(1010, R.drawable.face_1010_s, R.drawable.face_1010, R.drawable.face_1010_stroke, R.raw.face_1010, "\uD83C\uDF62"))
        list.add(FaceItem(1011, R.drawable.face_1011_s, R.drawable.face_1011, R.drawable.face_1011_stroke, R.raw.face_1011, "\uD83C\uDF72"))
        list.add(FaceItem(1012, R.drawable.face_1012_s, R.drawable.face_1012, R.drawable.face_1012_stroke, R.raw.face_1012, "\uD83C\uDFAC"))
        list.add(FaceItem(1013, R.drawable.face_1013_s, R.drawable.face_1013, R.drawable.face_1013_stroke, R.raw.face_1013, "\uD83D\uDC4D"))
        list.add(FaceItem(1014, R.drawable.face_1014_s, R.drawable.face_1014, R.drawable.face_1014_stroke, R.raw.face_1014, "\u2708\uFE0F"))
        list.add(FaceItem(1015, R.drawable.face_1015_s, R.drawable.face_1015, R.drawable.face_1015_stroke, R.raw.face_1015, "\u2614\uFE0F"))
        list.add(FaceItem(1016, R.drawable.face_1016_s, R.drawable.face_1016, R.drawable.face_1016_stroke, R.raw.face_1016, "\u2744"))
        list.add(FaceItem(1017, R.drawable.face_1017_s, R.drawable.face_1017, R.drawable.face_1017_stroke, R.raw.face_1017, "\uD83C\uDFCA"))
        list.add(FaceItem(1018, R.drawable.face_1018_s, R.drawable.face_1018, R.drawable.face_1018_stroke, R.raw.face_1018, "\uD83C\uDFF8"))
        list.add(FaceItem(1019, R.drawable.face_1019_s, R.drawable.face_1019, R.drawable.face_1019_stroke, R.raw.face_101, "\uD83C\uDF81"))
        list.add(FaceItem(1020, R.drawable.face_1020_s, R.drawable.face_1020, R.drawable.face_1020_stroke, R.raw.face_101, "\uD83D\uDE04"))
        list.add(FaceItem(1021, R.drawable.face_1021_s, R.drawable.face_1021, R.drawable.face_1021_stroke, R.raw.face_101, "\uD83C\uDF39"))
        list.add(FaceItem(1022, R.drawable.face_1022_s, R.drawable.face_1022, R.drawable.face_1022_stroke, R.raw.face_101, "\u2764"))
        list.add(FaceItem(1023, R.drawable.face_1023_s, R.drawable.face_1023, R.drawable.face_1023_stroke, R.raw.face_101, "\uD83D\uDE04"))
        list.add(FaceItem(1024, R.drawable.face_1024_s, R.drawable.face_1024, R.drawable.face_1024_stroke, R.raw.face_101, "\uD83C\uDE04"))
        list.add(FaceItem(1025, R.drawable.face_1025_s, R.drawable.face_1025, R.drawable.face_1025_stroke, R.raw.face_101, "\uD83D\uDE04"))

        return list
    }

    /**
     * Returns null for an unknown index or when the catalogue has not been loaded yet.
     */
    @JvmStatic
    fun getFaceItem(id: Int): FaceItem? = faceItemMap[id]

    @JvmStatic
    fun initFaceGroups() {

        // Four display groups of twelve faces each
        val list1 = LinkedList<FaceItem>()
        list1.add(faceItemMap[101]!!)
        list1.add(faceItemMap[204]!!)
        list1.add(faceItemMap[201]!!)
        list1.add(faceItemMap[1000]!!)
        list1.add(faceItemMap[102]!!)
        list1.add(faceItemMap[103]!!)
        list1.add(faceItemMap[104]!!)
        list1.add(faceItemMap[1001]!!)
        list1.add(faceItemMap[1002]!!)
        list1.add(faceItemMap[1003]!!)
        list1.add(faceItemMap[304]!!)
        list1.add(faceItemMap[1004]!!)

        val list2 = LinkedList<FaceItem>()
        list2.add(faceItemMap[211]!!)
        list2.add(faceItemMap[1005]!!)
        list2.add(faceItemMap[106]!!)
        list2.add(faceItemMap[108]!!)
        list2.add(faceItemMap[105]!!)
        list2.add(faceItemMap[107]!!)
        list2.add(faceItemMap[212]!!)
        list2.add(faceItemMap[307]!!)
        list2.add(faceItemMap[1006]!!)
        list2.add(faceItemMap[1007]!!)
        list2.add(faceItemMap[1008]!!)
        list2.add(faceItemMap[306]!!)

        val list3 = LinkedList<FaceItem>()
        list3.add(faceItemMap[206]!!)
        list3.add(faceItemMap[1010]!!)
        list3.add(faceItemMap[1011]!!)
        list3.add(faceItemMap[1012]!!)
        list3.add(faceItemMap[112]!!)
        list3.add(faceItemMap[309]!!)
        list3.add(faceItemMap[109]!!)
        list3.add(faceItemMap[1014]!!)
        list3.add(faceItemMap[207]!!)
        list3.add(faceItemMap[205]!!)
        list3.add(faceItemMap[1017]!!)
        list3.add(faceItemMap[1018]!!)

        val list4 = LinkedList<FaceItem>()
        list4.add(faceItemMap[302]!!)
        list4.add(faceItemMap[303]!!)
        list4.add(faceItemMap[202]!!)
        list4.add(faceItemMap[301]!!)
        list4.add(faceItemMap[305]!!)
        list4.add(faceItemMap[308]!!)
        list4.add(faceItemMap[111]!!)
        list4.add(faceItemMap[312]!!)
        list4.add(faceItemMap[311]!!)
        list4.add(faceItemMap[210]!!)
        list4.add(faceItemMap[1015]!!)
        list4.add(faceItemMap[1016]!!)

        faceGroupList.add(list1)
        faceGroupList.add(list2)
        faceGroupList.add(list3)
        faceGroupList.add(list4)
    }

    @JvmStatic
    fun initFacePages(): Observable<Any> {
        DaltaviaLog.verbose(tag, "init")
        return Observable.fromCallable(FacePageLoader)
    }

    @JvmStatic
    fun resolveStrokeRes(resId: Int): Int {
        for (item in faceItemMap.values) {
            if (item.resSmall == resId || item.resBig == resId) {
                return item.resStroke
            }
        }
        return resId
    }

    @JvmStatic
    fun fetchFriendsFaceTop(): Observable<Any> {

        DaltaviaLog.debug(tag, "getFriendsFaceTopFromServer")

        return ApiClient2.createService(ApiService::class.java).getFriendsFaceTop().map(FaceTopMapper)
    }

    /**
     * 获取展示的图标列表
     */
    @JvmStatic
    fun getFaceGroups(): List<List<FaceItem>> {
        // Returns the live list, so callers see later appends and can modify it.
        return faceGroupList
    }

    @JvmStatic
    fun getFaceDrawable(context: Context, resId: Int?): Drawable? {
        val drawable: Drawable?
        if (drawableCache.get(resId ?: 0)?.get() != null) {
            drawable = drawableCache.get(resId ?: 0)!!.get()
        } else {
            drawable = context.resources.getDrawable(resId!!).mutate()
            drawableCache.put(resId, SoftReference<Drawable>(drawable))
        }
        return drawable
    }

    @JvmStatic
    fun getFaceEmoji(id: Int): String {
        if (faceItemMap.containsKey(id)) {
            return faceItemMap[id]!!.emoji
        }
        return ""
    }

    @JvmStatic
    fun hasFaceItem(id: Int): Boolean {
        return faceItemMap.containsKey(id)
    }

    @JvmStatic
    fun getFaceTopSlots(uid: String): FaceTopSlots {
        val slots = FaceTopSlots()
        if (faceTopData.containsKey(uid)) {
            val top3 = faceTopData[uid]!!
            if (top3.size > 0 && faceItemMap.containsKey(top3[0])) {
                slots.first = faceItemMap[top3[0]]!!.resSmall
            }
            if (top3.size > 1 && faceItemMap.containsKey(top3[1])) {
                slots.second = faceItemMap[top3[1]]!!.resSmall
            }
            if (top3.size > 2 && faceItemMap.containsKey(top3[2])) {
                slots.third = faceItemMap[top3[2]]!!.resSmall
            }
        }
        return slots
    }

    @Synchronized
    fun updateFaceTop(uid: String, faceTopList: ArrayList<Int>) {
        DaltaviaLog.verbose(tag, "updateFaceTop :" + uid)
        faceTopData[uid] = faceTopList
        if (LoginManager.isLoggedIn()) {
            postFaceTopUpdate(uid)
        } else {
            DaltaviaLog.debug(tag, "not notifyFaceTopUpdate ,because not login now")
        }
    }

    @JvmStatic
    fun removeFaceTop(uid: String) {
        faceTopData.remove(uid)
    }

    @JvmStatic
    private fun postFaceTopUpdate(uid: String) {
        DaltaviaLog.verbose(tag, "notifyFaceTopUpdate:" + uid)
        handler.post {
            for (listener in listenerList) {
                listener(uid)
            }
        }
    }

    @JvmStatic
    fun resetFaceTop() {
        val uidSet = faceTopData.keys
        DaltaviaLog.verbose(tag, "resetFaceTop:$uidSet")
        for (uid in uidSet) {
            faceTopData[uid]!!.clear()
            postFaceTopUpdate(uid)
        }
    }

    @JvmStatic
    fun addFaceTopListener(listener: (String) -> Unit) {
        if (!listenerList.contains(listener)) {
            listenerList.add(listener)
        }
    }

    @JvmStatic
    fun removeFaceTopListener(listener: (String) -> Unit) {
        listenerList.remove(listener)
    }

    class FaceTopSlots {
        /**
         * -1 marks a rank with no known face.
         */
        @JvmField var first: Int = -1
        @JvmField var second: Int = -1
        @JvmField var third: Int = -1
    }

    object FacePageLoader : Callable<Any> {
        /**
         * Order matters: the map and audio list are filled before initFaceGroups, which reads the
         * map with `!!`. The Unit result is the single value emitted by initFacePages.
         */
        override fun call(): Any {
            for (item in buildFaceItems()) {
                faceItemMap[item.index] = item
                audioResIds.add(item.resAudio)
            }
            initFaceGroups()
            return Unit
        }
    }

    object FaceTopMapper : Function<Any, Any> {
        /**
         * Only when the response has a non-null top3s list is the whole map cleared and rebuilt;
         * otherwise the previous rankings stay. A null uid or rank throws at `!!` and reaches the
         * subscriber as an error. No listeners are notified here; InitSuccessConsumer does that.
         */
        override fun apply(o: Any): Any {
            val response = o as ApiResponse<Any>
            if ((response as ApiResponse<FriendsFaceTopData>).data?.top3s != null) {
                faceTopMap.clear()
                DaltaviaLog.debug(tag, "get face top form server success!")
                for (top in (response as ApiResponse<FriendsFaceTopData>).data!!.top3s) {
                    faceTopMap[top.uid!!] = top.rank!!
                }
            }
            return Any()
        }
    }

    object InitSuccessConsumer : Consumer<Any> {
        /**
         * Ignores the emitted value and notifies every uid currently in faceTopMap, so it suits a
         * subscription to fetchFriendsFaceTop, whose mapper has just refilled that map.
         */
        override fun accept(o: Any) {
            DaltaviaLog.debug(tag, "init friends face top Success")
            for (uid in faceTopMap.keys) {
                notifyFaceTopUpdate(uid)
            }
        }
    }

    object InitFailureConsumer : Consumer<Throwable> {
        /**
         * Logs the failure only; any rankings already present stay as they were.
         */
        override fun accept(throwable: Throwable) {
            DaltaviaLog.debug(tag, "init friends face top failed")
            DaltaviaLog.logException(tag, throwable)
        }
    }

    /**
     * Bound to a single uid and notifies only that user once the Observable emits, whatever value
     * it emits.
     */
    class AddFriendConsumer(private val uid: String) : Consumer<Any> {
        override fun accept(o: Any) {
            DaltaviaLog.verbose(tag, "onAddFriend -> notifyFaceTopUpdate : " + uid)
            notifyFaceTopUpdate(uid)
        }
    }

    object ErrorLogConsumer : Consumer<Throwable> {
        /**
         * Only logs the error and changes no state; for subscriptions whose failures need no other
         * handling.
         */
        override fun accept(throwable: Throwable) {
            DaltaviaLog.logException(tag, throwable)
        }
    }
}
