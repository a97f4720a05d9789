package com.greendao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.greendao.gen.PhotoEntityDao;
import com.greendao.photo.PhotoEntity;
import com.here.chat.common.support.StartupGate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoEntityDaoTest {
    @Test
    public void storesAndQueriesPhotoEntity() {
        StartupGate.getInstance().context = RuntimeEnvironment.getApplication();
        PhotoEntityDao dao = DbManager.getInstance().getDaoSession().getPhotoEntityDao();
        PhotoEntity entity = new PhotoEntity();
        entity.setLoginUserId("me");
        entity.setConversionId("friend");
        entity.setTimMessageId(42L);
        entity.setSend(true);
        long id = dao.insert(entity);
        assertTrue(id > 0);
        dao.detachAll();

        List<PhotoEntity> found = dao.queryBuilder()
                .where(PhotoEntityDao.Properties.conversionId.eq("friend"))
                .where(PhotoEntityDao.Properties.timMessageId.eq(42L)).list();
        assertEquals(1, found.size());
        assertEquals("me", found.get(0).loginUserId);
        assertEquals(Boolean.TRUE, found.get(0).send);
    }
}
