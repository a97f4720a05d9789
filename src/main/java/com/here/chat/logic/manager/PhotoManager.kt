/*
 * Reads the device's image media store into albums and photo lists for a picker, saves bitmaps to
 * external storage, and keeps a greenDAO table of chat image messages. getAlbums lists albums by
 * bucket, getFolderImages loads one album by its bucket id, getNewPictures the newest photos, and
 * getAllPictures all albums merged; each fills an ImageFolder through fillFolder. Photo records
 * are built from a TIMMessage by buildRecord, then inserted, updated by id or deleted per
 * conversation through the DAO that getPhotoDao creates once and keeps. The progress and
 * check-mark callbacks share one listener field.
 */
package com.here.chat.logic.manager

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.greendao.DbManager
import com.greendao.gen.PhotoEntityDao
import com.greendao.photo.PhotoEntity
import com.here.chat.R
import com.here.chat.logic.login.LoginManager
import com.daltavia.utils.DaltaviaLog
import com.daltavia.utils.Stopwatch
import com.tencent.imsdk.TIMImageElem
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageStatus
import io.reactivex.Observable
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.io.Serializable

object PhotoManager {

    val TAG = "PhotoManager"
    /**
     * Caps getNewPictures: with 50 the sort order ends in " limit 50", and a negative value would
     * drop the limit.
     */
    private val MAX_RECENT_COUNT = 50

    private val TYPE_NEW = "type_new"
    private val TYPE_DB = "type_db"
    private val TYPE_ALL = "type_all"

    val typeNew: String
        get() = TYPE_NEW

    val typeDb: String
        get() = TYPE_DB

    val typeAll: String
        get() = TYPE_ALL

    /**
     * 相册名称
     */
    private val PHOTO_DIR_NAME = "photo"

    val photoDirName: String
        get() = PHOTO_DIR_NAME

    private val pathCache = HashMap<Long, String>()

    private val THUMB_SIZE = 150

    val TRUE_FLAG = "true"

    /**
     * Shared by setProgressListener and setCheckChangeListener; whichever was called last receives
     * every notifyProgress and setCheckedStatus call.
     */
    private var progressListener: ((progress: Int, isDone: Boolean) -> Unit)? = null

    private var photoDao: PhotoEntityDao? = null

    /**
     * Holds the path of the last bitmap saveBitmap wrote successfully, and is null until then.
     */
    var currentPath: String? = null

    /**
     * 只查询jpeg和png的图片
     */
    private val mImgFilter = ImageFileFilter()

    private class ImageFileFilter : FilenameFilter {
        private fun hasSuffixIgnoreCase(s: String, suffix: String): Boolean {
            return s.toLowerCase().endsWith(suffix)
        }

        // Accepts names ending, in any case, in .png, .jpg or jpeg, and only when the file exists
        // and holds more than 10 bytes, so empty files are left out of album counts.
        override fun accept(dir: File, filename: String): Boolean {
            return (hasSuffixIgnoreCase(filename, ".png")
                    || hasSuffixIgnoreCase(filename, ".jpg")
                    || hasSuffixIgnoreCase(filename, "jpeg")) && File(dir, filename).exists() && File(dir, filename).length() > 10
        }
    }

    fun setProgressListener(listener: (progress: Int, idDone: Boolean) -> Unit) {
        progressListener = listener
    }

    fun notifyProgress(progress: Int, isDone: Boolean) {
        progressListener?.invoke(progress, isDone)
    }

    /**
     * 相册
     */
    class ImageFolder : Serializable {

        var id: String? = null
        /**
         * 图片的文件夹路径
         */
        var dir: String? = null
            set(value) {
                field = value
                // Name is the part after the last slash: for "/sdcard/DCIM/Camera" lastIndexOf
                // gives 12, so the name is "Camera". A null value throws here.
                val dirLength = value!!.lastIndexOf("/") + 1
                this.name = value.substring(dirLength)
            }

        /**
         * 文件夹的名称
         */
        var name: String? = null

        /**
         * 获取到的图片list
         */
        var datas: ArrayList<ImageInfo>? = null

        var type: String = PhotoManager.TYPE_DB

        /**
         * 文件夹内一共有的图片数量
         */
        var count: Int = 0
    }

    /**
     * 单张图片
     */
    class ImageInfo : Serializable {

        /**
         * 获取到的图片路径
         */
        var path: String? = null

        /**
         * Filled by fillFolder: displayName from DISPLAY_NAME, time from DATE_MODIFIED, id from
         * the media store _ID.
         */
        var displayName: String? = null
        var time: Long = 0
        var thum: String? = null
        var id: Long = 0

        var state: Int = 0

        var check: Boolean = false
    }

    /**
     * The DAO is fetched once and then reused.
     */
    // The photo screens' names: the grid opens on the new photos by default; an album picked from the
    // list (TYPE_DB, as getAlbums leaves it) is loaded by its id, the new photos folder as the default
    val defaultType get() = TYPE_NEW

    fun getAllType() = TYPE_ALL

    fun getRecentType() = TYPE_DB

