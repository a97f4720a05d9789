/*
 * Keeps the phone's address book and the server's contact list in step for the logged-in user.
 * System contacts are read into contactsMap, keyed by phone hash with the contact name as value,
 * sent as ContactUpload entries, and the server's answer is cached in serverContactList and,
 * reduced to app users, in convertedContacts. An encrypted JSON copy of the last uploaded map is
 * kept in a local file, so autoImportContacts sends only hashes that are new since then. Each
 * public flow is an Rx chain built from the private Function and Consumer objects below, and
 * importContacts reports its progress through the step constants.
 */
package com.here.chat.logic.manager

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.here.chat.common.hereapi.ApiService
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.hereapi.bean.ContactBean
import com.here.chat.common.hereapi.bean.ContactsBean as ContactListResponse
import com.here.chat.common.hereapi.bean.ContactUpload
import com.here.chat.common.support.ApiClient2
import com.here.chat.common.support.StartupGate
import com.here.chat.common.text.CryptoUtils
import com.here.chat.common.util.HashUtils
import com.here.chat.common.text.PrefUtils
import com.here.chat.common.text.PrefsManager
import com.here.chat.logic.login.LoginManager
import com.here.chat.util.ContactsImporter
import com.daltavia.utils.FileUtils
import com.daltavia.utils.Md5Utils
import com.daltavia.utils.DaltaviaLog
import com.daltavia.utils.Stopwatch
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import permission.check.PermissionChecker
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.concurrent.Callable

/**
 * This class takes care of system contacts processing.
 * The client reads the system contacts directly, uploads the hashed phone numbers together with
 * the contact names, and fetches the server contact list (only contacts that are app users).
 */
@SuppressLint("StaticFieldLeak")
object ContactsManager {
    private val TAG = ContactsManager::class.java.simpleName
    // 通讯录导入分步
    /**
     * 初始化阶段
     */
    val startStep = 0
    /**
     * 读取手机通讯录阶段
     */
    val readPhoneStep = 1
    /**
     * 上传通讯录阶段
     */
    val uploadStep = 2
    /**
     * 获取通讯录阶段
     */
    val fetchServerStep = 3
    /**
     * 完成阶段
     */
    val finishStep = 4

    /**
     * 用于将五个阶段的进度对应具体进度数值
     */
    val progressSteps = arrayOf(
            0, // start
            20, // fetch system contacts
            50, // upload system contacts
            90, // fetch server contacts
            100 // finish
    )

    /**
     * Phone hash to contact name. readPhoneContacts replaces it as a whole while holding the
     * ContactsManager lock, and it stays empty until the first read.
     */
    var contactsMap: Map<String, String> = HashMap()
        private set
    /**
     * Latest server list, refilled in place by ContactResponseMapper. Subscribers get this same
     * instance, so a later fetch changes a list they already hold.
     */
    val serverContactList = ArrayList<ContactBean>()
    /**
     * Once true, readPhoneContacts returns contactsMap without reading the phone again. Nothing in
     * this object sets it back to false.
     */
    var contactsLoaded = false
        private set
    /**
     * App-user contacts built by CachedContactsLoader. They are reused while the list is non-empty
     * and emptied by clearContacts().
     */
    val convertedContacts = ArrayList<ContactBean>()

    var appContext: Context? = null

    @JvmStatic
    fun markContactsLoaded() {
        contactsLoaded = true
    }

    @JvmStatic
    fun isContactsImported(): Boolean {
        // Returns true only when the stored uid equals the current login uid, so another account
        // on the same device reads false.
        val preferStr = PrefUtils.getString("import_contacts_flag_user")
        if (!TextUtils.isEmpty(preferStr) && preferStr == LoginManager.getUid()) {
            return true
        }
        return false
    }

    /**
     * 导入标记已设置时，记录当前登录账号的UID
     */
    @JvmStatic
    fun updateImportContactsFlag() {
        // Only a true flag copies the current uid into the per-user key. A false or missing flag
        // leaves that key as it is.
        val flag = PrefUtils.getBoolean("import_contacts_flag", false)
        DaltaviaLog.verbose(TAG, " import contact flag is " + flag)
        if (flag) {
            DaltaviaLog.verbose(TAG, " set user import contact flag  " + flag)
            PrefUtils.putString("import_contacts_flag_user", LoginManager.getUid())
            PrefUtils.getBoolean("import_contacts_flag", false)
        }
    }

