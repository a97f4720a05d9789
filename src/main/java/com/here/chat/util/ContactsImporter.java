/*
 * Reads the device contacts and builds a map from hashed, normalized phone numbers to contact
 * display names. getContactNamesByHash first collects id-to-name pairs for contacts that have a
 * phone number and a non-empty name, then walks every phone row and normalizes and hashes each
 * number. During that walk it fills the static hashToPhone map with hash-to-raw-number pairs, and
 * that map persists across calls. When no contacts can be read, the import_contact_background
 * preference is set to false.
 */
package com.here.chat.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import com.here.chat.common.util.HashUtils;
import com.here.chat.common.text.PrefsManager;
import com.daltavia.utils.DaltaviaLog;

import java.util.HashMap;
import java.util.Map;

public class ContactsImporter {

    private static final String TAG = ContactsImporter.class.getSimpleName();

    // hash -> phone number
    private static Map<String, String> hashToPhone = new HashMap<>();

    public static Map<String, String> getContactNamesByHash(Context ctx){
        Map<String, String> contactNamesByHash = new HashMap<>();
        Map<String, String> contactNamesById = new HashMap<>();

        // False covers a null or empty contacts cursor and any read error; the caller then gets an
        // empty map.
        if (!loadContactNames(ctx, contactNamesById)) {
            PrefsManager.INSTANCE.putBoolean("import_contact_background", false);
            return contactNamesByHash;
        }
        collectPhoneMatches(ctx, contactNamesByHash, contactNamesById, hashToPhone);
        return contactNamesByHash;
    }

    private static void collectPhoneMatches(Context ctx, Map<String, String> contactNamesByHash,
                                               Map<String, String> contactNamesById, Map<String, String> hashToPhone) {
        Cursor cursor = null;
        try {
            // Query errors and failures while reading rows are logged, and entries added before
            // the failure stay in both maps.
            cursor = ctx.getContentResolver()
                .query(Phone.CONTENT_URI, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    String phoneNumber = cursor.getString(cursor
                        .getColumnIndex(Phone.NUMBER));
                    String contactId = cursor.getString(cursor
                        .getColumnIndex(Phone.CONTACT_ID));
                    final String normalized = normalizePhone(phoneNumber);
                    DaltaviaLog.verbose(TAG, "hash " + HashUtils.hash(normalized)
                        + " phoneNumber " + phoneNumber);
                    // A number that appears on several rows keeps whichever raw form came last.
                    hashToPhone.put(HashUtils.hash(normalized), phoneNumber);
                    // 根据phoneNumber 匹配name
                    if ((contactNamesById.containsKey(contactId)) && (!contactNamesByHash.containsKey(normalized))) {
                        contactNamesByHash.put(HashUtils.hash(normalized),contactNamesById.get(contactId));
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable t) {
            DaltaviaLog.logException(TAG, t);
        } finally {
            if (cursor != null)
                try {
                    cursor.close();
                } catch (Throwable ignore) {
                }
        }
    }

   /**
    * Hashes the string exactly as given, so pass the result of normalizePhone first to match the
    * keys produced by the scan.
    */
   public static String hashPhone(String phone){
        return HashUtils.hash(phone);
    }

    private static boolean loadContactNames(Context ctx,
                                            Map<String, String> contactNames) {
        Cursor cursor = null;
        try {
            // 获取手机联系人
            cursor = ctx.getContentResolver().query(Contacts.CONTENT_URI,
                null, null, null, null);
            if (cursor == null) {
                return false;
            }
            // Returns true once the cursor has at least one row, even if every row was skipped for
            // lacking a phone number or a name.
            if (cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex(Contacts._ID);
                int displayNameColumn = cursor
                    .getColumnIndex(Contacts.DISPLAY_NAME);
                do {
                    // 获取联系人的ID
                    String contactId = cursor.getString(idColumn);
                    // 获取联系人的姓名
                    String contactName = cursor.getString(displayNameColumn);
                    // Determine if the contact has any phone numbers
                    int hasPhoneNumber = cursor
                        .getInt(cursor
                            .getColumnIndex(Contacts.HAS_PHONE_NUMBER));
                    // 联系人有手机号且有名字
                    if (hasPhoneNumber <= 0 || TextUtils.isEmpty(contactName))
                        continue;
                    contactNames.put(contactId, contactName);
                } while (cursor.moveToNext());
                return true;
            }
        } catch (Throwable t) {
            DaltaviaLog.logException(TAG, t);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * True when the contacts query yields at least one row; a null cursor or an exception counts
     * as none and also clears the background-import preference.
     */
    public static boolean hasContacts(Context ctx) {
        Cursor cursor = null;
        boolean hasContact = false;
        try {
            // 获取手机联系人
            cursor = ctx.getContentResolver().query(Contacts.CONTENT_URI,
                null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                hasContact = true;
            }
        } catch (Throwable t) {
            DaltaviaLog.logException(TAG, t);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (!hasContact) {
            PrefsManager.INSTANCE.putBoolean("import_contact_background", false);
        }
        return hasContact;
    }

    /**
     * Removes spaces, drops everything from the first comma on, removes a leading +86 or 0086,
     * then removes any remaining non-digits; e.g. "+86 139 1234 5678,2" becomes "13912345678". A
     * null input throws.
     */
    public static String normalizePhone(String p) {
        String number = p.replaceAll(" ", "").replaceAll(",.*", "")
            .replaceAll("^\\+86", "").replaceAll("^0086", "");
        if (!TextUtils.isEmpty(number))
            number = number.replaceAll("\\D", "");
        return number;
    }
}
