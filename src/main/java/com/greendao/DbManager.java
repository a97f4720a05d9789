package com.greendao;

import com.greendao.gen.DaoMaster;
import com.greendao.gen.DaoSession;
import com.here.chat.common.support.StartupGate;

/**
 * Opens the app's greenDAO database once, on the application context that StartupGate holds.
 */
public class DbManager {
    public static final String DB_NAME = "here_photo.db";

    private static volatile DbManager instance;

    private final DaoSession daoSession;

    private DbManager() {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(StartupGate.getInstance().getContext(), DB_NAME);
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public static DbManager getInstance() {
        if (instance == null) {
            synchronized (DbManager.class) {
                if (instance == null) {
                    instance = new DbManager();
                }
            }
        }
        return instance;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
