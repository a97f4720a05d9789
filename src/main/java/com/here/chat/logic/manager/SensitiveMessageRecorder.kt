/*
 * Keeps an in-memory list of message ids marked sensitive and stores it per user as an encrypted
 * JSON file in app storage. initAsync loads the file into the list through an Observable the
 * caller must subscribe. saveAsync writes a given list on an IO thread without touching the
 * in-memory copy. isSensitive and clearSensitiveIds work on the in-memory list only. The file path
 * is rebuilt from LoginManager.uid on each access, so loads and saves follow the current user.
 */
package com.here.chat.logic.manager

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.here.chat.common.support.StartupGate
import com.here.chat.common.text.CryptoUtils
import com.here.chat.logic.login.LoginManager
import com.daltavia.utils.FileUtils
import com.daltavia.utils.DaltaviaLog
import com.daltavia.utils.Md5Utils
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.Callable

object SensitiveMessageRecorder {

    private val sensitiveMsgIds: ArrayList<Long> = ArrayList()

    /**
     * Returns the same mutable list, not a copy, so changes made through it affect isSensitive.
     */
    val sensitiveIds: ArrayList<Long>
        get() = sensitiveMsgIds

    private val gson: Gson = Gson()


    fun initAsync(): Observable<Any> {
        return Observable.fromCallable(IdListInitializer)
    }


    private object IdListInitializer : Callable<Any> {

        override fun call(): Any {
            return initIds()
        }

        /**
         * Reads the file outside the lock, then appends under a lock on the recorder object;
         * existing ids are kept, and the result is true only when the file gave at least one id.
         */
        private fun initIds(): Boolean {
            DaltaviaLog.debug("SensitiveMessageRecorder", "init Thread = " + Thread.currentThread())
            val tmpList = SensitiveMessageRecorder.loadSensitiveIds()
            synchronized(SensitiveMessageRecorder) {
                return SensitiveMessageRecorder.sensitiveIds.addAll(tmpList)
            }
        }
    }


    /**
     * Writes the list as given; callers update sensitiveIds separately. writeIdsToFile catches
     * IOException itself, so a failed write still reaches SaveSuccessConsumer, and only other
     * exceptions reach SaveErrorConsumer.
     */
    fun saveAsync(ids: List<Long>) {
        Observable.fromCallable {
            SensitiveMessageRecorder.writeIdsToFile(ids)
        }.subscribeOn(Schedulers.io())
                .subscribe(SaveSuccessConsumer, SaveErrorConsumer)
    }


    // per-user file, named by a hash of the uid
    private val storageFile: File
        get() {
            // Name is "sensitive-msg-" plus Md5Utils.stringMd5 of the uid, inside the app's files
            // directory.
            val filePath = (StartupGate.getInstance().context.filesDir.toString() + File.separator
                    + "sensitive-msg-"
                    + Md5Utils.stringMd5(LoginManager.uid))
            DaltaviaLog.debug("SensitiveMessageRecorder", "sensitive message list path " + filePath)
            val storageFile = File(filePath)
            return storageFile
        }


    fun isSensitive(id: Long): Boolean {
        return sensitiveMsgIds.contains(id)
    }


    fun clearSensitiveIds() {
        sensitiveMsgIds.clear()
    }


    /**
     * A missing file, null content, an empty decryption, a null JSON result or an IOException each
     * yield an empty list. Other exceptions, such as a JSON syntax error, are not caught here and
     * surface as an error of the initAsync Observable.
     */
    private fun loadSensitiveIds(): List<Long> {
        val storageFile = storageFile
        var ids: List<Long>
        if (!storageFile.exists()) {
            DaltaviaLog.debug("SensitiveMessageRecorder", "sensitive msg list $storageFile-- not exists")
            ids = ArrayList()
        } else {

            try {
                val content = FileUtils.readFile(storageFile)
                var decryptIds: String? = null
                if (content != null) {
                    // Line breaks are removed before decrypting, so content split across lines is
                    // decrypted as one string.
                    decryptIds = CryptoUtils.decrypt(content.replace("\n", ""))
                }
                if (TextUtils.isEmpty(decryptIds)) {
                    ids = ArrayList()
                } else {
                    ids = gson.fromJson<List<Long>>(decryptIds, object : TypeToken<List<Long>>() {
                    }.type) ?: ArrayList<Long>()

                }
            } catch (e: IOException) {
                DaltaviaLog.logException("SensitiveMessageRecorder", e)
                ids = ArrayList()
            }

        }
        return ids
    }


    /**
     * Serializes to JSON, encrypts, then writes to the current user's file; an empty list still
     * writes an encrypted empty JSON array.
     */
    fun writeIdsToFile(sensitiveIds: List<Long>) {
        val idsContentJson = gson.toJson(sensitiveIds)
        val storageFile = storageFile
        try {

            val content = CryptoUtils.encrypt(idsContentJson)
            FileUtils.writeFile(content, storageFile)
        } catch (e: IOException) {
            DaltaviaLog.logException("SensitiveMessageRecorder", e)
        }

    }


    private object SaveErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            DaltaviaLog.error("SensitiveMessageRecorder", "save msg id list to  local failed")
            DaltaviaLog.logException("SensitiveMessageRecorder", t)
        }
    }


    private object SaveSuccessConsumer : Consumer<Unit> {
        override fun accept(t: Unit) {
            DaltaviaLog.debug("SensitiveMessageRecorder", "save msg id list to  local success")
        }
    }
}
