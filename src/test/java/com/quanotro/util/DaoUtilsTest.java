package com.quanotro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quanotro.bean.DownInfo;
import com.quanotro.bean.DownloadState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaoUtilsTest {

    @Test
    public void recordsGoThroughRoom() {
        DaoUtils dao = DaoUtils.getInstance();
        dao.init(RuntimeEnvironment.getApplication());
        DownInfo info = new DownInfo();
        info.setUrl("http://127.0.0.1/a.bin");
        info.setLocalPath("/tmp/a.bin");
        info.setState(DownloadState.INIT);
        dao.insert(info);

        assertEquals(DownloadState.INIT, dao.getByUrl("http://127.0.0.1/a.bin").getState());
        assertEquals("http://127.0.0.1/a.bin", dao.getByPath("/tmp/a.bin").getUrl());
        info.setState(DownloadState.FINISH);
        dao.update(info);
        assertEquals(DownloadState.FINISH, dao.getByUrl(info.getUrl()).getState());
        dao.delete(info);
        assertNull(dao.getByUrl(info.getUrl()));
    }
}
