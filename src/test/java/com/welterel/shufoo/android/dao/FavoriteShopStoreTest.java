package com.welterel.shufoo.android.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.start.Launch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

import stubserver.StubServer;

/** Favourite shops of a logged-out user: registered with the push server, then kept in FavoriteTable. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FavoriteShopStoreTest {

    private Context context;
    private final Exception[] result = new Exception[1];
    private final boolean[] done = new boolean[1];

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
        DbTestSupport.resetAccessor(context);
        PushDeliveryTimeDao.setRegId(context, "token-1");
    }

    private Favorite favorite() {
        done[0] = false;
        return new Favorite((error, add) -> {
            result[0] = error;
            done[0] = true;
        }, "test");
    }

    @Test
    public void favoriteIsRegisteredThenKeptAndDeleted() throws Exception {
        Favorite add = favorite();
        add.shopId_ = "s1";
        add.shopName_ = "スーパーA";
        add.insertNoAlert(context);
        Launch.waitFor(() -> done[0]);
        assertNull(result[0]);
        assertEquals(Collections.singletonList("s1"), Favorite.getFavoriteShopIDs());

        favorite().deleteMultiNoConfirm(context, new ArrayList<>(Collections.singletonList("s1")));
        Launch.waitFor(() -> done[0]);
        assertNull(result[0]);
        assertTrue(Favorite.getFavoriteShopIDs().isEmpty());
    }
}
