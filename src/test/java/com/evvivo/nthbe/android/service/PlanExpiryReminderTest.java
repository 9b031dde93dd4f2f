package com.evvivo.nthbe.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calrito.lib.kit.application.PuzzApplication;
import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.dto.UserDto;
import com.evvivo.nthbe.android.dto.UserplanDto;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Plan-expiry reminders: the data manager arms three alarms before the plan ends; each reaches PZDataReceiver and shows its notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlanExpiryReminderTest {

    /** Arms the reminders of a plan ending at end (seconds) on a fresh data manager; the alarms set. */
    private static List<ShadowAlarmManager.ScheduledAlarm> remindersFor(Context context, long end) throws Exception {
        // The data manager is a process-wide singleton: a test before this one may hold it.
        java.lang.reflect.Field singleton = NthbeDataManager.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        PuzzApplication.context = context;
        UserplanDto plan = new UserplanDto();
        plan.setIsactive(true);
        plan.setEnd_time(end);
        UserDto user = new UserDto();
        user.setUserplan(plan);

        NthbeDataManager.setupNotifications(NthbeDataManager.instance(context), user);

        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void alarmsBeforeThePlanEndsShowTheirReminder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() / 1000 + 3 * 86400;
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = remindersFor(context, end);
        assertEquals(3, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm lastDayTen = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            if (alarm.getTriggerAtMs() == (end - 50400L) * 1000) {
                lastDayTen = alarm;
            }
        }
        Intent fired = shadowOf(lastDayTen.operation).getSavedIntent();
        assertEquals("com.evvivo.nthbe.android.notify.lastDayTen", fired.getAction());

        new PZDataReceiver().onReceive(context, fired);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Your plan ends today.", shadowOf(shown.get(0)).getContentText().toString());
        // Android 8 and later drop a notification whose channel does not exist.
        String channel = shown.get(0).getChannelId();
        assertNotNull(channel);
        assertNotNull(notifications.getNotificationChannel(channel));
    }

    @Test
    public void aPlanEndingWithinTheHourArmsNoReminderAlreadyPast() throws Exception {
        // All three reminders (36 h, 14 h and 6 h before the end) are past.
        assertEquals(0, remindersFor(RuntimeEnvironment.getApplication(), System.currentTimeMillis() / 1000 + 1800).size());
    }
}
