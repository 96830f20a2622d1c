/*
 * Application subclass that serves as a process-wide store for shared app state: the current
 * station, URL, fragment id and theme, plus the schedule and podcast lists, panels, background
 * image, gateway and custom URL. onCreate records the single instance, and getInstance and the
 * lazy getters throw IllegalStateException if they are called before that. getStationManager and
 * getCurrentStation share one static StationManager, which is built on first use, and
 * getCurrentStation falls back to the manager's first station. Every other accessor just reads or
 * writes a plain field, with no copying or synchronization.
 */
package com.elmeza.radiolight;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;

import java.util.List;

public class RadioLight extends Application {

    //debug
    public static final String LOG_TAG = "RadioLight:";

    //our background music player
    public PlayerService playerService = null;
    private static RadioLight instance = null;
    /**
     * Static cache shared by getStationManager and getCurrentStation. Whichever runs first builds
     * it, through StationManager.getInstance(this) or the no-argument constructor, and both reuse
     * it afterwards.
     */
    private static StationManager SM = null;
    //Hold the current station
    public Station currentStation;
    //hold the current URL
    protected Url currentURL;
    //Hold the current fragment  (or View)...
    public int currentFragmentId;
    //in case the device is woken, keep track of weather or not it
    //was from an alarm trigger
    public boolean alarmDismissed = false;
    //hold schedule data
    private List<ScheduleEntryBean> rss = null;
    /**
     * These stay null until setRss or setPodcast is called, and the getters return null until
     * then.
     */
    private List<ScheduleEntryBean> podcast = null;

    private List<PanelBean> panels = null;
    public String currentTheme = null;

    /**
     * ScheduleFragment and ScheduleSubviewActivity store either a web link or a whole generated
     * HTML page here, so readers must handle both forms.
     */
    public String customURL = null;
    //hold background
    public BitmapDrawable background = null;
    //Holds gateway
    public Gateway gateway = null;

    /**
     * Holds the reference to the activity (renders UI) that's displayed by
     * the user.
     */
    public static Object selectedActivity;

    /**
     * Throws IllegalStateException if onCreate has not yet assigned instance.
     */
    public static RadioLight getInstance() {
        checkInstance();
        return instance;
    }

    /**
     * Built only on the first call; later calls return the cached static manager even if it was
     * created by getCurrentStation.
     */
    public StationManager getStationManager() {
        if (SM == null) {
            checkInstance();
            SM = StationManager.getInstance(this);
        }
        return SM;
    }

    /**
     * Lazily fetches the service singleton if onCreate's assignment was lost or the field was
     * cleared.
     */
    public PlayerService getPlayerService() {
        if (playerService == null) {
            checkInstance();
            playerService = PlayerService.getInstance();
        }
        return playerService;

    }

    private static void checkInstance() {
        if (instance == null) {
            throw new IllegalStateException("Application not created yet!");
        }
    }

    /**
     * If no manager exists yet, one is built here with the no-argument constructor; a null current
     * station defaults to index 0 of the manager's list.
     */
    public Station getCurrentStation() {
        if (SM == null) {
            checkInstance();
            SM = new StationManager();
        }
        if (currentStation == null) {
            currentStation = SM.getStation(0);
        }
        return currentStation;
    }


    /**
     * A static holder typed as Object, so callers must cast it to the activity type they expect.
     */
    public static Object getSelectedActivity() {
        return selectedActivity;
    }

    public static void setSelectedActivity(Object selectedActivity) {
        RadioLight.selectedActivity = selectedActivity;
    }

    public Url getCurrentURL() {
        return currentURL;
    }

    public void setCurrentURL(Url currentURL) {
        this.currentURL = currentURL;
    }

    public int getCurrentFragmentId() {
        return currentFragmentId;
    }

    public void setCurrentFragmentId(int currentFragmentId) {
        this.currentFragmentId = currentFragmentId;
    }

    public void setCurrentStation(Station currentStation) {
        this.currentStation = currentStation;
    }


    public String getCurrentTheme() {
        return this.currentTheme;
    }

    public void setCurrentTheme(String currentTheme) {
        this.currentTheme = currentTheme;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything calls getInstance, so this line comes right after
        // super.onCreate.
        instance = this;
        this.playerService = PlayerService.getInstance();
    }

    public List<ScheduleEntryBean> getRss() {
        return rss;
    }

    public void setRss(List<ScheduleEntryBean> rss) {
        this.rss = rss;
    }

    public List<ScheduleEntryBean> getPodcast() {
        return podcast;
    }

    public void setPodcast(List<ScheduleEntryBean> podcast) {
        this.podcast = podcast;
    }

    public String getCustomURL() {
        return customURL;
    }

    public void setCustomURL(String customURL) {
        this.customURL = customURL;
    }

    public List<PanelBean> getPanels() {
        return panels;
    }

    public void setPanels(List<PanelBean> panels) {
        this.panels = panels;
    }

    public BitmapDrawable getBackground() {
        return background;
    }

    public void setBackground(BitmapDrawable background) {
        this.background = background;
    }

}
