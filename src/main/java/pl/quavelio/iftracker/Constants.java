/*
 * Package-wide constants: two alarm type codes, the IDs of a normal and a low-importance
 * notification channel, and string keys for stored schedule values and alarm data.
 */
package pl.quavelio.iftracker;

class Constants {
    static final int ALARM_START = 1;
    static final int ALARM_END = 2;
    static final String CHANNEL_ID = "IFtrackerChannel";
    /**
     * The low-importance channel that AlarmSettingService creates for its foreground notification.
     */
    static final String CHANNEL_ID_LOW = "IFtrackerChannelLow";
    static final String SELECTED_DAYS = "selectedDays";
    static final String MINUTE = "minute";
    static final String HOUR = "hour";
    static final String DAY = "day";
    static final String TITLE = "title";
    static final String HOUR_START = "hourStart";
    static final String MINUTE_START = "minuteStart";
    static final String HOUR_END = "hourEnd";
    static final String MINUTE_END = "minuteEnd";
    static final String ALARM_ID = "alarmId";
    static final String ALARM_IDS = "alarmIds";
    static final String ALARM_TYPE = "alarmType";
    static final String FAST_NOTIFICATION = "fastNotification";
}
