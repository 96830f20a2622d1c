package com.elmeza.radiolight;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the parsed station list and the selected station. One shared instance is kept in a static
 * field.
 */
public class StationManager {

    //the datastructure to hold these stations in memory
    private ArrayList<Station> stations;
    //the static instance of this object, so that this can return itself
    private static StationManager oneManager;
    //reference to the context of the app
    private RadioLight appContext;
    private Station currentStation;


    /*Constructor, must take 3 params*/
    public StationManager(ArrayList<Station> stations, StationManager oneManager, Station currentStation) {
        this.stations = stations;
        StationManager.oneManager = oneManager;
        this.currentStation = currentStation;
    }

    /*The default constructor for StationManager. Calls loadStations to populate the collection*/
    StationManager() {
        Log.d("Note: ", "--Station Manager Instantiated--");
        loadStations();
    }

    /*Constructor taking the app context. Calls loadStations to populate the collection*/
    StationManager(RadioLight appContext) {
        Log.d("Note: ", "--Station Manager Instantiated--");
        this.appContext = appContext;
        loadStations(appContext);
    }

    /*Add a station to the list that holds all Stations*/
    public void addStation(Station aStation) {
        stations.add(aStation);
    }


    /*Remove a Station object from the list.*/
    public Station removeStation(int location) {
        return stations.remove(location);
    }

    /*Remove a Station object from the list using the value of the
     * object to find its position */
    public boolean removeStation(Station obj) {
        return stations.remove(obj);
    }


    //GETTERS & SETTERS

    /*Returns all Stations objects stored in the ArrayList*/
    public ArrayList<Station> getStations() {
        return stations;
    }


    /*Sets the all Stations objects stored in the ArrayList*/
    public void setStations(ArrayList<Station> stations) {
        this.stations = stations;
    }

    /*Returns all Stations objects stored in the ArrayList*/
    public Station[] getStationsAsArray() {
        return stations.toArray(new Station[stations.size()]);
    }


    /*sets the Statin object at index specified by location*/
    public void setStation(int location, Station station) {
        this.stations.set(location, station);
    }

    /*Returns a new, empty Station object*/
    public Station getStation() {
        return new Station();
    }

    /*Get the Station object at the index specified by location from the ArrayList*/
    public Station getStation(int location) {
        return stations.get(location);
    }

    /**
     * Throws IndexOutOfBoundsException if location is outside the list.
     */
    public void setCurrentStation(int location) {
        this.currentStation = stations.get(location);
    }


    public Station getCurrentStation() {
        return currentStation;
    }

    /**
     * Returns -1 when the current station is not in the list.
     */
    public int getCurrentStationPosition() {
        return stations.indexOf(currentStation);
    }

    public int size() {
        return stations.size();
    }

    /**
     * A station not yet in the list is appended first, so the current station is always a member.
     */
    public void setCurrentStation(Station currentStation) {
        if (stations.indexOf(currentStation) == -1) {
            addStation(currentStation);
        }
        this.currentStation = currentStation;
    }

    /*Return an instance of this object, this is a Singleton class
     * only one instance can be issued at one time*/
    public static StationManager getInstance() {
        if (oneManager == null) {
            oneManager = new StationManager();
        }
        return oneManager;

    }

    public static StationManager getInstance(RadioLight appContext) {
        if (oneManager == null) {
            oneManager = new StationManager(appContext);
        }
        return oneManager;
    }


    /*This method handles the loading of the station data*/
    public void loadStations() {
        loadStations(appContext);
    }

    /**
     * On parse failure the exception is only printed and stations keeps its previous value, which
     * may be null. setCurrentStation(0) then throws unless at least one station exists.
     */
    public void loadStations(RadioLight appContext) {

        StationXmlParser parser = new StationXmlParser();
        try {
            this.stations = (ArrayList) parser.parse(appContext);
        } catch (XmlPullParserException xmle) {
            xmle.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        /*Get the first station in the ArrayList*/
        setCurrentStation(0);

    }
}