    @JvmStatic
    fun observeContactList(): Observable<Any> {
        // Emits one signal once the list is fetched, or reused from serverContactList while the
        // watchdog has not timed out. SignalMapper drops the list itself.
        return Observable.just(1)
                .flatMap(ContactFetchMapper)
                .doOnError(ContactErrorHandler)
                .map(SignalMapper)
    }

    @JvmStatic
    fun observeConvertedContacts(): Observable<ArrayList<ContactBean>> {
        return Observable.just(1)
                .flatMap(CachedContactsLoader)
    }

    @JvmStatic
    fun autoImportContacts() {
        // Background import is opt-in through this PrefsManager flag, which defaults to false.
        val flag = PrefsManager.getBoolean("import_contact_background", false)
        if (!flag) {
            DaltaviaLog.warn(TAG, "not auto import contact for the flag is : " + flag)
            return
        }

        // Reads without saving, because ChangedContactsUploader writes the file itself when it
        // finds new hashes. All work runs on the io scheduler, and every error, including a
        // missing contacts permission, is only logged.
        readPhoneContacts(false)
                .flatMap(ChangedContactsUploader)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(UploadResultConsumer, ErrorLogConsumer)
    }

    /**
     * 读取并上传通讯录，返回值为服务端通讯录列表
     */
    @JvmStatic
    fun importContacts(importStepListener: (Int) -> Unit): Observable<ArrayList<ContactBean>> {
        // The listener receives readPhoneStep, then uploadStep, fetchServerStep and finishStep.
        // Each value indexes progressSteps, so uploadStep (2) maps to 50.
        return Observable.fromCallable(Callable { importStepListener(readPhoneStep) }).flatMap(ImportContactsFunction(importStepListener))
    }

    private fun readPhoneContacts(saveToFile: Boolean): Observable<Map<String, String>> {
        // The body runs on subscription, so the permission check and the read happen on the
        // subscriber's scheduler.
        return Observable.fromCallable(Callable<Map<String, String>> {
            // The lock is held only around reads and writes of the shared fields, not during the
            // slow phone read.
            val loaded = synchronized(ContactsManager) { contactsLoaded }
            if (!loaded) {
                if (!PermissionChecker.hasPermissions(appContext, Manifest.permission.READ_CONTACTS)) {
                    // A missing permission reaches the caller as onError of the returned
                    // Observable.
                    throw PermissionException(Manifest.permission.READ_CONTACTS)
                }

                val sw = Stopwatch()
                val map = ContactsImporter.getContactNamesByHash(appContext)

                // 将自己通讯录里的自己去除，手机上如果配置了自己的电话号码，
                // 获取通讯录时也会读到自己的电话号码
                map.remove(HashUtils.hash(ContactsImporter.normalizePhone(LoginManager.getPhone())))
                sw.logElapsed(TAG, "read all contacts from phone ", false)
                synchronized(ContactsManager) {
                    // The map is published before the file save and before contactsLoaded is set.
                    contactsMap = map
                }

                try {
                    // Only loadAndSaveContacts passes true. A failed write is logged, and the read
                    // still counts as loaded.
                    if (saveToFile) {
                        saveContactsMap(map)
                    }
                } catch (e: IOException) {
                    DaltaviaLog.logException(TAG, e)
                }

                synchronized(ContactsManager) {
                    markContactsLoaded()
                }
            }
            // Later calls also end here, and then ignore saveToFile.
            return@Callable synchronized(ContactsManager) { contactsMap }
        })
    }

    @JvmStatic
    fun loadAndSaveContacts(): Observable<Map<String, String>> {
        return readPhoneContacts(true)
    }

    @JvmStatic
    fun clearContacts() {
        convertedContacts.clear()
    }

    @JvmStatic
    fun lookupContactName(md5Phone: String?): String? {
        // A null, empty or unknown hash all give an empty string.
        return if (TextUtils.isEmpty(md5Phone)) {
            ""
        } else {
            if (contactsMap.containsKey(md5Phone)) {
                contactsMap[md5Phone]
            } else {
                ""
            }
        }
    }

    // 将通讯录数据保存到本地文件中，用于下次只上传有变化的通讯录。
    private val contactsPathKey = "contacts_path_tag"
    /**
     * Rebuilt on each access from the StartupGate context's files directory. The file name is the
     * MD5 of contactsPathKey, so the path is the same on every run.
     */
    private val contactsFile: File
        get() =
            File(StartupGate.getInstance().context.filesDir.toString() + File.separator + Md5Utils.stringMd5(contactsPathKey))