    val ALREADY_MARK_DELETE get() = TRUE_FLAG

    fun loadAllPhotos(context: Context) = getAllPictures(context, getAlbums(context))

    fun loadDefaultFolder(context: Context) = getNewPictures(context)

    /**
     * A TYPE_NEW folder has no bucket id, so it is re-queried as the newest photos; any other
     * folder, including null, goes to getFolderImages, which needs a non-null folder.
     */
    fun loadFolder(context: Context, folder: ImageFolder?) =
            if (folder?.type == TYPE_NEW) getNewPictures(context) else getFolderImages(context, folder)

    /** The photo grid's check marks travel through the progress listener: (index, checked). */
    fun setCheckChangeListener(listener: ((Int, Boolean) -> Unit)?) {
        // Passing null also clears any progress listener, since both share one field.
        progressListener = listener
    }

    /**
     * Sends (index, checked) through the shared listener in the (progress, isDone) slots.
     */
    fun setCheckedStatus(index: Int, checked: Boolean) = notifyProgress(index, checked)

    fun getPhotoEntityDao() = getPhotoDao()

    fun savePhoto(message: TIMMessage?, send: Boolean, localPath: String) = insertRecord(message, send, localPath)

    fun savePhoto(context: Context, bmp: Bitmap, fileName: String) = saveBitmap(context, bmp, fileName)

    fun removeImage(id: Long, message: TIMMessage?, localPath: String) = updateRecord(id, message, localPath)

    fun createPhotoEntity(path: String, send: Boolean, message: TIMMessage?) = buildRecord(path, send, message)

    fun removePhoto(friendId: String) = deleteConversation(friendId)

    fun getPhotoDao(): PhotoEntityDao {
        if (photoDao == null) {
            photoDao = DbManager.getInstance().getDaoSession().getPhotoEntityDao()
        }
        return photoDao!!
    }

    /**
     * 所有图片
     */
    fun getAllPictures(context: Context, folders: ArrayList<ImageFolder>): ImageFolder {
        // Queries each album in turn and appends its photos in album order, so the list is grouped
        // by album rather than sorted by time overall. The passed folders get their datas and
        // count filled as a side effect; fillFolder sets datas on every path.
        val list = ArrayList<ImageInfo>()
        for (imageFolder in folders) {
            list.addAll(getFolderImages(context, imageFolder).datas!!)
        }
        DaltaviaLog.verbose(TAG, "list.size = " + list.size)
        val model = ImageFolder()
        model.name = context.getString(R.string.all_pics)
        model.datas = list
        model.count = list.size
        model.type = TYPE_ALL

        return model
    }

