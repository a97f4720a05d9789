package com.here.chat.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.here.chat.common.text.PrefsManager;
import com.here.chat.logic.manager.AlarmTaskManager;
import com.here.chat.logic.manager.ConfigManager;
import com.here.chat.logic.manager.GuardManager;
import com.here.chat.logic.manager.ShareLocationManager;
import com.here.chat.service.AlarmService;
import com.here.chat.service.GuardedService;
import com.here.chat.service.ShareLocationService;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowService;

/** The services run the commands that the managers send them on the logged-in session, and the alarms that they schedule. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    @After
    public void tearDown() {
        LogicTestSupport.stop();
    }

    private static ShadowService run(Class<? extends Service> service, Intent command) throws InterruptedException {
        ShadowService shadow = shadowOf(Robolectric.buildService(service, command).create().startCommand(0, 1).get());
        for (long end = System.currentTimeMillis() + 10000; shadow.getLastForegroundNotification() == null
                && System.currentTimeMillis() < end; ) {
            LogicTestSupport.idle();
        }
        return shadow;
    }

    @Test
    public void shareLocationServiceCountsDownTheSharedLink() throws Exception {
        Application app = LogicTestSupport.start();
        LogicTestSupport.loginByPhone("13800000031");
        LogicTestSupport.await(ShareLocationManager.INSTANCE.createShareLink("me", 3600L));

        Intent command = LogicTestSupport.nextStartedService(app, ShareLocationService.class);
        assertEquals(1, command.getIntExtra("intent_command", 0));
        ShadowService service = run(ShareLocationService.class, command);

        assertNotNull("no countdown notification", service.getLastForegroundNotification());
        assertEquals(101, service.getLastForegroundNotificationId());

        // a view of the link is counted, and the user stops sharing before the count is shown
        List<Integer> shownCounts = new ArrayList<>();
        ShareLocationManager.INSTANCE.setShareDataCallback(count -> {
            shownCounts.add(count);
            return Unit.INSTANCE;
        });
        ShareLocationManager.INSTANCE.updateCount(1);
        ShareLocationManager.INSTANCE.stopShare();
        LogicTestSupport.idle();
        assertTrue(shownCounts.isEmpty());
    }

    @Test
    public void guardedServiceShowsTheTripOfTheLoggedInUser() throws Exception {
        Application app = LogicTestSupport.start();
        LogicTestSupport.loginByPhone("13800000032");
        LogicTestSupport.await(GuardManager.INSTANCE.startGuardMode2(GuardManager.GuardType.TAXI, 1800));

        Intent command = LogicTestSupport.nextStartedService(app, GuardedService.class);
        assertEquals(1, command.getIntExtra("intent_command", 0));
        ShadowService service = run(GuardedService.class, command);

        assertNotNull("no guard notification", service.getLastForegroundNotification());
        assertEquals(102, service.getLastForegroundNotificationId());
        // the time guarded so far, from the trip's start
        View shown = service.getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals("已守护 0分钟", ((TextView) shown.findViewById(xyz.nordador.R.id.title_tv)).getText().toString());
    }

    @Test
    public void alarmServiceRunsTheDailyResetAndSchedulesTheNextOne() throws Exception {
        Application app = LogicTestSupport.start();
        PrefsManager.INSTANCE.putString("user_center_data", "cached");
        AlarmTaskManager.INSTANCE.scheduleResetFaceTopTask(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);

        // the alarm goes off
        alarms.fireAlarm(alarm);
        Intent task = LogicTestSupport.nextStartedService(app, AlarmService.class);
        Robolectric.buildService(AlarmService.class, task).create().startCommand(0, 1);

        assertEquals("", PrefsManager.INSTANCE.getString("user_center_data", "x"));
        assertEquals("the next reset is not scheduled", 1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void alarmServiceAsksTheServerForTheConfigOnEachHourlyRun() throws Exception {
        Application app = LogicTestSupport.start();
        LogicTestSupport.loginByPhone("13800000033");
        AlarmTaskManager.INSTANCE.scheduleUpdateConfigTask(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (int run = 1; run <= 2; run++) {
            // a value of our own, which the server's config (60 s) replaces
            ConfigManager.INSTANCE.setRefreshInterval(120000);
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            Intent task = LogicTestSupport.nextStartedService(app, AlarmService.class);
            Robolectric.buildService(AlarmService.class, task).create().startCommand(0, 1);
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                    && ConfigManager.INSTANCE.getRequestStatus() != ConfigManager.RequestStatus.SUCCESS; ) {
                LogicTestSupport.idle();
            }
            assertEquals("run " + run + " got no config from the server", 60000, ConfigManager.INSTANCE.getRefreshInterval());
        }
    }
}