    @Throws(IOException::class)
    private fun saveContactsMap(map: Map<String, String>) {
        val gson = Gson()
        // The map is stored as encrypted JSON, and loadSavedContactsMap reverses both steps.
        val contactStr = gson.toJson(map)
        // A missing file is only logged before the write.
        if (!contactsFile.exists()) {
            DaltaviaLog.debug(TAG, "contacts save file not exist :" + contactsFile.toString())
        }
        FileUtils.writeFile(CryptoUtils.encrypt(contactStr), contactsFile)
    }

    /**
     * Subclassing TypeToken keeps the generic Map<String, String> type available to Gson at
     * runtime.
     */
    private class ContactMapTypeToken : TypeToken<Map<String, String>>() {
    }
    /**
     * With no saved file it returns an empty map, so ChangedContactsUploader then treats every
     * current contact as new.
     */
    fun loadSavedContactsMap(): Map<String, String>? {
        var existMap: Map<String, String>?
        if (!contactsFile.exists()) {
            DaltaviaLog.debug(TAG, "contacts save file not exist :" + contactsFile.toString())
            existMap = HashMap()
        } else {
            var preContacts = FileUtils.readFile(contactsFile)
            // Newlines are stripped before the stored text is decrypted.
            preContacts = preContacts.replace("\n", "")
            preContacts = CryptoUtils.decrypt(preContacts)
            val gson = Gson()
            existMap = gson.fromJson(preContacts, ContactMapTypeToken().type)
        }
        return existMap
    }

    @JvmStatic
    fun fetchServerContactList(): Observable<ArrayList<ContactBean>> {
        return ApiClient2.createService(ApiService::class.java).getContactListNew().map(ContactResponseMapper)
    }

    private object ContactFetchMapper : Function<Int, Observable<ArrayList<ContactBean>>> {
        override fun apply(t: Int): Observable<ArrayList<ContactBean>> {
            // A watchdog timeout means a network refresh. Otherwise the previously fetched
            // serverContactList is reused, even if it is empty.
            val needRefresh = CacheWatchDog.GET_CONTACT_FROM_SERVER.timeout()
            return if (needRefresh) {
                fetchServerContactList().also {
                    // record() runs as soon as the request Observable is built, before any
                    // response. On failure, ContactErrorHandler calls setTimeout() on the same
                    // entry.
                    CacheWatchDog.GET_CONTACT_FROM_SERVER.record()
                }
            } else {
                Observable.just(serverContactList)
            }
        }
    }