    /**
     * 获得所有的相册列表
     */
    fun getAlbums(context: Context): ArrayList<ImageFolder> {
        val stopwatch = Stopwatch()
        DaltaviaLog.verbose(TAG, "getAlbums")
        val mResult = ArrayList<ImageFolder>()

        // The selection closes the parenthesis the provider wraps around it and appends "group by
        // (bucket_id", so the cursor gives one row per album, newest modified first.
        val mCursor = context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATE_MODIFIED, "count(*) as count"),
                MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?) group by (" + MediaStore.Images.Media.BUCKET_ID,
                arrayOf("image/jpeg", "image/png", "image/jpg"), MediaStore.Images.Media.DATE_MODIFIED + " desc")

        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                val path = mCursor.getString(0)
                val image = File(path)
                val folder = ImageFolder()
                folder.dir = image.parent
                folder.id = mCursor.getString(1)
                // count is the number of files in the album directory that the image filter
                // accepts, not a media store count; an album whose directory has none is left out.
                val imgs = image.parentFile.list(mImgFilter)
                if (imgs != null && imgs.isNotEmpty()) {
                    folder.count = imgs.size
                    mResult.add(folder)
                }

            }
            mCursor.close()
        }

        stopwatch.logVerbose(TAG, "getAlbums ")

        return mResult
    }

    /**
     * 获取最新图片
     */
    fun getNewPictures(context: Context): ImageFolder {
        val column = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media._ID)
        val selection = MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?"
        var selectionArgs: Array<String>? = arrayOf("image/jpeg", "image/png", "image/jpg")
        val sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " desc" + if (MAX_RECENT_COUNT < 0) "" else " limit " + MAX_RECENT_COUNT

        var c: Cursor? = context.contentResolver.query(column, projection, selection, selectionArgs, sortOrder)
        val folder = ImageFolder()

        folder.name = context.getString(R.string.new_pics)
        folder.type = TYPE_NEW
        return fillFolder(c, folder)

    }

    /**
     * Reads columns by index, so the projection must list DATA, DISPLAY_NAME, DATE_MODIFIED and
     * _ID in that order, as both callers do. Rows whose file is missing or no more than 10 bytes
     * are dropped before count is taken; a null cursor yields an empty list and a count of 0.
     */
    private fun fillFolder(c: Cursor?, folder: ImageFolder): ImageFolder {
        val result = ArrayList<ImageInfo>()
        if (c != null) {
            while (c.moveToNext()) {
                val model = ImageInfo()
                model.path = c.getString(0)
                model.displayName = c.getString(1)
                model.time = c.getLong(2)
                model.id = c.getLong(3)
                val f = File(model.path)
                if (f.exists() && f.length() > 10) {
                    result.add(model)
                }
            }
            c.close()
        }
        folder.datas = result
        folder.count = result.size
        return folder
    }


    /**
     * 获得相册里面得图片
     */
    fun getFolderImages(context: Context, folder: ImageFolder?): ImageFolder {
        val column = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media._ID)
        val selection = MediaStore.Images.Media.BUCKET_ID + "=? and (" + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?) "
        // folder must not be null; its id is used as the BUCKET_ID, and the same folder object is
        // filled and returned.
        val selectionArgs = arrayOf(folder!!.id, "image/jpeg", "image/png", "image/jpg")
        val sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " desc"
        val c = context.contentResolver.query(column, projection, selection, selectionArgs, sortOrder)
        return fillFolder(c, folder)

    }

    fun saveBitmap(context: Context, bmp: Bitmap, fileName: String): Observable<String> {
        // Nothing runs until subscription. Then the photo directory is created if missing, the
        // bitmap is written as JPEG at quality 100, and a media scanner broadcast asks for the
        // file to be indexed so the album queries can find it. The path is emitted once; any
        // exception goes to onError.
        return Observable.create<String> { emitter ->
            val sdcard = Environment.getExternalStorageDirectory()
            val dir = File(sdcard, PHOTO_DIR_NAME)
            if (dir.exists() == false) {
                dir.mkdir()
            }
            val file = File(dir, fileName)

            try {
                val fos = FileOutputStream(file)
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
                fos.close()
                var uri = Uri.parse("file://" + file.getPath());
                context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
                currentPath = file.path
                emitter.onNext(file.path)
            } catch (e: FileNotFoundException) {
                emitter.onError(e)
            } catch (e: IOException) {
                emitter.onError(e)
            } catch (e: Exception) {
                emitter.onError(e)
            }

            emitter.onComplete()
        }
    }

    fun updateRecord(id: Long, message: TIMMessage?, localPath: String) {
        // Always rebuilds the row with send set to true, then sets the given id so update
        // overwrites that existing row.
        val photo = buildRecord(localPath, true, message)
        photo.id = id
        getPhotoDao().update(photo)
        DaltaviaLog.verbose(TAG, "update row = " + id)
    }

    fun insertRecord(message: TIMMessage?, send: Boolean, localPath: String): Long {
        val photo = buildRecord(localPath, send, message)
        val row = getPhotoDao().insert(photo)
        DaltaviaLog.verbose(TAG, "insert row = " + row)
        return row
    }

    class PhotoEntityComparator<T> : Comparator<T> {
        /**
         * Orders by timMessageId, with null ids first, since compareValues puts null before any
         * value; T must be PhotoEntity or the cast throws.
         */
        override fun compare(p0: T, p1: T): Int {
            return compareValues((p0 as PhotoEntity).timMessageId, (p1 as PhotoEntity).timMessageId)
        }
    }

    /**
     * The record is tied to the logged-in user and, when a message is given, to its conversation
     * peer and unique id; with a null message only the path, send flag and user are set.
     */
    private fun buildRecord(path: String, send: Boolean, message: TIMMessage?): PhotoEntity {
        val photo = PhotoEntity()
        photo.localPath = path
        photo.send = send
        photo.loginUserId = LoginManager.uid
        photo.conversionId = message?.conversation?.peer
        photo.timMessageId = message?.msgUniqueId
        if (message != null) {
            // Assumes the message's first element is an image element; any other element type
            // fails the cast.
            var imgElemBean = message.getElement(0) as TIMImageElem
            val list = imgElemBean.imageList
            //按图片大小升序排列
            if (list.size > 1) list.sortWith(Comparator { lhs, rhs -> compareValues(lhs.size, rhs.size) })
            //获取到三张图片的url
            if (message.status() == TIMMessageStatus.SendSucc) {
                // After the ascending sort and a successful send, the list must hold at least
                // three sizes: with sizes 198, 720 and 2048, 198 becomes the thumbnail, 720 the
                // big image and 2048 the original.
                photo.urlThumbnail = list[0].url
                photo.urlBig = list[1].url
                photo.urlOriginal = list[2].url
            }
        }
        return photo
    }

    fun deleteConversation(friendId: String) {
        val queryBuilder = getPhotoDao().queryBuilder()
        // The two where calls are ANDed, so only this conversation's photos for the current user
        // are matched, and each is deleted in turn.
        val photoList = queryBuilder.where(PhotoEntityDao.Properties.conversionId.eq(friendId))
                .where(PhotoEntityDao.Properties.loginUserId.eq(LoginManager.uid)).list()
        if (photoList != null && photoList.size > 0) {
            DaltaviaLog.verbose(TAG, "deleteConversion -> size  =" + photoList.size)
            photoList.forEach {
                getPhotoDao().delete(it)
            }
        }
    }
}
