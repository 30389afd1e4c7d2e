/*
 * Checks that the user list opened from the home screen shows only the accounts bound to the
 * current router, each with its bind time. The list's visible texts are compared as one string
 * joined by " | ".
 */
package dvt.com.router.api2.account;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.HomeViewActivity;
import dvt.com.router.api2.activity.RouterControllViewActivity;
import dvt.com.router.api2.lib.AppConfig;

import static org.junit.Assert.assertEquals;

/** Job 7: the user list (home page 1) shows the accounts bound to the current router and their bind times. */
public class BindingUserListTest extends AccountTestBase {

    @Test
    public void listsTheAccountsBoundToTheRouter() throws Exception {
        server.add("13800000001", "secret1", "Amy").routers.put(MAC, new String[]{"Home", "2024-01-02 03:04:05"});
        server.add("13800000002", "secret2", "Bob").routers.put(MAC, new String[]{"Mine", "2024-02-03 04:05:06"});
        // This account is bound to another router only, so it must not appear in the list.
        server.add("13800000003", "secret3", "Cat").routers.put("0a1b2c3d4e5f", new String[]{"Office", "2024-02-03 04:05:06"});
        saved("13800000001", "secret1");
        HomeViewActivity home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        waitFor("the router login", () -> AppConfig.IS_ROUTER_LOGIN);

        home.findViewById(R.id.ll_user_list).performClick();
        final Activity list = next(RouterControllViewActivity.class);
        waitFor("the list", () -> texts(list.findViewById(R.id.listView)).length() > 0);
        // Each row gives the nickname and the bind time, reformatted with slashes in the date and
        // without seconds.
        assertEquals("Amy | 2024/01/02 03:04 | Bob | 2024/02/03 04:05", texts(list.findViewById(R.id.listView)));
    }
}