    private object ContactErrorHandler : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            DaltaviaLog.debug(TAG, "getContactList doOnError")
            CacheWatchDog.GET_CONTACT_FROM_SERVER.setTimeout()
        }
    }

    private object SignalMapper : Function<List<*>, Any> {
        override fun apply(contactBeans: List<*>): Any {
            // A new Any is emitted each time, so subscribers learn only that the fetch finished.
            return Any()
        }
    }

    private object ContactResponseMapper : Function<ApiResponse<*>, ArrayList<ContactBean>> {
        override fun apply(response: ApiResponse<*>): ArrayList<ContactBean> {
            // The list is cleared and then refilled in place. A null data field throws here and
            // errors the stream.
            serverContactList.clear()
            serverContactList.addAll((response.data!! as ContactListResponse).contacts)
            for (contactBean in serverContactList) {
                DaltaviaLog.verbose("phoneHash", "phone:" + contactBean.phoneHash)
            }
            return serverContactList
        }
    }

    /**
     * Builds the list from the server only when convertedContacts is empty; clearContacts() forces
     * the next call to rebuild it. Entries without a uid are not app users and are dropped.
     * matchRank is 2 for friends and 0 otherwise.
     */
    private object CachedContactsLoader : Function<Int, Observable<ArrayList<ContactBean>>> {
        override fun apply(t: Int): Observable<ArrayList<ContactBean>> {
            return if (convertedContacts.isNotEmpty()) {
                Observable.just(convertedContacts)
            } else {
                fetchServerContactList()
                        .map(Function<List<ContactBean>, ArrayList<ContactBean>> { contactDaltaviaList ->
                            val sw = Stopwatch()

                            val contactList = ArrayList<ContactBean>()
                            for (cb in contactDaltaviaList) {
                                if (!TextUtils.isEmpty(cb.uid)){

                                    if (FriendManager.isFriend(cb.uid)) {
                                        cb.matchRank = 2
                                    } else {
                                        cb.matchRank = 0
                                    }
                                    contactList.add(cb)
                                }
                            }

                            sw.logElapsed(TAG, "server contact list convert to contact list(just contains app user)", true)

                            // Sorting happens before the copy, so the cache and the returned list
                            // share one order. The first call returns contactList, while later
                            // calls return convertedContacts itself.
                            Collections.sort(contactList, ContactBean.FriendPriorityComparator())
                            convertedContacts.clear()
                            convertedContacts.addAll(contactList)
                            contactList
                        })
            }
        }
    }

    private object ChangedContactsUploader : Function<Map<String, String>, Observable<out Any>> {
        @Throws(IOException::class)
        override fun apply(map: Map<String, String>): Observable<out Any> {
            // The diff runs one way: only hashes missing from the saved map are sent, so removed
            // contacts are never reported. Example: saved {a, b}, current {a, b, c} uploads c
            // only.
            val preContactMap = loadSavedContactsMap()
            val uploadContacts = ArrayList<ContactUpload>()
            // A null saved map leaves uploadContacts empty, so nothing is uploaded or saved.
            if (preContactMap != null) {
                val sw = Stopwatch()
                for ((key1, value1) in map) {
                    if (!preContactMap.containsKey(key1)) {
                        val contactUpload = ContactUpload()
                        contactUpload.hash = key1
                        contactUpload.name = value1
                        uploadContacts.add(contactUpload)

                        DaltaviaLog.debug(TAG, "upload + $key1 + $value1")
                    }
                }
                sw.logElapsed(TAG, "compute changed contacts)", true)
            }
            return if (!uploadContacts.isEmpty()) {
                DaltaviaLog.debug(TAG, "changed contacts count " + uploadContacts.size + " uploadContacts" + uploadContacts.toString())
                // The full current map is saved when the request is built, before the upload
                // completes.
                saveContactsMap(map)
                ApiClient2.createService(ApiService::class.java).uploadContacts(uploadContacts)
            } else {
                // Boolean false is the marker UploadResultConsumer treats as no change.
                Observable.just(false)
            }
        }
    }

    private object UploadResultConsumer : Consumer<Any> {
        override fun accept(o: Any) {
            // Any emission other than Boolean false, such as the upload response, counts as
            // success and triggers a recommendation request.
            if (o == false) {
                DaltaviaLog.debug(TAG, "upload changed contacts , no change , do not need recommend")
            } else {
                DaltaviaLog.debug(TAG, "upload changed contacts to server success")
                FriendManager.orderServerToRecommend2()
            }

        }
    }

    private object ErrorLogConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            DaltaviaLog.logException(TAG, throwable)
        }
    }

    /**
     * Unlike ChangedContactsUploader, this uploads the whole phone map, and it writes the save
     * file first through loadAndSaveContacts.
     */
    private class ImportContactsFunction(private val listener: ((Int) -> Unit)?) : Function<Unit, Observable<ArrayList<ContactBean>>> {
        override fun apply(aVoid: Unit): Observable<ArrayList<ContactBean>> {
            return loadAndSaveContacts()
                    .flatMap { systemContactsMap ->
                        val contactUploadList = ArrayList<ContactUpload>()
                        val sw = Stopwatch()
                        for ((key, value) in systemContactsMap) {
                            val contactUpload = ContactUpload()
                            contactUpload.hash = key
                            contactUpload.name = value
                            contactUploadList.add(contactUpload)
                        }
                        sw.logElapsed(TAG, "system contacts map convert to upload contacts", false)

                        // An empty phone book skips both requests but still reaches the map below,
                        // so the import flag and finishStep are set with an empty list.
                        if (!contactUploadList.isEmpty()) {
                            listener?.invoke(uploadStep)

                            ApiClient2.createService(ApiService::class.java).uploadContacts(contactUploadList)
                                    .flatMap {
                                        listener?.invoke(fetchServerStep)

                                        // Returns the cached convertedContacts, with no new fetch,
                                        // when that list is non-empty.
                                        observeConvertedContacts()
                                    }
                        } else {
                            DaltaviaLog.debug(TAG, "no contact need to upload")
                            Observable.just(ArrayList<ContactBean>())
                        }
                    }.map { contactList ->
                        DaltaviaLog.debug(TAG, "set import contacts flag to true")
                        // This is the key isContactsImported compares against the current uid.
                        PrefUtils.putString("import_contacts_flag_user", LoginManager.getUid())
                        listener?.invoke(finishStep)
                        contactList
                    }
        }
    }
}
