package com.greendao.gen;

import com.greendao.photo.PhotoEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds the DAO of each entity for one database, in the shape greenDAO's generator gives it.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig photoEntityDaoConfig;

    private final PhotoEntityDao photoEntityDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        photoEntityDaoConfig = daoConfigMap.get(PhotoEntityDao.class).clone();
        photoEntityDaoConfig.initIdentityScope(type);

        photoEntityDao = new PhotoEntityDao(photoEntityDaoConfig, this);

        registerDao(PhotoEntity.class, photoEntityDao);
    }

    public void clear() {
        photoEntityDaoConfig.clearIdentityScope();
    }

    public PhotoEntityDao getPhotoEntityDao() {
        return photoEntityDao;
    }

}
